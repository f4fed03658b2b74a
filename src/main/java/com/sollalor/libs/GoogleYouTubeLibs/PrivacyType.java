/*
 * Maps each privacy level to the lowercase string that getValue returns.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

public enum PrivacyType {
    PRIVATE ("private"),
    UNLISTED ("unlisted"),
    PUBLIC ("public");

    private final String value;
    PrivacyType(String v) { this.value = v; }
    public String getValue() { return this.value; }
}
