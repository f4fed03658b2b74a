/*
 * Plain team record whose fields are filled by name from JSON; it has no parser of its own.
 */
package com.sollalor.libs.TwitchLibs.json;

public class TwitchTeam extends TwitchJson {
    public long _id;
    public String created_at;
    public String display_name;
    public String name;
    public String info;
    public String background;
    public String logo;
    public String banner;
    public String updated_at;
}
