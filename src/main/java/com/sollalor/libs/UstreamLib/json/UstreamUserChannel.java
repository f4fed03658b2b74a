/*
 * Holds a map of channels keyed by string and picks the default one, logging each channel's fields
 * as it goes.
 */
package com.sollalor.libs.UstreamLib.json;

import android.util.Log;

import java.util.Map;

public class UstreamUserChannel {
    public Map<String, UstreamChannel> channels;

    public UstreamChannel getDefaultChannel() {
        UstreamChannel defaultChannel = null;
        if ((channels != null) && (channels.size() > 0)) {
            Log.d("UstreamJson", "get default channel " + channels.size());
            for (UstreamChannel channel : channels.values()) {
                Log.d("UstreamJson", "channel " + channel.id + " " + channel.title);
                // Reads owner and authority without a null check, so both must be present in every
                // channel.
                Log.d("UstreamJson", "  owner username: " + channel.owner.username);
                Log.d("UstreamJson", "  authority: " + channel.authority.reason);
                Log.d("UstreamJson", "  status: " + channel.status);
                if ((channel.broadcast_urls != null) && (channel.broadcast_urls.length > 0)) {
                    for (String url : channel.broadcast_urls) {
                        Log.d("UstreamJson", "  broadcast_urls: " + url);
                    }
                }
                Log.d("UstreamJson", "  default: " + channel._default);
                // Stops at the first channel with _default set, so the map's iteration order
                // decides the winner if several are marked. The result stays null when none is
                // marked or the map is null or empty.
                if (channel._default) {
                    defaultChannel = channel;
                    break;
                }
            }
        }
        return defaultChannel;
    }
}
