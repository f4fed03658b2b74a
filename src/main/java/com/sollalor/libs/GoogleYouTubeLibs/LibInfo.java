/*
 * Holds the library's version string as a single public constant.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

public class LibInfo {
    public static final String Version = "1.0.0";
}
