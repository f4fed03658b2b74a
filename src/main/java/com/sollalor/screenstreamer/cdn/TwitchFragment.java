/*
 * Connects the Twitch authorization and revocation loaders from TwitchAuthFragment to a two-button
 * screen and reports outcomes to the host activity as CdnResultCallback codes with the value "0".
 * After a token arrives, a worker thread fetches the user, the channel and the ingest list. It
 * stores the display name under index 0 and remembers the login name, sets a channel title when
 * there is none, and saves the ingest that matches the default server, then reports 302.
 * Revocation clears the names, cached titles and saved ingest JSON and reports 304.
 * onActivityCreated passes the remembered login name to setHackScript2 when the feature flag
 * allows.
 */
package com.sollalor.screenstreamer.cdn;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.libs.TwitchLibs.TwitchApiClient;
import com.sollalor.libs.TwitchLibs.TwitchAuthFragment;
import com.sollalor.libs.TwitchLibs.TwitchClientConfig;
import com.sollalor.libs.TwitchLibs.json.TwitchChannel;
import com.sollalor.libs.TwitchLibs.json.TwitchIngest;
import com.sollalor.libs.TwitchLibs.json.TwitchIngests;
import com.sollalor.libs.TwitchLibs.json.TwitchToken;
import com.sollalor.libs.TwitchLibs.json.TwitchUser;
import com.sollalor.screenstreamer.R;

public class TwitchFragment extends TwitchAuthFragment implements View.OnClickListener, LoginActions {

    private View signInButton;
    private View signOutButton;

    private CdnResultCallback listener;

    @Override
    public TwitchClientConfig getClientConfig() {
        return createTwitchConfig();
    }

    /**
     * Static, so the worker thread in onTokenReceived can build a client config from it. Each call
     * returns a new config.
     */
    public static TwitchClientConfig createTwitchConfig() {
        return new TwitchClientConfig(
                "MWZtN2JhcWVrcWY2bHF5MGw1a2JxaXZoc3lsbHFieA",
                "ZWs0vbj2lIKkOus3r5RvuMMtnmEiWUkrHSWksQKycT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frgament_simple_signin, container, false);
        signInButton = view.findViewById(android.R.id.button1);
        signInButton.setOnClickListener(this);
        signOutButton = view.findViewById(android.R.id.button2);
        signOutButton.setOnClickListener(this);

        // The starting button state depends only on whether a token is stored, not on whether it
        // has expired.
        if (TwitchApiClient.getStoredToken(getActivity()) != null) {
            updateButtons(true);
        } else {
            updateButtons(false);
        }

        return view;
    }

    @Override
    public void onAuthFailed() {
        // Disables sign-out, then reports 401 on the calling thread.
        updateButtons(false);
        if (listener != null) {
            listener.onResult(401, String.valueOf(0));
        }
    }

    @Override
    public void onTokenReceived(TwitchToken token) {

        updateButtons(true);

        // The captured activity is used for every call on the worker thread, including the final
        // post back to the UI thread.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                TwitchApiClient apiClient = new TwitchApiClient(activity, createTwitchConfig());
                CdnFactory cdnFactory = new CdnFactory(activity);

                TwitchUser twitchUser = apiClient.fetchUser();
                if (twitchUser != null) {
                    // display_name is preferred and the login name is used only when it is null.
                    // The login name is what gets remembered for the prefill.
                    cdnFactory.setDisplayName(0, twitchUser.display_name != null ? twitchUser.display_name : twitchUser.name);
                    saveLastAccount(twitchUser.name);
                }

                TwitchChannel channel = apiClient.fetchChannel();
                // A title is set only when the channel has none. It uses the default broadcast
                // name format with the Twitch display name stored above and an empty second
                // argument, then trims the result.
                if (channel != null && channel.status == null) {
                    // channel.game is passed back unchanged, so only the title is changed.
                    apiClient.updateChannel(activity.getString(R.string.title_youtube_default_broadcast_name, cdnFactory.getDisplayName(0), "").trim(), channel.game, -1);
                }

                TwitchIngests twitchIngests = apiClient.fetchIngests();
                if (twitchIngests != null && twitchIngests.ingests != null) {
                    String defaultServer = activity.getString(R.string.twitch_default_ingestion_server);
                    // Only the first ingest whose URL template contains the default server string
                    // is renamed with the auto label format, marked default and saved. If none
                    // matches, nothing is saved.
                    for (TwitchIngest ingest : twitchIngests.ingests) {
                        if (ingest.url_template.contains(defaultServer)) {
                            ingest.name = activity.getString(R.string.title_app_cdn_config_advanced_twitch_ingest_auto, ingest.name);
                            ingest._default = true;
                            TwitchApiClient.saveIngest(activity, ingest);
                            break;
                        }
                    }
                }

                // 302 is reported after all three fetches, whether or not any of them returned
                // data.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResult(302, String.valueOf(0));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Loader progress events are ignored, and the screen shows no progress state.
     */
    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onLoadFailed() {
    }

    @Override
    public void onRevoked() {
        // Reported on the calling thread, before the stored data is cleared.
        if (listener != null) {
            listener.onResult(304, String.valueOf(0));
        }

        if (getActivity() != null) {
            CdnFactory cdnFactory = new CdnFactory(getActivity());
            cdnFactory.setDisplayName(0, null);
            cdnFactory.setUserName(0, null);

            O110Settings.getInstance(getActivity()).putCachedCdnTitle(0, null);
            O111Settings.getInstance(getActivity()).putCachedCdnTitle(0, null);

            // An empty JSON string replaces the ingest saved in onTokenReceived.
            TwitchApiClient.saveIngestJson(getActivity(), "");
        }

        updateButtons(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button1:
                startAuthorizeLoader();
                break;
            case android.R.id.button2:
                startRevokeLoader();
                break;
        }
    }

    private void updateButtons(boolean signedIn) {
        // Called without a UI-thread post or null checks, so both buttons must already have been
        // found in onCreateView.
        signInButton.setEnabled(!signedIn);
        signOutButton.setEnabled(signedIn);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CdnResultCallback) {
            this.listener = (CdnResultCallback) activity;
        } else {
            throw new RuntimeException("You MUST implement CdnStateChangeListener for Fragment");
        }
    }

    @Override
    public void onDetach() {
        // After this, the worker thread in onTokenReceived finds the listener null and skips the
        // 302.
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void startLogin() {
        startAuthorizeLoader();
    }

    @Override
    public void logout() {
        startRevokeLoader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String lastedAccount = loadLastAccount();
        if (lastedAccount != null) {
            // escape for the single-quoted JavaScript string literal
            String escapedAccount = lastedAccount.replace("\\", "\\\\").replace("'", "\\'");
            // Same escaping as the LiveHouseIn screen: backslashes are doubled before quotes get
            // their backslash.
            setHackScript2("javascript:document.getElementsByName('login')[0].value='" + escapedAccount + "';");
        } else {
            // Null is passed when no account is remembered or the feature flag is off.
            setHackScript2(null);
        }
    }

    private void saveLastAccount(String account) {
        if (getActivity() == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A null or empty name removes the stored key instead of saving an empty value.
        if (account != null && !account.isEmpty()) {
            prefs.edit().putString("twitch_last_account", account).apply();
        } else {
            prefs.edit().remove("twitch_last_account").apply();
        }
    }

    private String loadLastAccount() {
        // Returns null when the feature_hack_cdn_oauth2_webpage resource is false, so nothing is
        // prefilled even if an account is stored.
        if (getActivity() == null || !getResources().getBoolean(R.bool.feature_hack_cdn_oauth2_webpage)) {
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getString("twitch_last_account", null);
    }
}
