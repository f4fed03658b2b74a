/*
 * Builds a user record by scraping string values from raw JSON text instead of running Gson.
 */
package com.sollalor.libs.TwitchLibs.json;

public class TwitchUser extends TwitchJson {
    public String id;
    public String name;
    public String type;
    public String display_name;
    public String logo;
    public String bio;
    public String created_at;
    public String updated_at;
    public boolean email_verified;
    public boolean partnered;
    public boolean twitter_connected;
    public String email;

    private TwitchUser(String id, String name, String display_name, String logo) {
        this.id = id;
        this.name = name;
        this.display_name = display_name;
        this.logo = logo;
    }

    /**
     * Each value comes from get_json_value, which takes the first match of the quoted key anywhere
     * in the text, so a nested object with the same key can supply it. Fields not read here keep
     * their defaults.
     */
    public static TwitchUser parse(String data) {
        if (data == null) {
            return null;
        }

        String display_name = get_json_value(data, "display_name");
        String id = get_json_value(data, "_id");
        String name = get_json_value(data, "name");
        String logo = get_json_value(data, "logo");
        TwitchUser rv = new TwitchUser(id, name, display_name, logo);
        rv.bio = get_json_value(data, "bio");
        rv.type = get_json_value(data, "type");

        return rv;
    }
}
