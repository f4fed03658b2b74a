/*
 * Shows an app-chooser dialog built by ShareHelper. When the user picks an app, it starts a share
 * activity for that app with startActivityForResult under ShareKey. The resource flag
 * feature_enable_share_activity chooses between an intent built from the ResolveInfo
 * (pick_package2) and one built from the package name (pick_package). An optional
 * OnShareStartListener is told which app was picked after the intent has been handled. share
 * raises its dialog to an overlay window type, while shareOnlyForList shows the preload dialog
 * with its default window type.
 */
package com.sollalor.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.WindowManager;

import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ui.ShareHelper;

@Deprecated
public class ShareControl {

    /**
     * Request code for every share activity; its result comes back to the activity's
     * onActivityResult under this code.
     */
    private static final int ShareKey = 5623;
    final Activity context;

    public ShareControl(Activity activity) {
        this.context = activity;

    }

    public void share(final String subject, final String http) {
        share(subject, http, null);
    }

    public interface OnShareStartListener {
        public void onShareStart(ResolveInfo info);
    }

    public void share(final String subject, final String http, final OnShareStartListener listener) {
        Dialog dialog = ShareHelper.createShareDialog(context, new ShareHelper.OnShareClickListener() {
            @Override
            public void onShareClick(int which, ResolveInfo resolveInfo) {

                if (context.getResources().getBoolean(R.bool.feature_enable_share_activity))
                    pick_package2(subject, http, resolveInfo);
                else
                    pick_package(subject, http, resolveInfo.activityInfo.applicationInfo.packageName);
                // Called after pick_package or pick_package2 returns, including when pick_package2
                // started nothing.
                if (listener != null) {
                    listener.onShareStart(resolveInfo);
                }
            }
        }, R.layout.game_item_dark);
        // Android O and later use TYPE_APPLICATION_OVERLAY, because TYPE_SYSTEM_ALERT is
        // deprecated from that version for app overlays.
        if (dialog.getWindow() != null)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            else
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    public void shareOnlyForList(final String subject, final String http) {
        shareOnlyForList(subject, http, null);
    }

    public void shareOnlyForList(final String subject, final String http, final OnShareStartListener listener) {
        Dialog dialog = ShareHelper.createPreloadShareDialog(context, new ShareHelper.OnShareClickListener() {
            @Override
            public void onShareClick(int which, ResolveInfo resolveInfo) {

                if (context.getResources().getBoolean(R.bool.feature_enable_share_activity))
                    pick_package2(subject, http, resolveInfo);
                else
                    pick_package(subject, http, resolveInfo.activityInfo.applicationInfo.packageName);
                if (listener != null) {
                    listener.onShareStart(resolveInfo);
                }
            }
        }, R.layout.game_item_dark);
        dialog.show();
    }

    public void pick_package(final String subject, final String http, String packageName) {

        Intent sharingIntent = ShareHelper.createPackageShareIntent(context, subject, http, packageName, "AAA");
        context.startActivityForResult(sharingIntent, ShareKey);
    }

    public void pick_package2(final String subject, final String http, ResolveInfo resolveInfo) {
        // The text extra joins subject and link with one space: subject "Live" and link "x" give
        // "Live x".
        Intent sharingIntent = ShareHelper.createShareIntentWithExtras(context, subject, String.format("%s %s", subject, http), resolveInfo, http);
        // When the package name contains "facebook" and feature_enable_facebook is on, no activity
        // is started here.
        if (resolveInfo.activityInfo.applicationInfo.packageName.contains("facebook") && context.getResources().getBoolean(R.bool.feature_enable_facebook))
            return;
        context.startActivityForResult(sharingIntent, ShareKey);
    }

}
