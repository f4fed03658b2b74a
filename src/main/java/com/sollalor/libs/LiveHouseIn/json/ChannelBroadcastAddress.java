package com.sollalor.libs.LiveHouseIn.json;

/**
 * Data and structure of LiveHouse.In API
 */

public class ChannelBroadcastAddress {

    /**
     * Broadcast address of the channel; null in an error response.
     */
    public String url;

    // for error response
    public String error;
    public String error_description;
}
