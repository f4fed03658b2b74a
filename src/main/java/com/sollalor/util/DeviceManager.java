/*
 * Static audio helpers that fetch the system AudioManager on each call to switch the speakerphone,
 * mute the microphone, or query microphone mute. These are device-wide audio settings, not
 * settings held by the passed context.
 */
package com.sollalor.util;

import android.content.Context;
import android.media.AudioManager;

public class DeviceManager {

    public static void setSpeakerOn(final Context context, final boolean on) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(on);
    }

    public static void setMicrophoneMute(final Context context, final boolean mute) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(mute);
    }

    public static boolean isMicrophoneMute(final Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMicrophoneMute();
    }
}
