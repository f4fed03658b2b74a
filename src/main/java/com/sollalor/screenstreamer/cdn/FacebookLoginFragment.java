/*
 * Runs a two-stage Facebook sign-in and a sign-out, and reports the outcomes to the host activity
 * through CdnResultCallback. startLogin sets up the embedded LoginButton and clicks it on the UI
 * thread. The Facebook activity result comes back through onActivityResult into the shared
 * callbackManager, which dispatches it to the callback registered for the current stage. A
 * successful read stage fetches the user's name with a Graph request, stores it in CdnFactory
 * under index 5, and then starts the publish stage through LoginManager. logout deletes the
 * granted permissions and clears the current token, while awaitLoginResult is a separate flow that
 * reports plain strings.
 */
package com.sollalor.screenstreamer.cdn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollalor.callback.CdnResultCallback;
import com.sollalor.screenstreamer.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginFragment extends Fragment implements CdnResultCallback, LoginActions {

    /**
     * Caches the host as the listener. Attaching to an activity that does not implement
     * CdnResultCallback fails at once with a RuntimeException, so the cast is never attempted on
     * another type.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CdnResultCallback) {
            this.listener = (CdnResultCallback) activity;
        } else {
            throw new RuntimeException("You MUST implement CdnStateChangeListener for Fragment");
        }
    }

    /**
     * awaitLoginResult calls this with the literal string "Success" or "Fail".
     */
    public interface ResultCallback {
        void onResult(String result);
    }

    private LoginButton loginButton;
    private LoginManager loginManager;

    /**
     * readPermissions is asked for in the first (read) stage and publishPermissions in the second (publish)
     * stage. Each stage checks that its own permission was granted.
     */
    private String[] readPermissions = {"public_profile"};
    /**
     * Each name is also searched for as a substring of AccessToken.toString() to confirm the
     * grant, so it must match the way the token prints its permissions.
     */
    private String[] publishPermissions = {"publish_video"};

    private String userName;    // for CdnFactory
    /**
     * Holds at most one failure dialog. showLoginFailed dismisses the old one before replacing it,
     * and the success paths dismiss it.
     */
    private AlertDialog errorDialog;

    /**
     * Shared by both stages: the LoginButton callback and the LoginManager callback are registered
     * on it, and onActivityResult forwards every result into it.
     */
    private CallbackManager callbackManager;

    private CdnResultCallback listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_facebook_login, container, false);

        loginManager = LoginManager.getInstance();
        // A new instance is made each time the view is created, so callbacks registered on an
        // earlier instance stop receiving results.
        callbackManager = CallbackManager.Factory.create();

        // loginButton stays null until this runs, so startLogin must not be called before the view
        // exists.
        loginButton = (LoginButton) contentView.findViewById(R.id.fb_login_button);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Required by CdnResultCallback but ignores every result. Outcomes leave this fragment through
     * listener and do not come into it.
     */
    @Override
    public void onResult(int resultCode, String resultObject) {

    }

    /**
     * Start Login process by clicking custom button.
     */
    @Override
    public void startLogin() {
        // When the fragment is detached, nothing happens and nothing is reported.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Setup is repeated on every call, just before the simulated click, so the
                    // button always carries this fragment and the read permissions when the
                    // Facebook login opens.
                    configureLoginButton();
                    loginButton.performClick();
                }
            });
        }
    }

    @Override
    public void logout() {
        // Signing out is done only by revoking permissions. The listener hears 304 only after the
        // server request completes.
        revokePermissions();
    }

    /**
     * Configure Facebook Login component, in which Facebook handles all further communication with Facebook.
     */
    private void configureLoginButton() {

        // Set the LoginButton's read permissions with public_profile.
        loginButton.setReadPermissions(readPermissions);

        // Register a Fragment to watch for login activity.
        // Set the LoginButton's Fragment.
        loginButton.setFragment(this);

        // The same audience is set on LoginManager before the publish stage, so both stages ask
        // for the same default audience.
        loginButton.setDefaultAudience(DefaultAudience.EVERYONE);

        // Register a callback to react to the login result.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            @Override
            public void onCancel() {
                // Cancelling the read stage shows the failure dialog. The listener is told only
                // when the user presses OK there, and then it gets 401.
                showLoginFailed();
            }

            @Override
            public void onError(FacebookException error) {
                // Errors skip the dialog and report 401 with the value "5" straight to the
                // listener.
                notifyListener(401, String.valueOf(5));
            }

            private void handleLoginResult(LoginResult loginResult) {
                // The token becomes current before the permission check, so it stays current even
                // when the check fails.
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());

                // For example, if the user declined public_profile, the printed token lacks that
                // name, so the failure dialog is shown and no Graph request is made.
                String result = loginResult.getAccessToken().toString();

                // Verify granted permissions before sign in.
                if (!result.contains("public_profile")) {
                    showLoginFailed();
                } else {
                    dismissErrorDialog();

                    // Acquire user display name when Login Success
                    GraphRequest gr = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            try {
                                if (object != null) {
                                    // getString throws JSONException when the response has no
                                    // "name" field. The catch below then reports 401.
                                    userName = object.getString("name");
                                    CdnFactory cdnFactory = new CdnFactory(getActivity());
                                    cdnFactory.setDisplayName(5, userName);
                                    cdnFactory.setUserName(5, userName);

                                    // Login into next stage automatically
                                    if(getActivity() != null){
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestPublishPermissions();
                                            }
                                        });
                                    }

                                } else {
                                    notifyListener(401, String.valueOf(5));
                                }
                            } catch (JSONException e) {
                                Log.e("FacebookFragment", e.getMessage());
                                notifyListener(401, String.valueOf(5));
                            }
                        }
                    });
                    // Limits the response to the single name field that the callback reads.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "name");
                    gr.setParameters(parameters);
                    gr.executeAsync();
                }
            }
        });
    }

    /**
     * Second stage: asks for publish_video and routes the result through the same callbackManager.
     */
    private void requestPublishPermissions() {
        loginManager.setDefaultAudience(DefaultAudience.EVERYONE);
        // The login starts before the callback is registered. This works because the result
        // arrives later through onActivityResult, by which time the callback is in place.
        loginManager.logInWithPublishPermissions(this, Arrays.asList(publishPermissions));
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            @Override
            public void onCancel() {
                // Cancelling the publish stage reports 302 and still shows the failure dialog,
                // whose OK button then also reports 401.
                notifyListener(302, String.valueOf(5));
                showLoginFailed();
            }

            @Override
            public void onError(FacebookException error) {
                notifyListener(401, String.valueOf(5));
            }

            private void handleLoginResult(LoginResult loginResult) {
                // 302 is reported before the permission check. If publish_video was declined, the
                // listener gets 302, then the dialog appears, and pressing OK adds 401.
                notifyListener(302, String.valueOf(5));

                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());

                String result = loginResult.getAccessToken().toString();

                if (!result.contains("publish_video")) {        // Verify granted permissions before sign in.
                    showLoginFailed();
                }
            }
        });
    }

    /**
     * Alternative entry point that reports only "Success" or "Fail" to the given callback and
     * never calls notifyListener. A daemon timer checks isAdded() every 500 ms, first after 500
     * ms. It keeps polling until that is true and the button exists, then cancels itself and
     * configures the button once on the UI thread.
     */
    public void awaitLoginResult(final ResultCallback callback) {

        final Timer timer = new Timer(true);

        // Poll until the fragment is added and its view created, then configure the login button once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                // loginButton is non-null only after onCreateView, so this condition waits until
                // the view exists as well as the attachment.
                if (FacebookLoginFragment.this.isAdded() && loginButton != null && activity != null) {
                    // The timer is cancelled inside the task before the setup is posted, so later
                    // ticks cannot configure the button a second time.
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                    // Set the LoginButton's read permissions with public_profile.
                    loginButton.setReadPermissions(readPermissions);

                    // Register a Fragment to watch for login activity.
                    // Set the LoginButton's Fragment.
                    loginButton.setFragment(FacebookLoginFragment.this);

                    loginButton.setDefaultAudience(DefaultAudience.EVERYONE);

                    // This callback reports only through the given ResultCallback. It never
                    // fetches the name or starts the publish stage.
                    loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            handleLoginResult(loginResult);
                        }

                        @Override
                        public void onCancel() {
                            dismissErrorDialog();
                            callback.onResult("Fail");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            dismissErrorDialog();
                            callback.onResult("Fail");
                        }

                        private void handleLoginResult(LoginResult loginResult) {

                            // A null result is reported as Fail before the token is read.
                            if (loginResult == null) {
                                dismissErrorDialog();
                                callback.onResult("Fail");
                                return;
                            }

                            // The token becomes current even when Fail is reported for a missing
                            // public_profile grant.
                            AccessToken.setCurrentAccessToken(loginResult.getAccessToken());

                            String result = loginResult.getAccessToken().toString();

                            // Verify granted permissions before sign in.
                            if (!result.contains("public_profile")) {
                                callback.onResult("Fail");
                            } else {
                                dismissErrorDialog();
                                callback.onResult("Success");
                            }
                        }
                    });
                        }
                    });
                }
            }
        }, 500, 500);
    }

    /**
     * Revokes all granted permissions and will de-authorize app.
     */
    private void revokePermissions() {
        // Uses whichever token is current at call time. The path pins Graph API v2.7.
        GraphRequest delPermRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/v2.7/me/permissions", null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                // graphResponse is not checked, so the token is cleared and 304 is reported
                // whether or not the deletion succeeded.
                AccessToken.setCurrentAccessToken(null);
                notifyListener(304, String.valueOf(5));
            }
        });
        delPermRequest.executeAsync();
    }

    /**
     * Facebook Login component will automatically perform communication with Facebook Server.
     * When login completed, Facebook Login component calls the onActivityResult method and return back to the app.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The forward below is the only path by which the Facebook login outcome reaches the
        // callbacks registered on callbackManager.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);            // then the code will enter the callback registered in registerCallback().
    }

    /**
     * Delivers on the UI thread. The result is dropped without notice when there is no listener or
     * the fragment is detached.
     */
    private void notifyListener(final int code, final String value) {
        if (listener != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(code, value);
                }
            });
        }
    }

    /**
     * Needs an attached activity to build the dialog. The dialog cannot be cancelled, so its 401
     * reaches the listener only after the user presses OK.
     */
    private void showLoginFailed() {

        dismissErrorDialog();

        errorDialog = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.facebook_sign_in_failed))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyListener(401, String.valueOf(5));
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void dismissErrorDialog() {
        // Does nothing when there is no dialog or it is already hidden.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }
}
