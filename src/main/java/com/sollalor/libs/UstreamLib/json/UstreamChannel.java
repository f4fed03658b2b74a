/*
 * Holds one channel record filled from JSON, with nested owner and authority records; toString
 * prints id, title, status and owner.username, so owner must be set before printing.
 */
package com.sollalor.libs.UstreamLib.json;

public class UstreamChannel {
    public String status;
    public String id;
    public String title;
    public String url;
    public Owner owner;
    public boolean _default;
    public String[] broadcast_urls;
    public Authority authority;

    @Override
    public String toString() {
        return String.format("{id:%s,title:%s,status:%s,owner:%s}", id, title, status, owner.username);
    }

    public static class Authority {
        public String reason;
    }

    public static class Owner {
        public String username;
    }
}
