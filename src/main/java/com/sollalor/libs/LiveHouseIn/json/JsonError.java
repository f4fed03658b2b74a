package com.sollalor.libs.LiveHouseIn.json;

/**
 * Data and structure of LiveHouse.In API
 */

public class JsonError {

    /**
     * Parsed from the body of a response with status 400 or higher.
     */
    public String error;
    public String error_description;

    public String state;
}
