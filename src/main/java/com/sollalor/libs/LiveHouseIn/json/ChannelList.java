package com.sollalor.libs.LiveHouseIn.json;

import java.util.List;

/**
 * Data and structure of LiveHouse.In API
 */

public class ChannelList {

    /**
     * Channels returned by /api/v1/channels/list. Gson leaves this null if the key is missing.
     */
    public List<Channel> channels;

    public class Channel {
        public String id;
        public long created_at;
        public String name;
        public String url;
        public String description;
    }

    // for error response
    public String error;
    public String error_description;
}
