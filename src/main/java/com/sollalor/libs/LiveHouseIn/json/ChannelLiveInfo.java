/*
 * Gson model of a channel's live state, with broadcast start and viewer count nested under
 * channel, plus error fields.
 */
package com.sollalor.libs.LiveHouseIn.json;

/**
 * Data and structure of LiveHouse.In API
 */

public class ChannelLiveInfo {

    public class Channel {
        public long broadcast_start;
        public int viewers;
    }

    public Channel channel;

    @Override
    public String toString() {
        String ret = "(null)";
        if (channel != null) {
            ret = String.format("{viewers:%d,broadcast_start:%d}",
                    channel.viewers, channel.broadcast_start);
            // Error text is appended only when channel is present; without a channel the result is
            // "(null)" even if error is set.
            if (error != null) {
                ret = ret + String.format(" error: %s", error_description);
            }
        }
        return ret;
    }

    // for error response
    public String error;
    public String error_description;
}
