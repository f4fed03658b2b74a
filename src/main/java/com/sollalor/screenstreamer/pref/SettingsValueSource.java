/*
 * Declares a source that reports whether it is active and its mode.
 */
package com.sollalor.screenstreamer.pref;

public interface SettingsValueSource {
	boolean isActive();

	int getMode();
}
