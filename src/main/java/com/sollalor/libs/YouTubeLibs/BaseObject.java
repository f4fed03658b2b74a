/*
 * Base for data objects that keep the YouTube instance they came from.
 */
package com.sollalor.libs.YouTubeLibs;

/**
 * Basic data object.
 */
class BaseObject {
    private YouTube mYouTube;

    public BaseObject(YouTube youTube) {
        mYouTube = youTube;
    }

    public YouTube getYouTube() {
        return mYouTube;
    }

}
