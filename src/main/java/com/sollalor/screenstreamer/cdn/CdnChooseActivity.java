/*
 * Lets the user choose which CDN the current app mode streams to, then passes the choice on to a
 * bound streaming service and to the calling activity. onCreate reads the app mode from the
 * application. For modes 79110, 6667310 and 79111 it binds the matching service, stores the mode's
 * current CDN as initialCdn, and installs the matching preference fragment. The fragment reports
 * selections, removals and switch changes through ValueChangeListener, which the activity
 * implements by writing to its CdnFactory. On back, a CDN that differs from initialCdn is returned
 * as an OK result with the old and new indices, and the bound service is told to sign out and sign
 * in again.
 */
package com.sollalor.screenstreamer.cdn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sollalor.averstreamerapp.AIDLCameraStreamer;
import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.pref.CdnChooserPreference;
import com.sollalor.screenstreamer.pref.SettingsValueSource;
import com.sollalor.screenstreamer.pref.ValueChangeListener;
import com.sollalor.screenstreamer.ui.SplashActivity;
import com.sollalor.util.WizardHelper;

import java.util.ArrayList;

public class CdnChooseActivity extends android.support.v4.app.FragmentActivity implements ValueChangeListener {
    private static final String TAG = "CdnChooseActivity";

    /**
     * CDN stored for appMode when the screen opened. onBackPressed compares against it.
     * autoChooseCdn moves it when it replaces appMode's own selection, so that a forced
     * replacement is not treated as a user change on back.
     */
    private int initialCdn = -1; // Store the initial selected CDN
    /**
     * Overwritten in onCreate. Before that, 2417 is the value that onItemRemoved treats as "update
     * both modes".
     */
    private int appMode = 2417;

    private CdnFactory cdnStore;
    private CdnPreferenceFragment cdnFragment;
    //using different AIDL config callback
    private AIDLScreenStreamer screenStreamer;
    private AIDLCameraStreamer cameraStreamer;
    /**
     * Result of bindService. It stays false for modes that bind nothing, so onDestroy only unbinds
     * a connection that was actually made.
     */
    private boolean serviceBound;

    /**
     * The short class name of the connected component decides which proxy is filled. onBackPressed
     * reads screenStreamer only in mode 79111 and cameraStreamer only in modes 79110 and 6667310.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both proxies are cleared, so onBackPressed logs a warning instead of calling into a
            // service that has gone away.
            screenStreamer = null;
            cameraStreamer = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (name.getShortClassName().equals(".ServiceCameraStreamer")) {
                cameraStreamer = (AIDLCameraStreamer.Stub.asInterface(service));
            }

            if (name.getShortClassName().equals(".ServiceScreenStreamer")) {
                screenStreamer = (AIDLScreenStreamer.Stub.asInterface(service));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appMode must be known before both switches below and before initialCdn is read.
        appMode = ((StreamerApplication) getApplication()).getAppMode();

        switch (appMode) {
            case 79110:
            case 6667310:
                Intent serviceIntent = WizardHelper.getO110MainServiceIntent(this);
                serviceBound = bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
                break;
            case 79111:
                // setTheme has to run before setContentView so the inflated layout picks up the
                // settings theme.
                setTheme(R.style.AppTheme_O111_Settings);
                serviceIntent = new Intent(this, ServiceScreenStreamer.class);
                serviceBound = bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
                break;
            default:
                break;
        }

        setContentView(R.layout.activity_app_cdn_chooser);

        cdnStore = new CdnFactory(this);
        // Captured before the fragment exists, so later writes by the fragment or by
        // onItemSelected show up as a difference on back.
        initialCdn = cdnStore.getSwitchState(appMode);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.ic_action_navigation_arrow_back);
        }

        // The background container is shown only in mode 79110, so it is hidden for 6667310 even
        // though that mode shares the same fragment.
        View o110Background = findViewById(R.id.o110_background_container);
        if (o110Background != null)
            o110Background.setVisibility(appMode == 79110 ? View.VISIBLE : View.GONE);

        if (cdnFragment == null) {
            // Modes other than the three listed get no fragment, and the container stays empty.
            switch (appMode) {
                case 6667310:
                case 79110:
                    cdnFragment = new O110CdnFragment();
                    break;
                case 79111:
                    cdnFragment = new O111CdnFragment();
                    break;
                default:
                    break;
            }
            if (cdnFragment != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The layout must provide a view with id android.R.id.custom for the fragment to
                // be placed.
                transaction.replace(android.R.id.custom, cdnFragment);
                transaction.commit();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar home button goes through onBackPressed, so the same change check
                // and result logic runs.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Example: initialCdn 3 and the stored switch state is now 5. The result is set to old 3 /
        // new 5, the service signs out and then signs in to 5, and the activity finishes. Sign-out
        // comes before sign-in so the service leaves the old CDN first.
        int currentCdn = cdnStore.getSwitchState(appMode);
        if (currentCdn != initialCdn) {
            setResultCdn(initialCdn, currentCdn);
            //connect to streamer service to notify cdn change.
            if (appMode == 79111) {
                if (screenStreamer != null) {
                    try {
                        screenStreamer.signOutFromCdn();
                        screenStreamer.signInToCdn(currentCdn);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.w(TAG, "O111: not notify CDN change?");
                }
            }
            if (appMode == 79110 || appMode == 6667310) {
                if (cameraStreamer != null) {
                    try {
                        cameraStreamer.signOutFromCdn();
                        cameraStreamer.signInToCdn(currentCdn);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.w(TAG, "O110: not notify CDN change?");
                }
            }
            // finish() is used instead of super.onBackPressed(); the result was already set by
            // setResultCdn above.
            finish();
        } else {
            Log.v(TAG, "same CDN, don't change");
            // The unchanged path can still carry a result if autoChooseCdn set one earlier and
            // moved initialCdn.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only if bindService succeeded. Both fields are cleared
        // afterwards.
        if (serviceBound) {
            unbindService(mServiceConnection);
            serviceBound = false;
            screenStreamer = null;
            cameraStreamer = null;
        }
    }

    @Override
    public void onItemSelected(int index) {
        // Called for action 2301 from the config screen. It writes both the general CDN and the
        // per-mode switch state, so the returned CDN becomes the selected one for this mode.
        if (cdnStore != null) {
            cdnStore.setCdn(index);
            cdnStore.setSwitchState(appMode, index);
        }
    }

    /**
     * The removed CDN is signed out first. Then every mode that had it selected gets a
     * replacement. The current mode is always checked; the other mode is checked only if its
     * supported list contains the index. Example: in mode 79111, removing index 4 also updates
     * mode 79110 only when o110_support_cdn holds 4. An unknown mode logs and returns after the
     * sign-out has already happened.
     */
    @Override
    public void onItemRemoved(int index) {
        if (cdnStore != null) {
            cdnStore.signOutCdn(index);
        }
        boolean updateO111 = true;
        boolean updateO110 = true;
        switch (appMode) {
            case 79110:
            case 6667310:
                updateO111 = isCdnSupported(index, getResources().getIntArray(R.array.o111_support_cdn)); // update o111 if it supports
                break;
            case 79111:
                updateO110 = isCdnSupported(index, getResources().getIntArray(R.array.o110_support_cdn)); // update o110 if it supports
                break;
            case 2417: // so both are updated.
                break;
            default:
                Log.e(TAG, "what mode!!?! " + appMode);
                return;
        }

        // Mode 6667310 is never passed to autoChooseCdn; only 79110 and 79111 are updated.
        if (updateO110)
            autoChooseCdn(79110, index, getResources().getIntArray(R.array.o110_support_cdn));

        if (updateO111)
            autoChooseCdn(79111, index, getResources().getIntArray(R.array.o111_support_cdn));
    }

    /**
     * O110 and O111 use different array to fill up their CDN list. When we remove an existing CDN, all app mode
     * need to check if they are match the current value, if matched, we must choose a new selected CDN and
     * overwrite the old one.
     *
     * @param index         CDN index
     * @param supportedCdns an array of supported CDNs
     * @return true if supported, otherwise false
     */
    private boolean isCdnSupported(int index, int[] supportedCdns) {
        // Linear scan. An empty array returns false.
        for (int cdnIndex : supportedCdns) {
            if (cdnIndex == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when targetMode currently has the removed index selected. Example: mode 79110 has
     * 2 selected, 2 is removed, and the supported list is [1, 2, 3] with only 3 authorized. The
     * switch state becomes 3, and if 79110 is appMode the result becomes old 2 / new 3 and
     * initialCdn becomes 3.
     */
    private void autoChooseCdn(int targetMode, int index, int[] supportedCdns) {
        int selectedCdn = cdnStore.getSwitchState(targetMode);
        Log.d(TAG, String.format("appMode: %d, old = %d, new = %d", targetMode, selectedCdn, index));
        if (selectedCdn == index) {
            int newSelectedCdn = pickAvailableCdn(supportedCdns);
            Log.w(TAG, "auto choose a new CDN: " + newSelectedCdn);
            // Index 99 is not accepted as a replacement when custom RTMP URLs are turned off, so
            // the mode is left with no CDN (-1).
            if (!getResources().getBoolean(R.bool.feature_support_custom_rtmp_url) && newSelectedCdn == 99) {
                newSelectedCdn = -1;
            }
            cdnStore.setSwitchState(targetMode, newSelectedCdn);
            if (targetMode == appMode) {
                setResultCdn(index, newSelectedCdn);
                initialCdn = newSelectedCdn;
            }
        }
    }

    @Override
    public void onRangeChanged(int from, int to) {
        cdnStore.setSwitchState(appMode, to);
    }

    /**
     * Each call replaces the previous result, so the last change before finishing is what the
     * caller receives.
     */
    private void setResultCdn(int oldCdn, int newCdn) {
        Intent data = new Intent();
        data.putExtra("cdn_action", 10213);
        data.putExtra("old_cdn", oldCdn);
        data.putExtra("new_cdn", newCdn);
        setResult(RESULT_OK, data);
    }

    /**
     * The order of the resource array sets priority: the first authorized entry wins. Returns -1
     * if nothing is authorized or the array is empty.
     */
    private int pickAvailableCdn(int[] array) {
        for (int cdnIndex : array) {
            if (cdnStore.isAuthorized(cdnIndex)) {
                return cdnIndex;
            }
        }
        return -1;
    }

    /**
     * Shown for modes 79110 and 6667310. The supported CDN list comes from the base class's
     * app-mode switch, not from this subclass. super.onCreate has already built the list, so
     * refreshCdnStates can mark it.
     */
    public static class O110CdnFragment extends CdnPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            refreshCdnStates();
        }

        @Override
        protected void populateCdnPreferences() {
            super.populateCdnPreferences();
            addPreferencesFromResource(R.xml.pref_cdn_chooser);

            // Filtering with showAuthorized true removes active entries, so this group lists the
            // CDNs that are not signed in.
            final String KEY_GROUP_OUT = "cdn_out_group";
            Preference group = getPreferenceScreen().findPreference(KEY_GROUP_OUT);
            if (group != null) {
                filterCdnGroup((PreferenceGroup) group, true);
            }

            final String KEY_GROUP_IN = "cdn_in_group";
            group = getPreferenceScreen().findPreference(KEY_GROUP_IN);
            if (group != null) {
                filterCdnGroup((PreferenceGroup) group, false);
                // When no CDN is signed in, the empty group is removed and the remaining group is
                // retitled to say so.
                if (((PreferenceGroup) group).getPreferenceCount() == 0) {
                    getPreferenceScreen().removePreference(group);
                    Preference outGroup = getPreferenceScreen().findPreference(KEY_GROUP_OUT);
                    if (outGroup != null)
                        outGroup.setTitle(R.string.cdn_choose_no_sign_in);
                }
            }
        }
    }

    /**
     * Shown for mode 79111. Its code matches O110CdnFragment line for line; the supported list
     * differs only through the mode read in the base onCreate.
     */
    public static class O111CdnFragment extends CdnPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            refreshCdnStates();
        }

        @Override
        protected void populateCdnPreferences() {
            super.populateCdnPreferences();

            addPreferencesFromResource(R.xml.pref_cdn_chooser);

            final String KEY_GROUP_OUT = "cdn_out_group";
            Preference group = getPreferenceScreen().findPreference(KEY_GROUP_OUT);
            if (group != null) {
                filterCdnGroup((PreferenceGroup) group, true);
            }

            final String KEY_GROUP_IN = "cdn_in_group";
            group = getPreferenceScreen().findPreference(KEY_GROUP_IN);
            if (group != null) {
                filterCdnGroup((PreferenceGroup) group, false);
                if (((PreferenceGroup) group).getPreferenceCount() == 0) {
                    getPreferenceScreen().removePreference(group);
                    Preference outGroup = getPreferenceScreen().findPreference(KEY_GROUP_OUT);
                    if (outGroup != null)
                        outGroup.setTitle(R.string.cdn_choose_no_sign_in);
                }
            }
        }
    }

    /**
     * Base for both fragments. It holds the mode, that mode's supported CDN list, its own
     * CdnFactory and the host activity as ValueChangeListener. Clicks write the switch state
     * directly and notify the host. Results from the config screen are forwarded to the host,
     * after which the list is rebuilt.
     */
    public abstract static class CdnPreferenceFragment extends PreferenceFragment {
        private static final String TAG_CDN_FRAG = "CdnChooseFragment";
        /**
         * Read once in onCreate and never refreshed.
         */
        private int mode; // constant states, we don't refresh it.
        private int[] supportedCdns;
        private CdnFactory cdnStore;
        /**
         * Assigned in onAttach and cleared in onDetach.
         */
        private ValueChangeListener changeListener; // it is activity indeed

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // onAttach has run before onCreate, so changeListener is already set when
            // populateCdnPreferences runs.
            mode = ((StreamerApplication) getActivity().getApplication()).getAppMode();

            switch (mode) {
                case 79110:
                case 6667310:
                    supportedCdns = getResources().getIntArray(R.array.o110_support_cdn);
                    break;
                case 79111:
                    supportedCdns = getResources().getIntArray(R.array.o111_support_cdn);
                    break;
                default:
                    break;
            }

            cdnStore = new CdnFactory(getActivity());
            // Runs last because filtering reads supportedCdns through isCdnHidden.
            populateCdnPreferences();
        }

        /**
         * Clearing the screen first means rebuilding after a config result does not duplicate
         * entries.
         */
        protected void populateCdnPreferences() {
            if (getPreferenceScreen() != null) {
                getPreferenceScreen().removeAll();
            }
        }

        /**
         * Matching entries are collected first and removed afterwards, because removing by index
         * inside the loop would shift positions and skip entries. Entries that are not
         * SettingsValueSource are always kept. Hidden CDNs are always removed. showAuthorized true
         * drops active entries, and false drops inactive ones.
         */
        protected void filterCdnGroup(PreferenceGroup group, boolean showAuthorized) {
            if (group == null) {
                Log.e(TAG_CDN_FRAG, "why do you send a null group");
                return;
            }
            ArrayList<Preference> removalList = new ArrayList<>();
            int preferenceCount = group.getPreferenceCount();
            Preference preference;
            for (int i = 0; i < preferenceCount; i++) {
                preference = group.getPreference(i);
                if (preference == null || !(preference instanceof SettingsValueSource))
                    continue;

                SettingsValueSource source = (SettingsValueSource) preference;

                if (isCdnHidden(source.getMode())) {
                    removalList.add(preference);
                } else if (source.isActive() && showAuthorized) {
                    removalList.add(preference);
                } else if (!source.isActive() && !showAuthorized) {
                    removalList.add(preference);
                }
            }

            for (Preference item : removalList) {
                group.removePreference(item);
            }
        }

        /**
         * Index 99 is hidden when custom RTMP URLs are off, and index 5 is hidden when its feature
         * flag is off. Any other index is shown only if it appears in supportedCdns.
         */
        private boolean isCdnHidden(int index) {
            if (!getResources().getBoolean(R.bool.feature_support_custom_rtmp_url) && index == 99) {
                return true;
            }

            if (!getResources().getBoolean(R.bool.feature_enable_facebook) && index == 5) {
                return true;
            }

            for (int i : supportedCdns) {
                if (index == i) {
                    return false; // found! shows it
                }
            }
            return true;
        }

        protected void refreshCdnStates() {
            if (getPreferenceScreen() != null) {
                updateGroupStates(getPreferenceScreen());
            }
        }

        /**
         * Walks nested groups recursively. It refreshes each chooser's sign-in state and checks
         * only the entry whose mode equals the stored CDN. Listeners are attached only to the
         * switch or icon button that is visible.
         */
        private void updateGroupStates(PreferenceGroup groupAndroid) {
            if (groupAndroid == null) return;
            final int currentCdn = cdnStore.getSwitchState(mode);
            final int preferenceCount = groupAndroid.getPreferenceCount();
            Preference preference;
            for (int i = 0; i < preferenceCount; i++) {
                if ((preference = groupAndroid.getPreference(i)) == null) continue;

                if (preference instanceof PreferenceGroup) {
                    updateGroupStates((PreferenceGroup) preference);
                } else if (preference instanceof CdnChooserPreference) {
                    CdnChooserPreference preference1 = (CdnChooserPreference) preference;
                    preference1.refreshSignInState();
                    preference1.setChecked(preference1.getMode() == currentCdn);
                    if (preference1.isSwitchVisible())
                        preference1.setPrimaryClickListener(cdnClickListener);
                    if (preference1.isIconButtonVisible())
                        preference1.setSecondaryClickListener(cdnConfigListener);
                }
            }
        }

        /**
         * The switch state changes only for an authorized CDN that is not already selected. The
         * list is refreshed in every case, so a rejected toggle redraws with its previous checked
         * state.
         */
        private final CdnChooserPreference.OnPrimaryClickListener cdnClickListener = new CdnChooserPreference.OnPrimaryClickListener() {
            @Override
            public void onPrimaryClick(View view, int cdnIndex) {
                int currentCdn = cdnStore.getSwitchState(mode);
                if (cdnStore.isAuthorized(cdnIndex) && currentCdn != cdnIndex) {
                    cdnStore.setSwitchState(mode, cdnIndex);
                    changeListener.onRangeChanged(currentCdn, cdnIndex);
                }

                refreshCdnStates();
            }
        };

        /**
         * The icon button opens the config screen without an action extra, so that screen is
         * opened for settings only.
         */
        private final CdnChooserPreference.OnSecondaryClickListener cdnConfigListener = new CdnChooserPreference.OnSecondaryClickListener() {

            @Override
            public void onSecondaryClick(View secondary, int mode) {
                openCdnConfig(mode, true);
            }
        };

        /**
         * A row tap with a visible switch behaves like the switch. Otherwise it opens the config
         * screen with action 2301. CDN 1 is the exception: when no supported browser is installed,
         * a dialog is shown instead. CdnChooserPreference rows are always consumed by returning
         * true.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            if (preference instanceof CdnChooserPreference) {
                CdnChooserPreference preferenceItem = (CdnChooserPreference) preference;
                int cdnMode = preferenceItem.getMode();
                if (preferenceItem.isSwitchVisible()) {
                    int currentCdn = cdnStore.getSwitchState(mode);
                    if (cdnStore.isAuthorized(cdnMode) && currentCdn != cdnMode) {
                        cdnStore.setSwitchState(mode, cdnMode);
                        changeListener.onRangeChanged(currentCdn, cdnMode);
                    }
                    refreshCdnStates();
                } else {
                    if (cdnMode == 1 && !YouTubeFragment.hasSupportedBrowserInstalled(getActivity())) {
                        Log.e(TAG_CDN_FRAG, "No custom tab browser supported");
                        showCustomTabDialog();
                        return true;
                    }
                    openCdnConfig(cdnMode, false);
                }

                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * Request code 0 is not checked in onActivityResult. Any OK result that carries a
         * cdn_action is processed.
         */
        private void openCdnConfig(int index, boolean settingsOnly) {
            Intent data = new Intent(getActivity(), CdnConfigActivity.class);
            data.putExtra("cdn_index", index);
            if (!settingsOnly) {
                data.putExtra("cdn_action", 2301);
            }
            startActivityForResult(data, 0);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Action 2301 selects the returned CDN and 2302 removes it; a missing index arrives as
            // -1. The list is then rebuilt and refreshed, because authorization may have changed.
            // Non-OK results leave the list as it was.
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK && data != null) {
                int action = data.getIntExtra("cdn_action", 0);
                int cdnIndex = data.getIntExtra("cdn_index", -1);
                switch (action) {
                    case 2301:
                        changeListener.onItemSelected(cdnIndex);
                        break;
                    case 2302:
                        changeListener.onItemRemoved(cdnIndex);
                        break;
                    default:
                        Log.e(TAG_CDN_FRAG, "wtf... action = " + action);
                        break;
                }
                populateCdnPreferences();
                refreshCdnStates();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof ValueChangeListener) {
                changeListener = (ValueChangeListener) activity;
            } else {
                throw new ClassCastException("Activity must implement OnCdnChangedListener");
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDetach() {
            super.onDetach();
            changeListener = null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Only horizontal padding is added to the list; top and bottom padding are set to 0.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                ListView listView;
                if ((listView = (ListView) view.findViewById(android.R.id.list)) != null) {
                    final int padding = getResources().getDimensionPixelSize(R.dimen.cdn_preference_padding);
                    listView.setPadding(padding, 0, padding, 0);
                }
            }
            return view;
        }

        private void showCustomTabDialog() {
            // The title names CDN 1. The positive button opens a store listing for a browser
            // package. The negative button only dismisses the dialog.
            new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert)
                    .setTitle(getString(R.string.cdn_sign_in_title, cdnStore.getCdnName(1)))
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
}
