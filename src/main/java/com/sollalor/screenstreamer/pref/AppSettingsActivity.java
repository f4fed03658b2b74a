/*
 * Hosts the app's settings as a single-pane list of headers, where each header opens its screen
 * (CDN accounts or About) as a new instance of this activity built by onBuildStartFragmentIntent.
 * The app mode held by the application picks the theme in onCreate and the action bar logo and
 * background in onPostCreate. Two flags, avt_hidden_fragment and avt_home_as_back, are read from
 * saved state first and otherwise from the launching intent's extras, then written back in
 * onSaveInstanceState. The CDN fragment opens CdnConfigActivity for a tapped account row and
 * refreshes every row when that activity returns. If the returned account was signed out, it also
 * picks a new CDN for each app mode that was using it.
 */
package com.sollalor.screenstreamer.pref;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.cdn.CdnConfigActivity;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.cdn.TwitchIngestionFragment;
import com.sollalor.screenstreamer.cdn.YouTubeFragment;
import com.sollalor.screenstreamer.ui.SplashActivity;
import com.sollalor.util.AnalyticsHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class AppSettingsActivity extends PreferenceActivity {

    // set from extra: home action down/up
    private boolean homeAsBack;

    // set from extra: wearing as hidden fragment (no dimmed bg)
    private boolean hiddenFragment;

    /**
     * Returning false forces single-pane layout even on large screens, so a header tap starts a
     * new activity through onBuildStartFragmentIntent instead of showing the fragment beside the
     * list.
     */
    @Override
    public boolean onIsMultiPane() {
        return false;
    }

    /** Preference fragments this activity may host */
    private final static String[] VALID_FRAGMENTS = {
            CdnPreferenceFragment.class.getName(),
            AboutPreferenceFragment.class.getName(),
            TwitchIngestionFragment.class.getName()
    };

    /**
     *  APIS
     */

    /** Check if the implemented PrefrenceFragments are valid */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean isValidFragment(String fragmentName) {
        // ORs a match against every listed class name, so the result is true only for an exact
        // full class name in VALID_FRAGMENTS; a null or unlisted name yields false, and the
        // platform then refuses to create that fragment.
        boolean isValid = false;
        for (String frag: VALID_FRAGMENTS) {
            isValid |= frag.equals(fragmentName);
        }
        return isValid;
    }

    /** the preference headers is more like the Xml view in old android method,
     * Inflate then get the display content
     * @param targetHeaders - the results after inflate the all content
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> targetHeaders) {
        // Load the headers resource from preference xml.
        loadHeadersFromResource(R.xml.pref_app_headers, targetHeaders);

        // The twitch ingestion header is not listed
        removeTwitchHeader(targetHeaders);
    }

    /**
     * Uses Iterator.remove so entries can be dropped during traversal without a
     * ConcurrentModificationException; every header whose fragment is the Twitch ingestion class
     * goes, but isValidFragment still accepts that class, so it can still be started by name.
     */
    private void removeTwitchHeader(List<Header> targetHeaders) {
        for (Iterator<Header> it = targetHeaders.iterator(); it.hasNext(); ) {
            Header header = it.next();
            if (TwitchIngestionFragment.class.getName().equals(header.fragment)) {
                it.remove();
            }
        }
    }

    @Override
    public Intent onBuildStartFragmentIntent(String fragmentName, Bundle args, int titleResId, int shortTitleResId) {
        // The new instance reads this extra in onPostCreate, so every sub-screen opened from a
        // header runs with homeAsBack true and skips the analytics screen report.
        Intent result =  super.onBuildStartFragmentIntent(fragmentName, args, titleResId, shortTitleResId);
        // the started screen treats home as back
        result.putExtra("avt_home_as_back", true);
        return result;
    }

    /**
     *  LIFECYCLEs
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // override theme of fragment which standalone as other activity
        hiddenFragment = false;
        // Saved state wins over intent extras, so a recreated activity keeps the flag value it was
        // first started with.
        if (savedInstanceState != null) {
            hiddenFragment = savedInstanceState.getBoolean("avt_hidden_fragment");
        } else if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                hiddenFragment = extras.getBoolean("avt_hidden_fragment", false);
        }
        StreamerApplication application = (StreamerApplication)getApplication();
        // setTheme has to run before super.onCreate, because the content is inflated with the
        // theme active at that point; app modes not listed here keep the manifest theme. Example:
        // in mode 79111 with hiddenFragment true the theme is AppTheme_Settings, and with it false
        // the theme is AppTheme_Settings_Inverse.
        switch (application.getAppMode()) {
            case 79110:
                setTheme(R.style.AppTheme_O110_Settings);
                break;
            case 79111:
                setTheme(hiddenFragment ? R.style.AppTheme_Settings : R.style.AppTheme_Settings_Inverse);
                break;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // feature: exit by back-btn or home-key
        homeAsBack = false;
        // Uses the same priority as onCreate: the saved bundle first, then the intent extras, and
        // false when neither has the key.
        if (savedInstanceState != null) {
            homeAsBack = savedInstanceState.getBoolean("avt_home_as_back");
        } else if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                homeAsBack = extras.getBoolean("avt_home_as_back", false);
        }

        // app specific layout and feature settings
        StreamerApplication application = (StreamerApplication)getApplication();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);

            // For any other app mode the logo is left as the platform default; only mode 79110
            // also gets the patterned background.
            switch (application.getAppMode()) {
                case 79110:
                    // back-key as home
                    actionBar.setLogo(R.drawable.ic_action_navigation_arrow_back);
                    // background pattern
                    applyMainBackground();
                    break;
                case 79111:
                    actionBar.setLogo(R.drawable.ic_action_navigation_arrow_back);
                    break;
                case 2417:
                    actionBar.setLogo(R.drawable.ic_action_navigation_arrow_back_light);
                    break;
            }
        }
        // screen for analytics
        if (!homeAsBack) {
            // Only the top-level list reports this screen, since sub-screens always arrive with
            // homeAsBack true; the helper is disposed right after setup and is not kept.
            AnalyticsHelper analytics = new AnalyticsHelper(this, getString(R.string.ga_screen_settings_app));
            analytics.setup();
            analytics.dispose();
        }
    }

    private void applyMainBackground() {
        try {
            View view = findViewById(android.R.id.list);
            if (view != null) {
                // Climbs three parents up from the list view, which depends on how the platform
                // nests the preference layout; a different nesting throws ClassCastException or
                // NullPointerException, which is caught below and logged, and the background is
                // then left unchanged.
                ViewGroup oList = (ViewGroup) view.getParent().getParent().getParent();
                if (oList != null) {
                    oList.setBackgroundResource(R.drawable.component_bg_mainbg);
                    // insert the background image behind the content
                    ViewGroup parent = (ViewGroup) oList.getParent();
                    if (parent != null) {
                        ImageView bgimage = new ImageView(getBaseContext());
                        bgimage.setImageResource(R.drawable.func1_bg_menu);
                        bgimage.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        bgimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Index 0 makes the image the first child, so it is drawn beneath its
                        // siblings and sits behind the list.
                        parent.addView(bgimage, 0);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SettingsActivity", "e: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones onCreate and onPostCreate read, so both flags survive
        // recreation.
        outState.putBoolean("avt_home_as_back", homeAsBack);
        outState.putBoolean("avt_hidden_fragment", hiddenFragment);
    }

    /** Provide the defined behaviors between buttons click and options selected  */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            // The home button always acts like the back key, whatever the homeAsBack flag holds.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * All three builders open a URL string resource with ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK lets
     * them be started from a context that is not an activity.
     */
    public static Intent buildTermsIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(context.getString(R.string.url_terms_and_conditions)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent buildPrivacyPolicyIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(context.getString(R.string.google_privacy_policy_url)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent buildYoutubeTermsIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(context.getString(R.string.youtube_terms_of_service_url)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     *  Fragments
     */
    public static class CdnPreferenceFragment extends PreferenceFragment {
        /**
         * Created in onCreate and used by the click, result and dialog handlers, so none of them
         * may run before onCreate.
         */
        private CdnFactory cdnManager;
        private AnalyticsHelper analytics;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_app_cdn_list);

            // Check if can enable or disable the optional CDNs
            PreferenceScreen rootScreen = getPreferenceScreen();
            // Boolean resources decide which optional rows are removed; the null checks let a
            // layout that lacks a key pass without error.
            if (!getResources().getBoolean(R.bool.feature_enable_facebook)) {
                Preference facebook = rootScreen.findPreference("app_cdn_facebook");
                if (facebook != null) {
                    rootScreen.removePreference(facebook);
                }
            }
            boolean enableCustomRtmpUrl = getResources().getBoolean(R.bool.feature_support_custom_rtmp_url);
            if (!enableCustomRtmpUrl) {
                Preference customRtmp = rootScreen.findPreference("app_cdn_custom_rtmp");
                if (customRtmp != null) {
                    rootScreen.removePreference(customRtmp);
                }
            }
            // LiveHouse.in is always removed from the list
            Preference live256 = rootScreen.findPreference("app_cdn_live_house_in");
            if (live256 != null) {
                rootScreen.removePreference(live256);
            }

            cdnManager = new CdnFactory(getActivity());
            // Analytics
            analytics = new AnalyticsHelper(getActivity(), getString(R.string.ga_screen_settings_app));
        }

        @Override
        public void onDestroy() {
            analytics.dispose();
            super.onDestroy();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            if (preference instanceof CdnInfoPreference) {
                CdnInfoPreference cdnPreference = (CdnInfoPreference)preference;
                // The mode is the CDN index the row carries; index 1 is the only one checked for a
                // supported browser before launch.
                final int newRequestMode = cdnPreference.getMode();
                // Signing in to YouTube (index 1) needs a custom tab browser
                if (newRequestMode == 1 &&
                    !YouTubeFragment.hasSupportedBrowserInstalled(getActivity())) {
                    Log.e("SettingsActivity", "No custom tab browser supported");
                    showInstallBrowserDialog();
                    return true;
                }

                // An active row launches with only the index; the sign-in action extra is added
                // only for rows that are not signed in.
                final Intent intent = new Intent(getActivity(), CdnConfigActivity.class);
                intent.putExtra("cdn_index", newRequestMode);
                if (!cdnPreference.isActive()) {
                    // sign-in request
                    intent.putExtra("cdn_action", 2301);
                }

                // Request code 0 is not checked in onActivityResult, so any returning result is
                // handled the same way.
                startActivityForResult(intent, 0);
                return true;

            } else {
                return super.onPreferenceTreeClick(preferenceScreen, preference);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK && data != null) {
                // -1 when the extra is absent, which matches no stored mode, so no replacement
                // happens.
                final int intentModeValue = data.getIntExtra("cdn_index", -1/*Invalid*/);
                final int intentActionValue = data.getIntExtra("cdn_action", 0);

                // After a sign-out, pick another signed-in CDN for the app modes that used it
                if (intentActionValue == 2302) {
                    // Each app mode is checked on its own, against its own list of supported CDNs
                    // from array resources.
                    replaceSignedOutCdn(79110, intentModeValue,
                            getResources().getIntArray(R.array.o110_support_cdn));
                    replaceSignedOutCdn(79111, intentModeValue,
                            getResources().getIntArray(R.array.o111_support_cdn));
                }
            }

            // Runs for every result, including canceled or empty ones, so each row shows the
            // current sign-in state.
            refreshInfoPreferences();
        }

        private void replaceSignedOutCdn(int appMode, int intentModeValue, int[] compatibleCdns) {
            // Example: if mode 79110 stored CDN 1 and the result reports CDN 1, the first
            // authorized entry of o110_support_cdn is stored instead, or -1 when no entry is
            // authorized.
            final int oldMode = cdnManager.getSwitchState(appMode);
            if (oldMode == intentModeValue) {
                int newMode = findSignedInCdn(compatibleCdns);
                Log.w("SettingsActivity", "auto choose a new CDN: " + newMode);
                cdnManager.setSwitchState(appMode, newMode);
            }
        }

        /**
         * @return -1 = invalid mode
         */
        private int findSignedInCdn(int[] cdns) {
            // The order of the array resource sets the preference, since the first authorized
            // entry wins.
            for (int cdnMode : cdns) {
                if (cdnManager.isAuthorized(cdnMode)) {
                    return cdnMode;
                }
            }
            return -1;
        }

        private void refreshInfoPreferences() {
            // The screen is null until preferences have been added.
            if (getPreferenceScreen() == null) {
                return;
            }
            // Only direct children of the root screen are scanned, so a CdnInfoPreference nested
            // inside a category would not be refreshed.
            final int itemCount = getPreferenceScreen().getPreferenceCount();
            for (int i = 0; i < itemCount; ++i) {
                Preference preference = getPreferenceScreen().getPreference(i);
                if (preference == null || !(preference instanceof CdnInfoPreference))
                    continue;
                ((CdnInfoPreference)preference).refreshCdnState();
            }
        }

        private void showInstallBrowserDialog() {
            // The title shows the name of CDN index 1, the one that triggered this dialog; the
            // positive button opens a store listing for a browser package, and the empty negative
            // listener leaves the dialog to dismiss itself.
            new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert)
                    .setTitle(getString(R.string.cdn_sign_in_title, cdnManager.getCdnName(1)))
                    .setMessage(R.string.text_install_support_custom_tab_browser_description)
                    .setPositiveButton(R.string.text_enable_youtube_dialog_go, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SplashActivity.openStoreListing(getActivity(), "com.android.chrome");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

    }


    public static class AboutPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_app_about);

            Preference version = findPreference("pref_about_version");
            if (version != null) {
                // If no package info comes back, the summary keeps whatever the XML set.
                PackageInfo info = AppSettings.getPackageInfo2(getActivity());
                if (info != null) {
                    version.setSummary(info.versionName);
                }
            }
            // Both of these rows are always removed, whatever the XML holds.
            Preference qAndA = findPreference("pref_about_q_and_a");
            if (qAndA != null) {
                getPreferenceScreen().removePreference(qAndA);
            }
            Preference serviceTerms = findPreference("pref_about_service_terms");
            if (serviceTerms != null) {
                getPreferenceScreen().removePreference(serviceTerms);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            String key = preference.getKey();
            // Preferences without a key return null here, hence the check before equals.
            if (key != null && key.equals("pref_about_open_source")) {
                showLicenses();
                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        private void showLicenses() {
            if (getActivity() == null) {
                return;
            }
            // Stays empty if the asset cannot be opened or read; the dialog is still shown, with
            // an empty message.
            String licenseText = "";
            try {
                InputStreamReader inputStream = new InputStreamReader(getActivity().getAssets().open("license.txt"), "UTF8");
                StringBuilder stringBuffer = new StringBuilder();
                while (true) {
                    // Reads in chunks of up to 1024 chars; read returns -1 at end of stream, and a
                    // result of 0 also ends the loop.
                    char[] buffer = new char[1024];
                    int readCnt = inputStream.read(buffer);
                    if (readCnt <= 0) {
                        break;
                    }
                    stringBuffer.append(buffer, 0, readCnt);
                }
                inputStream.close();
                licenseText = stringBuffer.toString().trim();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_preference_open_source)
                    .setMessage(licenseText)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(true)
                    .create();
            // Make it easier to be closed by touching out-site region
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // The message view exists only after show(), so the text size can be changed only at
            // this point.
            TextView textView = (TextView)dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTextSize(12f);
            }
        }
    }
}
