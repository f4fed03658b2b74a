package com.sollalor.callback;

/**
 * Told by a CDN control service when someone leaves or joins a chat channel.
 */
interface ChatChannelChangeListener {
    void onChannelLeft(String channel, String type);
    void onChannelJoined(String channel, String type);
}
