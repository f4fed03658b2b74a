/*
 * Hosts the screen for signing in to, signing out of, or tuning one CDN, chosen by the "cdn_index"
 * extra. It themes itself by app mode, attaches a LoginActions fragment for that index, and adds a
 * CdnConfigFragment of per-CDN advanced preferences plus either a sign-out row or a custom RTMP
 * URL row. The "cdn_action" extra seeds the state field, and onResume turns it into one startLogin
 * or logout call on the login fragment. Results come back as numeric codes to onResult, which
 * records the sign-in or sign-out through CdnFactory and calls finishWithResult to hand the index
 * and action back to the caller. While a request runs, setLoading shows an overlay, locks
 * orientation and makes back do nothing. The preference fragment talks to the CDN service through
 * its own CdnFactory, polling it on a worker thread for the YouTube privacy value and pushing
 * changed settings back with updateCdnSetting2.
 */
package com.sollalor.screenstreamer.cdn;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.averstreamerapp.StreamSettings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.libs.TwitchLibs.TwitchApiClient;
import com.sollalor.libs.TwitchLibs.json.TwitchIngest;
import com.sollalor.libs.TwitchLibs.json.TwitchIngests;
import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.pref.AppSettingsActivity;
import com.sollalor.screenstreamer.pref.CdnSignOutPreference;
import com.sollalor.screenstreamer.pref.TwoLineListPreference;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.DummyTouchListener;
import com.google.gson.Gson;

/**
 * onResult receives command codes from the CdnFactory built with this activity as its callback,
 * and onStateChanged is reached from the sign-out confirmation dialogs.
 */
public class CdnConfigActivity extends FragmentActivity implements CdnResultCallback, CdnStateListener {

    /**
     * Login fragment found in or added to container_cdn_fragment; it stays null for an index with
     * no fragment, and then login and logout requests only clear the loading flag.
     */
    private LoginActions cdnFragment;
    private CdnConfigFragment settingsFragment;
    /**
     * cdnIndex is -1 when neither saved state nor intent supplied one. cdnAction 0 means plain
     * configuration with the back controls enabled, and its value is returned to the caller in the
     * result intent.
     */
    private int cdnIndex, cdnAction;
    private CdnFactory cdnController;
    private AnalyticsHelper analytics;

    /**
     * 0 means idle. 2301, 2302 and 2303 are pending requests that onResume consumes, 3001 means a
     * result is awaited and the screen should finish on success, and 3002 means signed out with a
     * new sign-in to follow. It is not saved in onSaveInstanceState, so a recreated activity
     * starts at 0.
     */
    private int state = 0;

    private View containerProgress;
    private TextView progressInfo;
    /**
     * True while a login or logout request is in flight; onBackPressed ignores back while it is
     * set.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StreamerApplication app = (StreamerApplication)getApplication();
        // The theme has to be set before setContentView so the inflated layout picks it up; modes
        // other than the three listed keep the theme declared for the activity.
        switch(app.getAppMode()){
            case 79110:
            case 6667310:
                setTheme(R.style.AppTheme_O110_Settings_CdnConfig);
                break;
            case 79111:
                setTheme(R.style.AppTheme_O111_Settings_CdnConfig);
                break;
        }

        setContentView(R.layout.activity_app_cdn_config);

        // One CdnFactory serves this activity for names, authorization checks and recording
        // sign-in or sign-out, and reports back to it through the callback interfaces.
        cdnController = new CdnFactory(this, this);
        analytics = new AnalyticsHelper(this, getString(R.string.ga_screen_cdn_config));

        containerProgress = findViewById(R.id.layout_progress);
        if(containerProgress != null)
            containerProgress.setOnTouchListener(new DummyTouchListener());

        progressInfo = (TextView)findViewById(R.id.progress_info);

        // Saved state wins over the intent, and state is copied from cdnAction only on first
        // creation, so a requested action runs at most once per launch and is not repeated after a
        // rotation or process restore.
        if(savedInstanceState != null){
            cdnIndex = savedInstanceState.getInt("cdn_index", -1);
            cdnAction = savedInstanceState.getInt("cdn_action", 0);
        } else if(getIntent() != null){
            cdnIndex = getIntent().getIntExtra("cdn_index", -1);
            cdnAction = getIntent().getIntExtra("cdn_action", 0);
            state = cdnAction;
        }

        android.app.ActionBar ab = getActionBar();
        if(ab != null){
            // The home button works only for cdnAction 0, so a screen opened to perform a forced
            // sign-in or sign-out cannot be left through the action bar.
            ab.setHomeButtonEnabled(cdnAction == 0 ? true : false);
            ab.setDisplayUseLogoEnabled(true);
            ab.setLogo(app.getAppMode() == 2417 ? R.drawable.ic_action_navigation_arrow_back_light : R.drawable.ic_action_navigation_arrow_back);
            ab.setTitle(getString(R.string.title_app_cdn_config_activity, cdnController.getCdnName(cdnIndex)));
        }

        // The field is null on every new activity instance, so a fresh CdnConfigFragment always
        // replaces whatever sits in android.R.id.custom, including after recreation.
        if(settingsFragment == null){
            settingsFragment = new CdnConfigFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(android.R.id.custom, settingsFragment);
            fragmentTransaction.commit();
        }

        if(cdnFragment == null) {
            // After recreation the support fragment manager has already restored the earlier login
            // fragment, so it is reused rather than added a second time. For example, index 4 with
            // nothing restored makes createCdnFragment return null, an error is logged, and
            // cdnFragment stays null.
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.container_cdn_fragment);
            Fragment frag = restored != null ? restored : createCdnFragment(cdnIndex);
            if (frag != null && frag instanceof LoginActions) {
                if (restored == null) {
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.container_cdn_fragment, frag);
                    fragmentTransaction.commit();
                }
                cdnFragment = (LoginActions) frag;
            } else {
                Log.e("CdnConfigActivity", "wtf! " + cdnIndex);
            }
        } else {
            Log.w("CdnConfigActivity", "already have CdnFragment");
        }

        // Layouts that have button_back get a text back control that mirrors the action bar title
        // and, like the home button, is enabled only for cdnAction 0.
        TextView txtTitle = (TextView) findViewById(R.id.button_back);
        if(txtTitle != null) {
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(app.getAppMode() != 2417 ?
                    R.drawable.ic_action_navigation_arrow_back : R.drawable.ic_action_navigation_arrow_back_light, 0, 0, 0);
            txtTitle.setText(getString(R.string.title_app_cdn_config_activity, cdnController.getCdnName(cdnIndex)));
            txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), app.getAppMode() == 2417 ? android.R.color.primary_text_light : android.R.color.primary_text_dark));
            txtTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            txtTitle.setEnabled(cdnAction == 0 ? true : false);
        }
        View titleBar = findViewById(android.R.id.title);
        if(titleBar != null){
            switch(app.getAppMode()){
                case 79110:
                case 6667310:
                    titleBar.setBackgroundResource(R.drawable.func1_bg_titlebar);
                    break;
                case 79111:
                    titleBar.setBackgroundResource(R.drawable.func2_bg_titlebar);
                    break;
            }
        }

        View background = findViewById(R.id.o110_background_container);
        if(background != null){
            // The background container is shown only in mode 79110 and hidden in every other mode.
            background.setVisibility(app.getAppMode() != 79110 ? View.GONE : View.VISIBLE);
        }

        // Runs after cdnFragment is set, because the custom RTMP button's click handler calls it.
        configureCdnView(cdnIndex);

        // The fragment transaction committed above runs later, so these arguments reach
        // CdnConfigFragment before its onCreate, which branches on the index they carry.
        Bundle arguments = new Bundle();
        arguments.putInt("cdn_index", cdnIndex);
        settingsFragment.setArguments(arguments);

    }

    @Override
    protected void onDestroy() {
        // The analytics helper is released before the activity is torn down.
        analytics.dispose();
        super.onDestroy();
    }

    /**
     * Shows either the editable custom RTMP URL row, for index 99, or the sign-out row with the
     * CDN icon and name for any other index. For -1 it logs and returns, leaving both containers
     * as inflated. Both rows get a half-transparent black background on dark themes and a
     * half-transparent white one in mode 2417.
     */
    private void configureCdnView(int cdnIndex){

        // Every mode other than 2417 counts as dark.
        boolean bDarkTheme = (((StreamerApplication)getApplication()).getAppMode() != 2417);
        View signOutContainer = findViewById(R.id.cdn_signout_preference_container);
        View container = findViewById(R.id.cdn_customization_container);

        if(cdnIndex == -1){
            Log.e("CdnConfigActivity", "wtf, you don't know the CDN index???");
            return;
        }

        // custom RTMP has no sign-out entry, only the editable URL
        if(cdnIndex == 99){
            if(signOutContainer != null)
                signOutContainer.setVisibility(View.GONE);
            if(container != null){
                container.setVisibility(View.VISIBLE);
                container.setBackgroundColor(bDarkTheme ? Color.argb(128, 0, 0, 0) : Color.argb(128, 255, 255, 255));
                // Passing false only refreshes the shown URL and never finishes the activity.
                updateCustomRtmpUrl(false);
                View btnModifyURL = findViewById(R.id.btn_modify_rtmp_url);
                if(btnModifyURL != null){
                    btnModifyURL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The overlay stays up until onResult handles the outcome; code
                            // 33554432 clears it through setLoading(false).
                            setLoading(true);
                            if(cdnFragment != null){
                                cdnFragment.startLogin();
                            }
                        }
                    });
                }
            }
        } else {
            if(container != null)
                container.setVisibility(View.GONE);
            if(signOutContainer != null) {
                signOutContainer.setVisibility(View.VISIBLE);
                signOutContainer.setBackgroundColor(bDarkTheme ? Color.argb(128, 0, 0, 0) : Color.argb(128, 255, 255, 255));

                ImageView icon = (ImageView) findViewById(android.R.id.icon1);
                if (icon != null) {
                    // ICONS and BUTTON_BACKGROUNDS are indexed directly by cdnIndex, so the index
                    // must fall inside both arrays.
                    icon.setImageResource(CdnSignOutPreference.ICONS[cdnIndex]);
                    icon.setBackgroundResource(CdnSignOutPreference.BUTTON_BACKGROUNDS[cdnIndex]);
                }
                TextView title = (TextView) findViewById(android.R.id.text1);
                if (title != null) {
                    title.setText(cdnController.getCdnName(cdnIndex));
                }
                View signOut = findViewById(android.R.id.text2);
                if (signOut != null) {
                    // The sign-out link is visible only while CdnFactory reports this CDN as
                    // authorized.
                    signOut.setVisibility(cdnController.isAuthorized(this.cdnIndex) ? View.VISIBLE : View.GONE);
                    signOut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming runs onStateChanged, which starts a logout. Its result,
                            // code 304, signs the CDN out and finishes with action 2302.
                            SignOutDialogFragment dialog = new SignOutDialogFragment(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onStateChanged(CdnConfigActivity.this.cdnIndex);
                                }
                            });
                            Bundle args = new Bundle();
                            args.putInt("cdn_index", CdnConfigActivity.this.cdnIndex);
                            dialog.setArguments(args);
                            dialog.show(getFragmentManager(), "SignOutDialog");
                        }
                    });
                }
            }
        }
    }

    /**
     * Only the index and the action are kept; state and loading start over on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("cdn_index", cdnIndex);
        outState.putInt("cdn_action", cdnAction);
    }

    /**
     * Maps a CDN index to its login fragment: 0, 1, 2, 3, 5 and 99 each get a fragment, and any
     * other value, such as 4, returns null after an error is logged.
     */
    private Fragment createCdnFragment(int cdnIndex){

        Fragment fragment;

        switch(cdnIndex){
            case 0:
                fragment = new TwitchFragment();
                break;
            case 1:
                fragment = new YouTubeFragment();
                break;
            case 2:
                fragment = new LiveHouseInFragment();
                break;
            case 3:
                fragment = new UstreamSignInFragment();
                break;
            case 5:
                fragment = new FacebookLoginFragment();
                break;
            case 99:
                fragment = new CustomRtmpFragment();
                break;
            default:
                fragment = null;
                Log.e("CdnConfigActivity", String.format("unknown CDN index: %d", cdnIndex));
                break;
        }

        return fragment;

    }

    /**
     * Same as passing message resource 0, meaning no progress text.
     */
    private void setLoading(final boolean loading){
        setLoading(loading, 0);
    }

    /**
     * Orientation is locked while loading so a rotation cannot recreate the activity in the middle
     * of a request. The overlay update is posted to the UI thread, so this method can be called
     * from any thread.
     */
    private void setLoading(final boolean loading, final int messageRes){
        this.loading = loading;
        setRequestedOrientation(loading ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if(containerProgress != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    containerProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
                    if(progressInfo != null){
                        // With message 0 the text is cleared and the view is made INVISIBLE, which
                        // keeps its space in the layout.
                        if(messageRes != 0) {
                            progressInfo.setText(messageRes);
                            progressInfo.setVisibility(View.VISIBLE);
                        } else {
                            progressInfo.setText("");
                            progressInfo.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // the requested action is started once, then the state waits for its result
        switch(state){
            case 2301:
                state = 3001;
                setLoading(true);
                if(cdnFragment != null){
                    cdnFragment.startLogin();
                } else {
                    Log.w("CdnConfigActivity", "no CdnFragment... why???");
                    loading = false;
                }
                break;
            case 2302:
                state = 3001;
                setLoading(true);
                if(cdnFragment != null){
                    cdnFragment.logout();
                } else {
                    Log.w("CdnConfigActivity", "no CdnFragment... why???");
                    loading = false;
                }
                break;
            case 2303:
                state = 3002;
                setLoading(true);
                if(cdnFragment != null){
                    cdnFragment.logout();
                } else {
                    Log.w("CdnConfigActivity", "no CdnFragment... why???");
                    loading = false;
                }
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            // Home is routed through onBackPressed so the loading guard applies to it as well.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // While loading, back is ignored so a running login or logout cannot be abandoned halfway.
        if(!loading)
            super.onBackPressed();
        else
            Log.w("CdnConfigActivity", "unable to apply, now loading");

    }

    @Override
    public void onResult(int command, String message) {

        // 302 marks a successful sign-in, 401 a sign-in that is still required, 304 a completed
        // sign-out, and 33554432 a change of the custom RTMP URL.
        switch(command){
            case 302:
                // The CDN is recorded as selected before finishWithResult, which may instead start
                // another sign-in when the state is 3002.
                cdnController.setCdn(cdnIndex);
                if(analytics != null){
                    analytics.sendSettingsClick(getString(R.string.ga_action_settings_sign_in), AnalyticsHelper.getCdnName(this, cdnIndex));
                    if(cdnIndex == 99){
                        updateCustomRtmpUrl(false);
                        // For custom RTMP the shown URL is refreshed and the host of the selected
                        // token is reported, if a token exists.
                        CustomRtmpStore.Token token = CustomRtmpStore.create(this).getSelectedToken();
                        if(token != null)
                            analytics.sendSettingsClick(getString(R.string.ga_action_settings_custom_rtmp), token.getHost());
                    }
                    analytics.logEventSignIn(cdnIndex);
                }
                finishWithResult();
                break;
            case 401:
                if(state == 3001){
                    Log.w("CdnConfigActivity", "STATE_ERROR_SIGN_IN_REQUIRED");
                    // finish without setResult, so the caller receives the default
                    // RESULT_CANCELED. This happens only while a forced action is awaited.
                    finish();
                }
                break;
            case 304:
                // The sign-out is recorded first. When the state is 3002, finishWithResult then
                // starts the new sign-in instead of finishing.
                cdnController.signOutCdn(cdnIndex);
                if(analytics != null){
                    analytics.sendSettingsClick(getString(R.string.ga_action_settings_sign_out), AnalyticsHelper.getCdnName(this, cdnIndex));
                }
                finishWithResult();
                break;
            case 33554432:
                // updateCustomRtmpUrl(true) picks the action and may finish; setLoading(false)
                // afterwards hides the overlay when the activity stays open.
                updateCustomRtmpUrl(true);
                setLoading(false);
                break;
        }

    }

    @Override
    public void onStateChanged(int cdnIndex) {

        cdnAction = 2302;
        state = 3001;

        setLoading(true);
        if(cdnFragment != null){
            cdnFragment.logout();
        } else {
            loading = false;
        }

    }

    /**
     * Trace for action 2303: state 3002 with a fragment becomes 3001, startLogin runs and the
     * method returns; the later code 302 arrives with state 3001 and the activity finishes with
     * RESULT_OK and action 2303. Without a fragment the 3002 case falls through and finishes at
     * once. Any state other than 3001 or 3002, such as 0 on a plain configuration screen, leaves
     * the activity open.
     */
    private void finishWithResult(){
        // 3002: signed out, sign in again before finishing
        if(state == 3002){
            state = 3001;
            if(cdnFragment != null){
                cdnFragment.startLogin();
                return;
            }
            loading = false;
        } else if(state != 3001){
            return;
        }
        // The caller gets the CDN index and the action that was carried out, which
        // updateCustomRtmpUrl may have rewritten.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("cdn_index", cdnIndex);
        resultIntent.putExtra("cdn_action", cdnAction);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Shows the selected custom RTMP token's URL, or the placeholder string when there is none.
     * With finish set, a missing token is treated as a sign-out (action 2302, state 3001), so the
     * activity finishes. A present token sets action 0, which finishes only if a result was
     * already awaited.
     */
    private void updateCustomRtmpUrl(boolean finish){
        CustomRtmpStore.Token token = CustomRtmpStore.create(this).getSelectedToken();
        TextView txtUrl = (TextView) findViewById(R.id.txt_rtmp_url);
        if(txtUrl != null){
            txtUrl.setText(token != null ? token.url : getString(R.string.cdn_sign_in_custom_rtmp_url));
        }
        if(finish){
            if(token == null){
                state = 3001;
                cdnAction = 2302;
            } else {
                cdnAction = 0;
            }
            finishWithResult();
        }
    }

    /**
     * Preference screen for the current CDN's advanced settings. onCreate keeps only the entries
     * that match cdnIndex, and handlers store changed values in the stream settings and forward
     * them to the CDN service.
     */
    public static class CdnConfigFragment extends PreferenceFragment
            implements DialogInterface.OnClickListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, CdnResultCallback, CdnSignOutPreference.OnSignOutClickListener {

        /**
         * cdnIndex stays -1 until setArguments; appMode is read in onCreate.
         */
        private int cdnIndex = -1, appMode;
        private CdnFactory cdnController;
        private CdnStateListener callback;
        /**
         * Non-null only while a spinner from polling or from command 321 is on screen.
         */
        private ProgressDialogFragment progressDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_app_cdn_config);

            Preference pref = findPreference("cdn_preference");
            if(pref instanceof CdnSignOutPreference){
                // The sign-out preference from the XML is dropped because the activity shows its
                // own sign-out row.
                getPreferenceScreen().removePreference(pref);
            }
            appMode = ((StreamerApplication)getActivity().getApplication()).getAppMode();

            PreferenceGroup advancedSettingsContainer = (PreferenceGroup) findPreference("cdn_preference_advanced");
            if (advancedSettingsContainer != null) {

                // Index 1 keeps the YouTube entries. Without authorization it returns before any
                // listener is attached or the service is contacted.
                if (cdnIndex == 1) {

                    advancedSettingsContainer.removePreference(findPreference("pref_twitch_ingest"));
                    advancedSettingsContainer.removePreference(findPreference("pref_facebook_privacy"));

                    cdnController = new CdnFactory(getActivity(), this);
                    if (!cdnController.isAuthorized(1)){
                        Log.w("CdnConfigActivity", "not yet authorized, don't query privacy");
                        return;
                    }
                    // With the gaming feature flag on, the service is always launched; otherwise
                    // only when the switch state for this mode equals 1.
                    if (getResources().getBoolean(R.bool.feature_enable_youtube_gaming)) {
                        cdnController.launchDirect(1);
                    } else {
                        if (cdnController.getSwitchState(appMode) == 1) {
                            cdnController.launchDirect(1);
                        }
                    }

                    TwoLineListPreference privacy = (TwoLineListPreference) findPreference("pref_youtube_privacy");
                    if (privacy != null) {
                        privacy.setOnPreferenceChangeListener(this);
                    }
                    // With the flag on, the current privacy is fetched from the service; otherwise
                    // the stored value is shown.
                    if (getResources().getBoolean(R.bool.feature_enable_youtube_gaming)) {
                        startYoutubePrivacyPolling();
                    } else {
                        updateYoutubePrivacySummary();
                    }

                } else if (cdnIndex == 0 && TwitchApiClient.getStoredToken(getActivity()) != null) {

                    cdnController = new CdnFactory(getActivity(), this);
                    if (cdnController.getSwitchState(appMode) == 0) {
                        cdnController.launchDirect(0);
                    }
                    TwoLineListPreference ingestions = (TwoLineListPreference) findPreference("pref_twitch_ingest");
                    if (ingestions != null) {
                        ingestions.setOnPreferenceClickListener(this);
                        // The list dialog is disabled; a click opens the separate ingestion picker
                        // through onPreferenceClick.
                        ingestions.setDialogEnabled(false);
                    }
                    advancedSettingsContainer.removePreference(findPreference("pref_youtube_privacy"));
                    advancedSettingsContainer.removePreference(findPreference("pref_facebook_privacy"));
                    advancedSettingsContainer.removePreference(findPreference("pref_google_privacy"));
                    advancedSettingsContainer.removePreference(findPreference("pref_youtube_tos"));
                    // Passing null only sets the summary to the stored ingest's name.
                    populateTwitchIngests(null);
                } else if (cdnIndex == 5) {

                    cdnController = new CdnFactory(getActivity(), this);
                    if (cdnController.getSwitchState(appMode) == 5) {
                        cdnController.launchDirect(5);
                    }
                    TwoLineListPreference twoLineList = (TwoLineListPreference) findPreference("pref_facebook_privacy");
                    if (twoLineList != null) {
                        twoLineList.setOnPreferenceChangeListener(this);
                    }
                    advancedSettingsContainer.removePreference(findPreference("pref_youtube_privacy"));
                    advancedSettingsContainer.removePreference(findPreference("pref_twitch_ingest"));
                    advancedSettingsContainer.removePreference(findPreference("pref_google_privacy"));
                    advancedSettingsContainer.removePreference(findPreference("pref_youtube_tos"));
                    updateFacebookPrivacySummary();
                } else {
                    // Every other index, including 99 and 0 without a token, loses the whole
                    // advanced group.
                    getPreferenceScreen().removePreference(advancedSettingsContainer);
                }
            }
        }

        @Override
        public void onDestroy() {

            // The service is disconnected only when bound, and orientation is unlocked in case a
            // spinner was still showing.
            if(cdnController != null && cdnController.isBound()){
                cdnController.disconnect();
            }

            unlockOrientation();

            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View root = super.onCreateView(inflater, container, savedInstanceState);
            if(root != null){
                ListView list = (ListView)root.findViewById(android.R.id.list);
                if(list != null)
                    list.setPadding(getResources().getDimensionPixelSize(R.dimen.cdn_preference_padding), 0, getResources().getDimensionPixelSize(R.dimen.cdn_preference_padding), 0);
            }

            return root;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The callback is kept only when the host implements CdnStateListener and is cleared
            // on detach, so a sign-out confirmed later does nothing.
            if(activity instanceof CdnStateListener){
                callback = (CdnStateListener)activity;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            callback = null;
        }

        @Override
        public void setArguments(Bundle args) {

            super.setArguments(args);
            // Runs before the fragment is attached when the activity sets the arguments, and both
            // privacy updates then return early because getActivity() is null.
            cdnIndex = args.getInt("cdn_index", -1);
            updateYoutubePrivacySummary();
            populateTwitchIngests(null);
            updateFacebookPrivacySummary();

        }

        /**
         * Locks orientation, shows a spinner and starts a thread that asks the service with
         * queryCdn2(3) every 200 ms until the bundle holds "youtube_broadcast_privacy". The thread
         * stops quietly once the fragment is detached or being removed, or its activity is gone,
         * finishing or destroyed. It relaunches the connection whenever the controller is no
         * longer bound.
         */
        private void startYoutubePrivacyPolling(){
            lockOrientation();
            if(progressDialog == null){
                progressDialog = new ProgressDialogFragment();
            }
            progressDialog.show(getFragmentManager(), "YouTube privacy");
            // poll the CDN service until it reports the broadcast privacy
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // There is no attempt limit; the loop ends only on a value or when the
                    // fragment or activity goes away.
                    while(true){
                        final Bundle extras = cdnController.queryCdn2(3);
                        if(extras != null && extras.containsKey("youtube_broadcast_privacy")) {
                            if (!isDetached() && !isRemoving() && getActivity() != null) {
                                try {
                                    if (getActivity().isFinishing()) return;
                                    if (getActivity().isDestroyed()) return;
                                } catch (NullPointerException e) {
                                    Log.e("CdnConfigActivity", "" + e.getMessage());
                                    return;
                                }
                                final String privacy = extras.getString("youtube_broadcast_privacy");
                                Log.v("CdnConfigActivity", "YouTube use privacy: " + privacy);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Passing false stores and shows the service's value
                                        // without sending it back to the service.
                                        applyYoutubePrivacy(findPreference("pref_youtube_privacy"), privacy, false);
                                        updateYoutubePrivacySummary();
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        unlockOrientation();
                                    }
                                });
                            }
                            return;
                        } else {
                            try{
                                // An interrupt is only logged and the loop carries on.
                                Thread.sleep(200);
                            } catch(InterruptedException e){
                                e.printStackTrace();
                            }
                            if(isDetached() || isRemoving() || getActivity() == null)
                                return;
                            try {
                                if (getActivity().isFinishing()) return;
                                if (getActivity().isDestroyed()) return;
                            } catch (NullPointerException e) {
                                Log.e("CdnConfigActivity", "" + e.getMessage());
                                return;
                            }
                            if(!cdnController.isBound()){
                                cdnController.launchDirect(1);
                            }
                        }
                    }
                }
            }).start();
        }

        /**
         * Does nothing without an activity or for any index but 1. Modes 2417 and 79111 read the
         * O111Settings value, while 79110 reads O110Settings. Any other mode, including 6667310,
         * leaves the summary unchanged.
         */
        private void updateYoutubePrivacySummary(){

            if(getActivity() == null)
                return;

            if(cdnIndex != 1)
                return;

            String privacy = null;

            switch(appMode){
                case 2417:
                case 79111:
                    StreamSettings settings = O111Settings.getInstance(getActivity());
                    AppSettings appSettings = AppSettings.getInstance(getActivity());
                    // move a privacy value still kept in the app settings over to the stream settings
                    String legacy = appSettings.getYoutubePrivacy();
                    // A non-null legacy value is copied once and then cleared, so later calls read
                    // only the stream settings.
                    if(legacy != null){
                        Log.w("CdnConfigActivity", "app settings summary: " + legacy);
                        settings.putCdnPrivacy(1, legacy);
                        appSettings.setYoutubePrivacy((String)null);
                    }
                    privacy = settings.getCdnPrivacy(1);
                    break;
                case 79110:
                    privacy = O110Settings.getInstance(getActivity()).getCdnPrivacy(1);
                    break;
                default:
                    Log.w("CdnConfigActivity", "no such mode, don't update");
                    return;
            }

            TwoLineListPreference youtubePrivacy = (TwoLineListPreference) findPreference("pref_youtube_privacy");
            if (youtubePrivacy != null) {
                // getDisplayEntry turns the stored value into the label shown as the summary.
                youtubePrivacy.setSummary(youtubePrivacy.getDisplayEntry(privacy));
            }

        }

        /**
         * Does nothing without an activity or for any index but 5. Modes 2417, 79110 and 79111 all
         * read the Facebook privacy from O110Settings, and any other mode returns without touching
         * the summary.
         */
        private void updateFacebookPrivacySummary(){

            if(getActivity() == null)
                return;

            if(cdnIndex != 5)
                return;

            String privacy = null;

            switch(appMode){
                case 2417:
                case 79110:
                case 79111:
                    StreamSettings settings = O110Settings.getInstance(getActivity());
                    privacy = settings.getCdnPrivacy(5);
                    if(privacy != null) {
                        Log.d("CdnConfigActivity", "app settings summary: " + privacy);
                        settings.putCdnPrivacy(5, privacy);
                    }
                    break;
                default:
                    Log.w("CdnConfigActivity", "no such mode, don't update");
                    return;
            }

            TwoLineListPreference facebookPrivacy = (TwoLineListPreference) findPreference("pref_facebook_privacy");
            if (facebookPrivacy != null) {
                facebookPrivacy.setSummary(facebookPrivacy.getDisplayEntry(privacy));
            }

        }

        /**
         * The confirmation dialog uses this fragment as its positive listener, so OK reaches
         * onClick below and then the activity's onStateChanged.
         */
        @Override
        public void onSignOutClick(View view, int position) {
            SignOutDialogFragment dialog = new SignOutDialogFragment(CdnConfigFragment.this);
            Bundle args = new Bundle();
            args.putInt("cdn_index", cdnIndex);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "SignOutDialog");
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(callback != null)
                callback.onStateChanged(cdnIndex);
        }

        /**
         * Returning false rejects the new value. A Twitch ingest is always accepted, and an
         * unknown key is always rejected.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            if(preference.getKey().equals("pref_youtube_privacy")){
                return applyYoutubePrivacy(preference, newValue.toString(), true);
            } else if(preference.getKey().equals("pref_twitch_ingest")){
                applyTwitchIngest(preference, newValue.toString());
                return true;
            } else if(preference.getKey().equals("pref_facebook_privacy")){
                return applyFacebookPrivacy(preference, newValue.toString());
            }

            return false;
        }

        /**
         * Updates the summary, then stores the value in O110Settings, O111Settings or both. For
         * example, mode 79111 with the flag off writes only O111Settings, and mode 2417 writes
         * both. An unknown mode returns false after the summary has already changed.
         */
        private boolean applyYoutubePrivacy(Preference preference, String value, boolean bNotifyModule){
            Activity activity = getActivity();
            if(activity == null){
                return false;
            }
            TwoLineListPreference broadcastPrivacy = (TwoLineListPreference) preference;
            broadcastPrivacy.setSummary(broadcastPrivacy.getDisplayEntry(value));

            boolean b111 = false;
            boolean b110 = false;

            if(!getResources().getBoolean(R.bool.feature_enable_youtube_gaming)) {
                switch (appMode) {
                    case 79110:
                    case 6667310:
                        b110 = true;
                        b111 = false;
                        break;
                    case 79111:
                        b111 = true;
                        break;
                    case 2417:
                        b111 = true;
                        b110 = true;
                        break;
                    default:
                        return false;
                }
            } else {
                b111 = true;
                b110 = true;
            }

            if(b110) {
                StreamSettings settings = O110Settings.getInstance(getActivity());
                settings.putCdnPrivacy(1, value);
            }

            if(b111) {
                StreamSettings settings = O111Settings.getInstance(getActivity());
                settings.putCdnPrivacy(1, value);
            }

            // The service is told through setting 3 only when asked, when a controller exists, and
            // when the flag is on or the switch state is 1. A RemoteException is logged and the
            // value still counts as applied.
            if(bNotifyModule && cdnController != null &&
                    (getResources().getBoolean(R.bool.feature_enable_youtube_gaming) || cdnController.getSwitchState(appMode) == 1)) {
                try {
                    cdnController.updateCdnSetting2(3, value);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e("CdnConfigActivity", "update youtube privacy: " + e.getMessage());
                }
            }

            return true;

        }

        private void applyTwitchIngest(Preference preference, String value){
            // value is the JSON of a TwitchIngest, as built in populateTwitchIngests. It is saved
            // and shown by name, and forwarded as setting 302 only when the switch state is 0.
            TwitchIngest ingest = new Gson().fromJson(value, TwitchIngest.class);
            TwitchApiClient.saveIngest(getActivity(), ingest);
            preference.setSummary(ingest.name);
            if(cdnController != null) {
                if(cdnController.getSwitchState(appMode) == 0) {
                    try {
                        cdnController.updateCdnSetting2(302, value);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.e("CdnConfigActivity", "update twitch ingestion: " + e.getMessage());
                    }
                }
            }
        }

        /**
         * Every listed mode writes the value to both O110Settings and O111Settings. It is pushed
         * as setting 501 only when the switch state is 5, and any unlisted mode returns false
         * after the summary has changed.
         */
        private boolean applyFacebookPrivacy(Preference preference, String value){

            TwoLineListPreference facebookPrivacy = (TwoLineListPreference) preference;
            facebookPrivacy.setSummary(facebookPrivacy.getDisplayEntry(value));
            switch(appMode){
                case 79110:
                case 6667310:
                case 79111:
                case 2417:
                    O110Settings.getInstance(getActivity()).putCdnPrivacy(5, value);
                    O111Settings.getInstance(getActivity()).putCdnPrivacy(5, value);
                    if (cdnController != null) {
                        if (cdnController.getSwitchState(appMode) == 5) {
                            try {
                                cdnController.updateCdnSetting2(501, value);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                Log.e("CdnConfigActivity", "update facebook privacy: " + e.getMessage());
                            }
                        }
                    }
                    break;
                default:
                    return false;
            }

            return true;

        }

        @Override
        public void onResult(final int command, final String message) {
            // 321 shows a spinner and locks orientation, provided the fragment has a manager; 322
            // and 200 dismiss any spinner and unlock.
            if(getFragmentManager() != null && command == 321) {
                lockOrientation();
                progressDialog = new ProgressDialogFragment();
                progressDialog.show(getFragmentManager(), "CdnPreferenceUpdate");
            } else if (command == 322 || command == 200) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                unlockOrientation();
            }
        }

        /**
         * Does nothing once the fragment has no activity; unlockOrientation below works the same
         * way.
         */
        private void lockOrientation(){
            if(getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }

        private void unlockOrientation(){
            if(getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        private void populateTwitchIngests(TwitchIngests ingests){

            TwoLineListPreference twitchIngestPreference = (TwoLineListPreference) findPreference("pref_twitch_ingest");
            if(twitchIngestPreference == null)
                return;
            TwitchIngest ingest = TwitchApiClient.getIngest(getActivity());
            if(ingests != null && ingests.ingests != null && ingests.ingests.size() > 0){
                int count = ingests.ingests.size();
                CharSequence[] entries = new CharSequence[count];
                CharSequence[] entryIDs = new CharSequence[count];
                Gson gson = new Gson();
                for (int i = 0; i < count; i++) {
                    TwitchIngest ing = ingests.ingests.get(i);
                    try {
                        entries[i] = ing.url_template
                                .replace("/app/{stream_key}", "")
                                .replace("rtmp://", ing.name.concat(";"));
                    } catch(Exception e){
                        entries[i] = ing.name;
                    }
                    entryIDs[i] = gson.toJson(ing);
                }
                twitchIngestPreference.setEntries(entries);
                twitchIngestPreference.setEntryValues(entryIDs);
                String value = gson.toJson(ingest);
                twitchIngestPreference.setValue(value);
                twitchIngestPreference.setSummary(ingest.name);
            } else {
                twitchIngestPreference.setSummary(ingest.name);
            }
        }

        /**
         * Opens AppSettingsActivity showing TwitchIngestionFragment alone, without headers; the
         * result comes back to onActivityResult.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(), AppSettingsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, TwitchIngestionFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.title_app_cdn_config_advanced_twitch_ingest_server);
            intent.putExtra("avt_home_as_back", true);
            intent.putExtra("avt_hidden_fragment", true);
            startActivityForResult(intent, 0);
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The summary is refreshed from the stored ingest whatever the result code is.
            super.onActivityResult(requestCode, resultCode, data);
            populateTwitchIngests(null);
        }

    }

    /**
     * Asks the user to confirm a sign-out for the CDN in "cdn_index". The OK button is added only
     * when a listener was passed.
     */
    public static class SignOutDialogFragment extends DialogFragment {

        private final DialogInterface.OnClickListener positiveListener;
        private int cdnIndex = -1;

        @SuppressLint("ValidFragment")
        public SignOutDialogFragment(DialogInterface.OnClickListener listener) {
            super();
            this.positiveListener = listener;
        }

        /**
         * A dialog re-created by the system uses this constructor, so it shows only the cancel
         * button.
         */
        public SignOutDialogFragment(){
            this(null);
        }

        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);
            // The index is needed in onCreateDialog to look up the CDN name for the message.
            cdnIndex = args.getInt("cdn_index", -1);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // This CdnFactory is used only to look up the CDN's display name.
            CdnFactory cdnController = new CdnFactory(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert)
                    .setTitle(R.string.title_preference_cdn_action_sign_out)
                    .setMessage(getString(R.string.title_preference_cdn_action_sign_out_message, cdnController.getCdnName(cdnIndex)))
                    .setNegativeButton(android.R.string.cancel, null);
            if(positiveListener != null)
                builder.setPositiveButton(R.string.gamelist_ok, positiveListener);
            return  builder.create();
        }

        /**
         * commitAllowingStateLoss lets the dialog be shown even after state has been saved, at the
         * cost of the dialog possibly not surviving recreation.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        }

    }

    /**
     * Spinner that neither back nor an outside touch can cancel, so it closes only when its owner
     * dismisses it.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dialog_Alert);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Shown with commitAllowingStateLoss for the same reason as the sign-out dialog.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        }
    }

}
