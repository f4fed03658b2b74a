package com.sollalor.libs.LiveHouseIn.json;

/**
 * Data and structure of LiveHouse.In API
 */

public class User {

    public class Channel {
        public String url;
    }

    public String avatar;
    public String username;
    /**
     * id and created_at are numbers here; a missing key leaves them 0.
     */
    public long id;
    public String email;
    public long created_at;
    public Channel channel;

    // for error response
    public String error;
    public String error_description;
}
