/*
 * Builds the "share on" chooser dialogs and the intents that carry the chosen target. Both dialog
 * builders query the activities that accept a plain-text ACTION_SEND, and one of them narrows
 * these to the packages in preload_share_list. Both order the result with sortByRecentUse. On a
 * click, the current time is stored under the activity's class name in the "prefSharedRecord"
 * preferences before the listener is called, so the next dialog lists that target first. The
 * intent builders then turn the picked ResolveInfo or package name into an explicit ShareActivity
 * intent or a direct ACTION_SEND aimed at one package.
 */
package com.sollalor.screenstreamer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollalor.screenstreamer.R;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

    public interface OnShareClickListener {
        void onShareClick(final int position, final ResolveInfo info);
    }

    /**
     * Offers every plain-text send target that the package manager resolves. cellLayout is handed
     * to ShareTargetAdapter to lay out each row.
     */
    public static Dialog createShareDialog(final Context context, final OnShareClickListener listener, final int cellLayout) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Alert).setTitle(R.string.share_on);

        ListView list = new ListView(context);
        List<ResolveInfo> resolvedApps;
        final ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        resolvedApps = context.getPackageManager().queryIntentActivities(sendIntent, 0);
        if (!resolvedApps.isEmpty()) {
            resolveInfos.addAll(resolvedApps);
        }

        final ArrayList<ResolveInfo> resultList = sortByRecentUse(context, resolveInfos);

        list.setAdapter(new ShareTargetAdapter(context, resultList, cellLayout));
        builder.setView(list);

        final Dialog dialog = builder.create();
        // The position the list reports indexes resultList, which is the sorted order, not the
        // order that queryIntentActivities returned.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("prefSharedRecord", Context.MODE_PRIVATE);
                String appName = resultList.get(position).activityInfo.name;
                // This is the same key and preference file that sortByRecentUse reads, so this
                // timestamp moves the target to the top the next time a dialog is built.
                sharedPreferences.edit().putLong(appName, System.currentTimeMillis()).apply();
                if (listener != null) {
                    listener.onShareClick(position, resultList.get(position));
                }
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Insertion sort that drains source, leaving it empty, into a new list. Targets are ordered by
     * stored last-use time, newest first, and equal times are ordered by label ascending; targets
     * never clicked read 0 and fall after every used one. Example: Notes(0), Chat(0) and
     * Mail(1000) arrive in that order. Chat ties Notes on time and "Chat" sorts first, giving
     * [Chat, Notes]. Mail's 1000 beats Chat's 0, giving [Mail, Chat, Notes].
     */
    private static ArrayList<ResolveInfo> sortByRecentUse(Context context, ArrayList<ResolveInfo> source) {
        final ArrayList<ResolveInfo> resultList = new ArrayList<>();
        // labelList and recordList run parallel to resultList, so index i in all three describes
        // the same target, and every insert must go to the same index in all three.
        final ArrayList<String> labelList = new ArrayList<>();
        final ArrayList<Long> recordList = new ArrayList<>();
        final PackageManager packageManager = context.getPackageManager();
        final SharedPreferences sharedPreferences = context.getSharedPreferences("prefSharedRecord", Context.MODE_PRIVATE);

        while (source.size() > 0) {
            ResolveInfo newResolveInfo = source.get(0);
            source.remove(0);
            String newAppName;

            // With feature_share_only_in_list the application's label is used for ordering;
            // otherwise the label of the single activity is used.
            if (context.getResources().getBoolean(R.bool.feature_share_only_in_list)) {
                newAppName = packageManager.getApplicationLabel(newResolveInfo.activityInfo.applicationInfo).toString();
            }
            else {
                newAppName = newResolveInfo.loadLabel(packageManager).toString();
            }

            Long newApplicationRecord = sharedPreferences.getLong(newResolveInfo.activityInfo.name, 0);
            boolean inserted = false;

            for (int i = 0; i < resultList.size(); i++) {
                Long existedApplicationRecord = recordList.get(i);
                String existedAppName = labelList.get(i);

                if (newApplicationRecord - existedApplicationRecord > 0) {
                    resultList.add(i, newResolveInfo);
                    labelList.add(i, newAppName);
                    recordList.add(i, newApplicationRecord);
                    inserted = true;
                    break;
                }
                else if (newApplicationRecord - existedApplicationRecord < 0) {
                    continue;
                }
                else {
                    // On equal times, a label that is not greater goes in before the existing
                    // entry, so targets with identical time and label end up with the later
                    // arrival first.
                    if (newAppName.compareTo(existedAppName) > 0) {
                        continue;
                    }
                    else {
                        resultList.add(i, newResolveInfo);
                        labelList.add(i, newAppName);
                        recordList.add(i, newApplicationRecord);
                        inserted = true;
                        break;
                    }
                }
            }

            // Reached when no existing entry had an older time or a larger label on a tie, so the
            // new target belongs at the end.
            if (!inserted) {
                resultList.add(newResolveInfo);
                labelList.add(newAppName);
                recordList.add(newApplicationRecord);
            }
        }

        return resultList;
    }

    /**
     * Builds the same dialog as createShareDialog, but offers only targets whose package appears
     * in preload_share_list.
     */
    public static Dialog createPreloadShareDialog(final Context context, final OnShareClickListener listener, final int cellLayout) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Alert).setTitle(R.string.share_on);

        ListView list = new ListView(context);
        List<ResolveInfo> resolvedApps;
        final String[] app_list = context.getResources().getStringArray(R.array.preload_share_list);
        final ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        resolvedApps = context.getPackageManager().queryIntentActivities(sendIntent, 0);
        if (!resolvedApps.isEmpty()) {
            for (ResolveInfo resolveInfo : resolvedApps) {
                for (int j = 0; j < app_list.length; j++) {
                    if (resolveInfo.activityInfo.applicationInfo.packageName.equals(app_list[j])) {
                        resolveInfos.add(resolveInfo);
                        // Overwriting the matched entry means a package with several send
                        // activities contributes only the first one that queryIntentActivities
                        // returned.
                        app_list[j] = "used";
                    }
                }
            }
        }

        final ArrayList<ResolveInfo> resultList = sortByRecentUse(context, resolveInfos);

        list.setAdapter(new ShareTargetAdapter(context, resultList, cellLayout));
        builder.setView(list);

        final Dialog dialog = builder.create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("prefSharedRecord", Context.MODE_PRIVATE);
                String appName = resultList.get(position).activityInfo.name;
                sharedPreferences.edit().putLong(appName, System.currentTimeMillis()).apply();
                if (listener != null) {
                    listener.onShareClick(position, resultList.get(position));
                }
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * No MIME type is set here; createPackageShareIntent adds "text/plain" afterwards.
     */
    private static Intent createSendIntent(String title, String message) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        return sendIntent;
    }

    /**
     * Builds an explicit intent to ShareActivity rather than to the target itself. The activity
     * class name is added only when feature_share_only_in_list is off, which is the same case in
     * which sortByRecentUse orders by activity label.
     */
    public static Intent createShareIntent(Context context, String title, String message, ResolveInfo info) {
        Intent shareIntent = new Intent(context, ShareActivity.class);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.putExtra("package", info.activityInfo.applicationInfo.packageName);
        if (!context.getResources().getBoolean(R.bool.feature_share_only_in_list)) {
            shareIntent.putExtra("name", info.activityInfo.name);
        }

        return shareIntent;
    }

    /**
     * Sends straight to packageName with ACTION_SEND. For any package whose name contains
     * "facebook", the Facebook application id is added and facebookMessage replaces message as
     * EXTRA_TEXT. FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
     * activity.
     */
    public static Intent createPackageShareIntent(Context context, String title, String message, String packageName, String facebookMessage) {
        Intent intent = createSendIntent(title, message);
        intent.setType("text/plain");

        intent.setPackage(packageName);
        // Facebook direct share
        if (packageName.contains("facebook")) {
            intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", context.getString(R.string.facebook_app_id));
            intent.putExtra(Intent.EXTRA_TEXT, facebookMessage);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Wraps createShareIntent with address as the text. Only for packages whose name contains
     * "facebook" are the Facebook application id and the link, under "facebook_extra_data", added.
     */
    public static Intent createShareIntentWithExtras(Context context, String title, String address, ResolveInfo info, String link) {
        Intent intent = ShareHelper.createShareIntent(context, title, address, info);
        if (info.activityInfo.applicationInfo.packageName.contains("facebook")) {
            intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", context.getString(R.string.facebook_app_id));
            intent.putExtra("facebook_extra_data", link);
        }
        return intent;
    }
}
