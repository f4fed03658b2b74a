package com.sollalor.callback;

/**
 * Told by a CDN control service of chat events: a member's event (a chat line), and a message
 * for the channel (null when the chat was cleared).
 */
interface ChatEventListener {
    void onMemberEvent(String channel, String uid, String name, String action, String profile);
    void onMessage(String channel, String message);
}
