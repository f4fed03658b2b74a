/*
 * Builds a single-pane settings screen from header XML. Each header opens its section fragment in
 * a new instance of this same activity. An instance knows whether it is such a sub-screen
 * (avt_home_as_back) and who launched it (parent_class); it reads both in onPostCreate from saved
 * state or intent extras. Only the top-level instance starts and binds the streaming service in
 * onResume and unbinds it in onPause, so streamerService is usable only while it is resumed. On
 * back from a "ScreenStreamerService" launch, that instance asks the service for its full-screen
 * window, or defers the request through pendingFullScreen until the binding completes. The nested
 * fragments show a non-cancelable spinner while CdnFactory reports code 321 and remove it on 322
 * or 200.
 */
package com.sollalor.screenstreamer.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.network.NetworkUtils;
import com.sollalor.libs.TwitchLibs.TwitchApiClient;
import com.sollalor.libs.TwitchLibs.json.TwitchIngest;
import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.cdn.CdnChooseActivity;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.cdn.MultipleSignInActivity;
import com.sollalor.screenstreamer.cdn.TwitchIngestionFragment;
import com.sollalor.screenstreamer.pref.AppSettingsActivity;
import com.sollalor.screenstreamer.pref.TwoLineListPreference;
import com.sollalor.screenstreamer.pref.VideoQualityFragment;
import com.sollalor.util.AnalyticsHelper;
import com.sollalor.util.AvtToast;
import com.sollalor.util.WizardHelper;

import java.util.List;

/**
 * Because onIsMultiPane returns false, clicking a header relaunches this class with
 * avt_home_as_back set through onBuildStartFragmentIntent. That instance skips analytics and
 * service binding and treats the home button as plain back.
 */
public class O111SettingsActivity extends PreferenceActivity {
    /**
     * Whitelist read by isValidFragment. A fragment started by class name through the header or
     * EXTRA_SHOW_FRAGMENT mechanism must appear here or the platform refuses to instantiate it.
     */
    private static final String[] validFragmentNames = {
            CdnPreferenceFragment.class.getName(),
            CdnChooseActivity.O110CdnFragment.class.getName(),
            VideoQualityPreferenceFragment.class.getName(),
            PersonalizationPreferenceFragment.class.getName(),
            AboutPreferenceFragment.class.getName()
    };

    /**
     * AIDL proxy to the streaming service. It is non-null only from onServiceConnected until
     * onServiceDisconnected, onPause or onDestroy clears it.
     */
    private AIDLScreenStreamer streamerService = null;
    private AnalyticsHelper analytics;
    private List<Header> headers;

    private boolean homeAsBack;
    private String parentClass;

    /**
     * Set to 1 by onBackPressed when the service is not yet connected, so that onServiceConnected
     * makes the same full-screen calls once the binder arrives.
     */
    private int pendingFullScreen = 0;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            streamerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the generated AIDL proxy so the calls below go to the
            // service across processes.
            streamerService = AIDLScreenStreamer.Stub.asInterface(service);
            // Completes a back press that happened before the binding finished; the two calls
            // match the ones onBackPressed makes when connected.
            if (pendingFullScreen == 1) {
                try {
                    streamerService.showFullScreenWindow();
                    streamerService.unfocusWindow(806);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean isValidFragment(String fragmentName) {
        // Linear scan over the whitelist: true if any entry equals fragmentName. A null or unknown
        // name matches nothing and yields false.
        boolean valid = false;

        for (String name : validFragmentNames) {
            if (name.equals(fragmentName)) {
                valid = true;
            }
        }

        return valid;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reset first so that a fresh launch without extras behaves as the top-level screen.
        homeAsBack = false;

        // After recreation the values come from onSaveInstanceState. On a fresh launch they come
        // from the extras set by createIntent (parent_class) or onBuildStartFragmentIntent
        // (avt_home_as_back). Absent values leave homeAsBack false and parentClass null.
        if (savedInstanceState != null) {
            homeAsBack = savedInstanceState.getBoolean("avt_home_as_back");
            parentClass = savedInstanceState.getString("parent_class");
        } else if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                homeAsBack = bundle.getBoolean("avt_home_as_back", false);
                parentClass = bundle.getString("parent_class", null);
            }
        }

        // The home button carries a back-arrow logo, and onOptionsItemSelected routes it to
        // onBackPressed so that it follows the same service handling.
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.ic_action_navigation_arrow_back);
        }

        // Only the top-level instance reports this screen. Sub-screens leave analytics null, which
        // the null checks in onDestroy and onActivityResult depend on.
        if (!homeAsBack) {
            analytics = new AnalyticsHelper(this, getString(R.string.ga_screen_settings_o111));
            analytics.setup();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisted so that a recreated sub-screen keeps skipping binding and a recreated
        // top-level screen keeps its launcher for onBackPressed.
        outState.putBoolean("avt_home_as_back", homeAsBack);
        outState.putString("parent_class", parentClass);
    }

    @Override
    public void onDestroy() {
        if (analytics != null) {
            analytics.dispose();
        }

        super.onDestroy();
        // Releases the binding if it is still held at destruction and clears the proxy so no later
        // call goes to a dead connection.
        if (streamerService != null) {
            unbindService(serviceConnection);
            streamerService = null;
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: only the top-level instance binds, so only it unbinds here. The proxy
        // is cleared so onBackPressed falls back to deferring.
        if (!homeAsBack) {
            unbindService(serviceConnection);
            streamerService = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!homeAsBack) {
            // The service is started before binding so it keeps running after onPause unbinds.
            // BIND_AUTO_CREATE creates it if needed, and BIND_ABOVE_CLIENT ranks it above this
            // activity for the system.
            startService(new Intent(this, ServiceScreenStreamer.class));
            bindService(new Intent(this, ServiceScreenStreamer.class), serviceConnection, BIND_AUTO_CREATE|BIND_ABOVE_CLIENT);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Header titles and fragments come from XML; only the CDN header's summary is computed at
        // runtime.
        loadHeadersFromResource(R.xml.pref_o111_headers, target);
        applyHeaderSummaries(target);
    }

    private void applyHeaderSummaries(List<Header> target) {
        // refreshHeaders can pass null if onBuildHeaders has not run yet; in that case nothing
        // changes and the stored list stays as it was.
        if (target == null) {
            Log.w("SettingsActivity", "no header, no update");
            return;
        }

        for (Header header : target) {
            // Matches on the header's fragment class name, so only the header that opens
            // CdnPreferenceFragment gets the computed summary.
            if (CdnPreferenceFragment.class.getName().equals(header.fragment)) {
                header.summary = cdnSummary();
            }
        }

        // Kept so refreshHeaders can reapply summaries without reloading the XML.
        headers = target;
    }

    private void refreshHeaders() {
        applyHeaderSummaries(headers);
        // invalidateHeaders makes the platform call onBuildHeaders again, which reloads the XML
        // and recomputes the CDN summary from the current CdnFactory state.
        invalidateHeaders();
    }

    private String cdnSummary() {
        CdnFactory helper = new CdnFactory(this);
        // A new CdnFactory is built on each call, so the summary always reflects the switch state
        // stored at that moment.
        return helper.getCdnName(helper.getSwitchState(79111));
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        CdnFactory helper = new CdnFactory(this);

        // For the CDN header there are three outcomes. With the feature flag on, it opens
        // CdnChooseActivity for result 20210. With the flag off and no CDN, it sends the user to
        // the sign-in wizard and closes settings. Otherwise it falls through to open
        // CdnPreferenceFragment normally.
        if (header.id == R.id.pref_o111_header_cdn) {
            if (getResources().getBoolean(R.bool.feature_enable_o110_support)) {
                startActivityForResult(new Intent(this, CdnChooseActivity.class), 20210);
                return;
            } else if (!helper.hasCdn()) {
                startActivity(WizardHelper.getO111SignInIntent(this));
                finish();
                return;
            }
        }

        super.onHeaderClick(header, position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 20210 is consumed here; every other code goes to the platform.
        if (requestCode == 20210) {
            if (resultCode == RESULT_OK && data != null) {
                int action = data.getIntExtra("cdn_action", 0);
                int newCdn = data.getIntExtra("new_cdn", -1);
                data.getIntExtra("old_cdn", -1);

                // For action 10213 the headers are refreshed whatever new_cdn holds, and analytics
                // gets the new index. That index is -1 when the extra is absent.
                if (action == 10213) {
                    if (newCdn != -1) {
                        refreshHeaders();
                    } else {
                        refreshHeaders();
                    }
                    if (analytics != null) {
                        analytics.changeActiveCdn(newCdn);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Intent onBuildStartFragmentIntent(String fragmentName, Bundle args, int titleRes, int shortTitleRes) {
        Intent intent = super.onBuildStartFragmentIntent(fragmentName, args, titleRes, shortTitleRes);
        // Marks every sub-screen instance so that it neither binds the service nor reports
        // analytics, and so its back press skips the full-screen logic.
        intent.putExtra("avt_home_as_back", true);
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home is treated as back, so both paths share the full-screen and sign-in handling in
            // onBackPressed.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Applies only to a top-level screen launched with parent_class "ScreenStreamerService";
        // sub-screens and other launchers just close.
        if (!homeAsBack && parentClass != null && parentClass.equals("ScreenStreamerService")) {
            // A switch state of -1 opens MultipleSignInActivity and closes settings before any
            // full-screen request is made.
            if ((new CdnFactory(this)).getSwitchState(79111) == -1) {
                Intent intent = new Intent(this, MultipleSignInActivity.class);
                startActivity(intent);
                super.onBackPressed();
                return;
            }
            try {
                // When connected, the service is asked directly. Otherwise the request waits in
                // pendingFullScreen for onServiceConnected, which can only happen while the
                // activity is still resumed.
                if (streamerService != null) {
                    streamerService.showFullScreenWindow();
                    streamerService.unfocusWindow(806);
                } else {
                    pendingFullScreen = 1;
                }
            } catch (RemoteException e) {
                Log.e("SettingsActivity", "show fullscreen window:" + e.getMessage());
                e.printStackTrace();
            }
        }
        super.onBackPressed();
    }

    public static Intent createIntent(Context context, String parentClass) {
        Intent intent = new Intent(context, O111SettingsActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as a
        // service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("parent_class", parentClass);
        return intent;
    }

    @Override
    public boolean onIsMultiPane() {
        // Forces the single-pane flow: the headers list alone, with each section opened as a new
        // activity instance.
        return false;
    }

    @Deprecated
    public static class SignOutDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        private final CdnFactory cdnHelper;

        public SignOutDialogFragment() {
            // The platform uses the no-argument constructor to recreate the fragment; cdnHelper is
            // then null and onCreateDialog builds its own helper just for the message text.
            this(null);
        }

        @SuppressLint("ValidFragment")
        public SignOutDialogFragment(CdnFactory helper) {
            super();
            cdnHelper = helper;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            CdnFactory helper = this.cdnHelper;
            if (helper == null) {
                helper = new CdnFactory(getActivity());
            }

            return new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert)
                    .setTitle(R.string.title_preference_cdn_action_sign_out)
                    .setMessage(getString(R.string.title_preference_cdn_action_sign_out_message, helper.reportCdnStatus()))
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            CdnFactory helper = this.cdnHelper;
            if (helper != null && helper.getCdn() == 1) {
                helper.disconnect();
            }

            startActivity(WizardHelper.getO111SignOutIntent(getActivity()));
            getActivity().finish();
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            // commitAllowingStateLoss lets the dialog be shown even after the host saved its
            // state, where a normal commit would throw IllegalStateException.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Holds a CdnFactory connection only while attached. It connects and disconnects under the
     * same condition (switch state 79111 equal to 1) and drives a spinner from the result codes it
     * receives through CdnResultCallback.
     */
    public static class VideoQualityPreferenceFragment extends VideoQualityFragment implements CdnResultCallback {
        private CdnFactory cdnHelper;
        private ProgressFragment progressDialog;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            cdnHelper = new CdnFactory(activity, this);
            if (cdnHelper.getSwitchState(79111) == 1) {
                cdnHelper.connect();
            }
        }

        @Override
        public void onDetach() {
            if (cdnHelper.getSwitchState(79111) == 1) {
                cdnHelper.disconnect();
            }

            super.onDetach();
        }

        @Override
        public void onResult(int code, String reason) {
            // Code 321 shows a progress spinner; 322 or 200 dismisses it if one is showing; any
            // other code is ignored.
            if (code == 321) {
                progressDialog = new ProgressFragment();
                progressDialog.show(getFragmentManager(), "VideoQualityUpdate");
            } else if (code == 322 || code == 200) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    }

    /**
     * Builds a different preference set depending on the stored CDN switch state, and keeps a
     * CdnFactory connection open while attached when getCdn() returns 1.
     */
    public static class CdnPreferenceFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, CdnResultCallback {

        private CdnFactory cdnHelper;
        private ProgressFragment progressDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            AppSettings appSettings = AppSettings.getInstance(getActivity());
            CdnFactory helper = new CdnFactory(getActivity());
            // State 1 loads pref_cdn_youtube with the privacy list, and state 0 loads
            // pref_cdn_twitch with the ingest entry. Any other value, such as -1, loads
            // pref_cdn_general.
            int state = helper.getSwitchState(79111);

            if (state == 1) {
                addPreferencesFromResource(R.xml.pref_cdn_youtube);

                TwoLineListPreference privacy = (TwoLineListPreference) findPreference("pref_youtube_privacy");
                if (privacy != null) {
                    privacy.setOnPreferenceChangeListener(this);
                    // Shows the human-readable entry that matches the privacy value currently
                    // stored in AppSettings.
                    privacy.setSummary(privacy.getDisplayEntry(appSettings.getYoutubePrivacy()));
                }
            } else if (state == 0) {
                addPreferencesFromResource(R.xml.pref_cdn_twitch);

                TwitchIngest ingest = TwitchApiClient.getIngest(getActivity());
                Preference prefIngest = findPreference("pref_twitch_ingest");
                if (prefIngest != null) {
                    prefIngest.setSummary(ingest.name);
                }
            } else {
                addPreferencesFromResource(R.xml.pref_cdn_general);
            }

            // pref_cdn_name appears in every variant. Its title is the CDN name, and its summary
            // is replaced only when getDisplayName returns non-null; otherwise the XML summary
            // stays.
            Preference pref = findPreference("pref_cdn_name");
            if (pref != null) {
                pref.setTitle(helper.getCdnName(state));
                String display = helper.getDisplayName(state);
                if (display != null) {
                    pref.setSummary(display);
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            if (preference.getKey().equals("pref_cdn_action_sign_out")) {
                // cdnHelper is already set because onAttach runs before any click can arrive, so
                // the dialog can disconnect through it.
                new SignOutDialogFragment(cdnHelper).show(getFragmentManager(), "SignOutDialog");
            } else if (preference.getKey().equals("pref_twitch_ingest")) {
                // Opens the ingest-server chooser as a headerless sub-screen. Its result comes
                // back to onActivityResult below, which rereads the selected ingest.
                Intent intent = new Intent(getActivity(), AppSettingsActivity.class);
                intent.putExtra(EXTRA_SHOW_FRAGMENT, TwitchIngestionFragment.class.getName());
                intent.putExtra(EXTRA_NO_HEADERS, true);
                intent.putExtra(EXTRA_SHOW_FRAGMENT_TITLE, R.string.title_app_cdn_config_advanced_twitch_ingest_server);
                intent.putExtra("avt_home_as_back", true);
                intent.putExtra("avt_hidden_fragment", true);

                startActivityForResult(intent, 0);

                return true;
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            cdnHelper = new CdnFactory(activity, this);
            // Connects only when getCdn() returns 1; onDetach tests the same condition so the
            // disconnect matches the earlier connect.
            if (cdnHelper.getCdn() == 1) {
                cdnHelper.connect();
            }
        }

        @Override
        public void onDetach() {
            if (cdnHelper.getCdn() == 1) {
                cdnHelper.disconnect();
            }

            super.onDetach();
        }

        @Override
        public void onResult(int code, String reason) {
            // Same spinner protocol as the video quality fragment: 321 shows it, while 322 or 200
            // dismisses it.
            if (code == 321) {
                progressDialog = new ProgressFragment();
                progressDialog.show(getFragmentManager(), "CdnPreferenceUpdate");
            } else if (code == 322 || code == 200) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().equals("pref_youtube_privacy")) {
                // Offline: a dialog is shown and false is returned, so the list keeps its old
                // value and nothing is stored.
                if (!NetworkUtils.isOnline(getActivity())) {
                    Log.e("SettingsActivity", "no network, show dialog and close");
                    NetworkDisconnectedDialog.showMessage(getFragmentManager(), getString(R.string.o111_dialog_message_network_disconnected));
                    return false;
                }

                String privacy = newValue.toString();

                try {
                    // Sends the new value to the CDN under setting id 3. A RemoteException is only
                    // logged, and the summary and AppSettings are still updated below.
                    cdnHelper.updateCdnSetting2(3, newValue.toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e("SettingsActivity", "update youtube privacy: " + e.getMessage());
                }

                preference.setSummary(((TwoLineListPreference) preference).getDisplayEntry(privacy));
                AppSettings appSettings = AppSettings.getInstance(getActivity());
                appSettings.setYoutubePrivacy(privacy);

                return true;
            }

            // Changes from any other key are rejected, leaving their stored values untouched.
            return false;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Runs after any activity result, whatever the request or result code, so the ingest
            // summary shows whatever server is now stored.
            TwitchIngest ingest = TwitchApiClient.getIngest(getActivity());
            Preference prefIngest = findPreference("pref_twitch_ingest");
            if (prefIngest != null) {
                prefIngest.setSummary(ingest.name);
            }
        }
    }

    /**
     * Maps each toggle to an O111Settings setter, sends an analytics click for most of them, and
     * removes entries whose feature flags are off.
     */
    public static class PersonalizationPreferenceFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        private AnalyticsHelper analytics;
        /**
         * Keys that get the change listener unless their feature flag removes them.
         * onPreferenceChange handles each one.
         */
        private final String [] quickSettingKeys = {
                "pref_personal_show_quick_button",
                "pref_personal_show_viewer_info",
                "pref_personal_landscape_lock",
                "pref_personal_cdn_chat_message",
                "pref_personal_in_call_privacy",
                "pref_o111_personal_enable_ending",
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_o111_personalization);
            analytics = new AnalyticsHelper(getActivity(), getString(R.string.ga_screen_settings_o111));

            O111Settings settings = O111Settings.getInstance(getActivity());
            CheckBoxPreference showTouches = (CheckBoxPreference) findPreference("pref_personal_show_touches");
            if (showTouches != null) {
                // The checkbox is aligned with the stored system value before it is shown. From
                // Android M on, the entry is then removed from the display group and gets no
                // listener.
                showTouches.setChecked(settings.isSystemShowTouches()); // sync state
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PreferenceGroup displayGroup = (PreferenceGroup) getPreferenceScreen()
                            .findPreference("pref_personal_display_group");
                    if (displayGroup != null) {
                        displayGroup.removePreference(showTouches);
                    }
                } else {
                    showTouches.setOnPreferenceChangeListener(this);
                }
            }

            PreferenceGroup notifyGroup = (PreferenceGroup) getPreferenceScreen()
                    .findPreference("pref_personal_notification_group");
            PreferenceGroup displayGroup = (PreferenceGroup) getPreferenceScreen()
                    .findPreference("pref_personal_display_group");

            boolean enableTwitchChatRoom = getResources().getBoolean(R.bool.feature_enable_twitch_chat_room);
            boolean enableLandLock       = getResources().getBoolean(R.bool.feature_enable_landscape_lock);
            boolean enableEndStream      = getResources().getBoolean(R.bool.feature_enable_o111_stream_ending);
            for (String key: quickSettingKeys) {
                Preference pref = findPreference(key);

                // drop entries of disabled features, listen to the rest
                if (pref != null) {
                    // Removal needs the parent group; if the group is not found, the entry stays
                    // and falls through to receive the listener.
                    if (key.equals("pref_personal_cdn_chat_message") && !enableTwitchChatRoom && notifyGroup != null) {
                        notifyGroup.removePreference(pref);
                    } else if (key.equals("pref_personal_landscape_lock") && !enableLandLock && displayGroup != null) {
                        displayGroup.removePreference(pref);
                    } else if (key.equals("pref_o111_personal_enable_ending") && !enableEndStream && displayGroup != null) {
                        displayGroup.removePreference(pref);
                    } else {
                        pref.setOnPreferenceChangeListener(this);
                    }
                }

            }

            updateSummaries();

            // The ending-file entry shows its stored file only when the ending feature is enabled;
            // otherwise it is removed from the display group.
            Preference pref = findPreference("pref_o111_personal_ending_file");
            if (pref != null) {
                if (enableEndStream) {
                    updateEndingFileSummary();
                } else {
                    // remove the preference entry if feature disabled
                    if (displayGroup != null) {
                        displayGroup.removePreference(pref);
                    }
                }
            }
        }

        private void updateEndingFileSummary() {
            O111Settings settings = O111Settings.getInstance(getActivity());
            Preference pref = findPreference("pref_o111_personal_ending_file");
            if (pref != null) {
                String localFile = settings.getPersonalEndingFile();
                // A null stored file shows the default-ending string instead of a path.
                pref.setSummary(localFile == null ?
                        getString(R.string.title_preference_personalization_display_personal_ending_default) :
                        localFile);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            O111Settings settings = O111Settings.getInstance(getActivity());
            // Every handled key is a checkbox, so the value is parsed as a boolean: "true" gives
            // true and anything else false.
            boolean enabled = Boolean.parseBoolean(value.toString());
            String action = getString(R.string.ga_action_settings_personal);
            String label = "";

            if (preference.getKey().equals("pref_personal_show_touches")) {
                settings.putSystemShowTouches(enabled);
                label = getString(R.string.ga_label_settings_personal_show_touches);
            } else if (preference.getKey().equals("pref_personal_show_quick_button")) {
                settings.putShowQuickButton(enabled);
                label = getString(R.string.ga_label_settings_personal_show_quick_btn);

                // Re-runs the summary update after the quick-button toggle changes.
                updateSummaries();
            } else if (preference.getKey().equals("pref_personal_landscape_lock")) {
                settings.setLandscapeLockEnabled(enabled);
                label = getString(R.string.ga_label_settings_personal_land_lock);
            } else if (preference.getKey().equals("pref_personal_show_viewer_info")) {
                settings.putShowViewerInfo(enabled);
                label = getString(R.string.ga_label_settings_personal_viewer_info);
            } else if (preference.getKey().equals("pref_personal_cdn_chat_message")) {
                settings.putShowChatMessage(enabled);
                label = getString(R.string.ga_label_settings_personal_show_chat_msg);
            } else if (preference.getKey().equals("pref_personal_in_call_privacy")) {
                settings.putProtectInCall(enabled);
                label = getString(R.string.ga_label_settings_personal_in_call_privacy);
            } else if (preference.getKey().equals("pref_o111_personal_enable_ending")) {
                // No label is set for this toggle, so the empty-label check below sends no
                // analytics event for it.
                settings.setPersonalEndingEnabled(enabled);
            }

            if (!label.isEmpty()) {
                analytics.sendSettingsClick(action, label);
            }

            // Always accepts, so the checkbox keeps the new state even for keys not matched above.
            return true;
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Consumes the click on the ending-file entry so the default handling does not also
            // run.
            if (preference.getKey().equals("pref_o111_personal_ending_file")) {
                openFilePicker();
                return true;
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        private void updateSummaries() {
            // Returns early when detached, because getActivity() would be null and O111Settings
            // needs a context.
            if (getActivity() == null) return;

            O111Settings settings = O111Settings.getInstance(getActivity());
            settings.isShowQuickButton();
            PreferenceScreen screen = getPreferenceScreen();
            if (screen != null) {
                Preference pref = screen.findPreference("pref_personal_show_viewer_info");
                if (pref != null) {
                    // Fixed summaries from resources, applied only when the entries survived the
                    // feature-flag removal in onCreate.
                    pref.setSummary(R.string.title_preference_personalization_streaming_viewer_info_summary);
                }

                pref = screen.findPreference("pref_personal_cdn_chat_message");
                if (pref != null) {
                    pref.setSummary(R.string.title_preference_personalization_streaming_chat_summary);
                }
            }
        }

        @Override
        public void onDestroy() {
            if (analytics != null) {
                analytics.dispose();
            }
            super.onDestroy();
        }

        private void openFilePicker() {
            Log.i("SettingsActivity", "show choice");

            // Accepts any MIME type from providers that can open the content as a stream; the
            // chooser lets the user pick the app.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            try {
                startActivityForResult(
                        Intent.createChooser(intent, getString(R.string.title_preference_personalization_display_personal_ending)), 31234);
            } catch (android.content.ActivityNotFoundException ex) {
                // Shown when no activity can handle the request, instead of letting the exception
                // escape.
                AvtToast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a successful result for request 31234 stores the chosen Uri and refreshes the
            // summary; other results are passed to the superclass and otherwise ignored.
            if (requestCode == 31234 && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                O111Settings.getInstance(getActivity()).setPersonalEndingFile(uri);
                updateEndingFileSummary();
            }
        }
    }

    public static class AboutPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);

            // Renames the host activity, since this fragment runs in its own single-pane instance.
            getActivity().setTitle(R.string.title_preference_about_app);

            Preference pref = findPreference("pref_about_privacy");
            if (pref != null) {
                pref.setOnPreferenceClickListener(this);
            }

            pref = findPreference("pref_about_version");
            if (pref != null) {
                // The ComponentName only supplies this app's package name; the summary is that
                // package's versionName, and a lookup failure leaves the XML summary.
                ComponentName cn = new ComponentName(getActivity(), O111SettingsActivity.class);
                PackageManager pm = getActivity().getPackageManager();
                PackageInfo pi = null;
                try {
                    pi = pm.getPackageInfo(cn.getPackageName(), 0);
                    if (pi != null) {
                        pref.setSummary(pi.versionName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Log.e("SettingsActivity", "name not found... wtf");
                }
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals("pref_about_privacy")) {
                // Opens the terms screen and returns true to mark the click as handled; other keys
                // return false.
                startActivity(AppSettingsActivity.buildTermsIntent(getActivity()));
                return true;
            }

            return false;
        }
    }

    /**
     * Non-cancelable spinner, so only a dismiss call from an onResult handler removes it.
     */
    public static class ProgressFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dialog_Alert);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Allows showing after the host has saved its state, which a plain commit would reject
            // with IllegalStateException.
            ft.commitAllowingStateLoss();
        }
    }
}
