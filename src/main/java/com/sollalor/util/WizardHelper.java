package com.sollalor.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollalor.camerastreamer.O110MainActivityWithUvc;
import com.sollalor.camerastreamer.PortalActivity;
import com.sollalor.camerastreamer.PortalPageActivity;
import com.sollalor.camerastreamer.UvcStreamActivity;
import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceCameraStreamer;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.cdn.MultipleSignInActivity;
import com.sollalor.screenstreamer.ui.GameListActivity;
import com.sollalor.screenstreamer.ui.WizardActivity;

/**
 * The intents of the startup routes: which screen or service each step of the start leads to.
 */
public class WizardHelper {

    private WizardHelper() { }

    /**
     * Screen streaming (79111): the terms wizard until the tour is complete, then the game list.
     */
    public static Intent getO111MainActivityIntent(Context context, StreamerApplication app) {
        if (!AppSettings.getInstance(app).isTourComplete()) {
            return new Intent(context, WizardActivity.class);
        }
        return new Intent(context, GameListActivity.class);
    }

    /**
     * Phone camera streaming (79110). The extras, if any, are handed on to it.
     */
    public static Intent getO110MainActivityIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, O110MainActivityWithUvc.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * USB camera streaming (6685110).
     */
    public static Intent getBu110MainActivityIntent(Context context) {
        return new Intent(context, UvcStreamActivity.class);
    }

    /**
     * The service behind phone camera streaming.
     */
    public static Intent getO110MainServiceIntent(Context context) {
        return new Intent(context, ServiceCameraStreamer.class);
    }

    /**
     * After the terms are agreed: the portal as the root of a fresh task, or, without the camera
     * modes, screen streaming. The extras of the given intent are handed on.
     */
    public static Intent getAgreeAndContinueIntent(Context context, Intent source) {
        Intent intent;
        if (context.getResources().getBoolean(R.bool.feature_enable_o110_support)) {
            intent = new Intent(context, context.getResources().getBoolean(R.bool.feature_portal_page) ?
                    PortalPageActivity.class : PortalActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(context, GameListActivity.class);
        }
        if (source != null && source.getExtras() != null) {
            intent.putExtras(source.getExtras());
        }
        return intent;
    }

    /**
     * Signing in to a streaming service for screen streaming.
     */
    public static Intent getO111SignInIntent(Context context) {
        return new Intent(context, MultipleSignInActivity.class);
    }

    /**
     * After signing out: the sign-in screen as the root of a fresh task.
     */
    public static Intent getO111SignOutIntent(Context context) {
        Intent intent = new Intent(context, MultipleSignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("cdn_action", 2302);
        return intent;
    }

    /**
     * When the service got no stream address: back to signing in. Started from a service, so it
     * opens a new task.
     */
    public static Intent getO111SignInFailedIntent(Context context) {
        Intent intent = new Intent(context, MultipleSignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
