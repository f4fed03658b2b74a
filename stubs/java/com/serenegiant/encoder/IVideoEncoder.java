/*
 * Stand-in for libcommon's IVideoEncoder (com.serenegiant.encoder), not served by any package
 * registry. The app only passes it around, so it has no members here.
 */
package com.serenegiant.encoder;

public interface IVideoEncoder {
}
