package com.sollalor.libs.LiveHouseIn.json;

/**
 * Data and structure of LiveHouse.In API
 */

public class ChannelUpdate {

    /**
     * Body sent by ChannelClient.update. Gson omits a null title, sending an empty object.
     */
    public static class Request {
        public String title;
    }

    public class Channel {
        public long updated_at;
        public String title;
        public String description;
    }

    public Channel channel;

    // for error response
    public String error;
    public String error_description;
}
