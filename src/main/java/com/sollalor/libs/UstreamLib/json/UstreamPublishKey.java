/*
 * Builds RTMP publish URLs from a streaming key. It uses the channel's last broadcast URL when
 * there is one, and otherwise falls back to broadcast_url plus the channel id; a null channel
 * gives null.
 */
package com.sollalor.libs.UstreamLib.json;

public class UstreamPublishKey {
    public String broadcast_url;
    public String streaming_key;

    public String getRtmpUrl(String channelId) {
        return String.format("%s/ustreamVideo/%s?streamingKey=%s&broadcaster/live%03d", broadcast_url, channelId, streaming_key, getRandomStreamNameSuffix());
    }

    public String getRtmpUrl(UstreamChannel channel) {
        if (channel != null) {
            if ((channel.broadcast_urls != null) && (channel.broadcast_urls.length > 0)) {
                return String.format("%s?streamingKey=%s&broadcaster/live%03d",
                        channel.broadcast_urls[channel.broadcast_urls.length - 1],
                        streaming_key,
                        getRandomStreamNameSuffix());
            } else {
                return getRtmpUrl(channel.id);
            }
        }
        return null;
    }

    private int getRandomStreamNameSuffix() {
        // The last three digits of the millisecond clock, 0 to 999, padded by %03d: 1234567 ms
        // gives live567 and 1005 gives live005.
        return (int) (System.currentTimeMillis() % 1000);
    }
}
