/*
 * Shows a dialog where the user enters a description and picks a privacy level before going live
 * or sharing through FacebookControlService; an integer post mode given to the constructor picks
 * the behaviour. show() builds a separate AlertDialog from the stored context. It sets the button
 * title and hint by mode, restores the cached privacy choice into the spinner and displays the
 * dialog full screen. The positive button reads the description and privacy fields and then starts
 * streaming, configures the stream or posts to the feed. In mode 1 this object goes to
 * FacebookControlService as the listener whose onStreamReady starts streaming. Back and outside
 * taps are blocked, so only the two buttons close it.
 */
package com.sollalor.screenstreamer.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.camerastreamer.O110MainActivityStreamingByService;
import com.sollalor.camerastreamer.UvcStreamActivity;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.cdn.FacebookControlService;
import com.sollalor.util.StringUtil;

/**
 * Dialog for going live on or sharing to Facebook.
 */
@SuppressLint({"InflateParams", "ValidFragment"})
public class FacebookPostDialog extends AlertDialog.Builder implements FacebookControlService.StreamReadyListener {

    private final Context context;
    private AlertDialog dialog;
    private Spinner privacySpinner;
    private EditText descriptionEdit;
    // Selects what the buttons do: 0 and 1 go live, 2 and 3 post to the feed, and 3 also returns
    // to the game from ShareActivity. Any other value gets the share labels and a positive button
    // that does nothing.
    private final int postMode;
    // Privacy value chosen in the spinner; only the spinner's selection callback writes it, and it
    // is null until that callback runs.
    private String privacy;
    private final CdnFactory cdnControl;
    // Post title used only by mode 3; mode 2 takes its title from cdnControl instead.
    private final String title;

    /**
     * All constructor does not preload any cache for fill the contents of the dialog.
     *
     * @param c the context of the parent activity.
     * @param cc the cdn ctrol object
     * @param m the post mode. we need to post different thing for different mode.
     * @param s the title used when sharing in mode 3.
     */
    public FacebookPostDialog(Context c, CdnFactory cc, int m, String s) {
        // show() builds its own AlertDialog.Builder from context, so only the fields stored here
        // reach the shown dialog.
        super(c);
        context = c;
        cdnControl = cc;
        postMode = m;
        title = s;
    }

    /**
     * Initialize the content of this dialog and show it.
     *
     * @return the instance of this dialog.
     */
    @Override
    public AlertDialog show() {
	    
	    // Prepare the dialog with preload settings, and listeners
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Alert);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_facebook_post_layout, null);

        // Modes 0 and 1 label the button as going live; every other value, unknown ones included,
        // gets the share label.
        String positiveButtonTitle = "";
        switch (postMode) {
            case 0: // go live
                positiveButtonTitle = context.getString(R.string.facebook_go_live);
                break;
            case 1: // go live
                positiveButtonTitle = context.getString(R.string.facebook_go_live);
                break;
            case 2:
                positiveButtonTitle = context.getString(R.string.facebook_share);
                break;
            case 3:
                positiveButtonTitle = context.getString(R.string.facebook_share);
                break;
            default:
                positiveButtonTitle = context.getString(R.string.facebook_share);
                break;
        }

        alertDialogBuilder.setView(dialogView)
                .setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Read when the button is pressed; an empty box yields an empty
                            // string, which the branches below test with isEmpty.
                            String description = descriptionEdit.getText().toString();
                            switch (postMode) {
                                case 0: // go live
                                    // Mode 0 starts streaming in whichever of the two known host
                                    // activities opened the dialog. With any other context nothing
                                    // starts, but the title is still cached.
                                    if (context instanceof O110MainActivityStreamingByService) {
                                        O110MainActivityStreamingByService activity = (O110MainActivityStreamingByService) context;
                                        activity.handleStreamButton();
                                    }
                                    if (context instanceof UvcStreamActivity) {
                                        UvcStreamActivity activity = (UvcStreamActivity) context;
                                        activity.startStreaming();
                                    }

                                    // The description reaches the stream settings only when
                                    // non-empty, while the cached title below receives the text
                                    // even when it is empty.
                                    if (!description.isEmpty()) {
                                        cdnControl.updateCdnSetting2(
                                                1, descriptionEdit.getText().toString());
                                    }

                                    O110Settings.getInstance(context).putCachedCdnTitle(5, descriptionEdit.getText().toString());
                                    break;
                                case 1: // go live
                                    int switchState = cdnControl.getSwitchState(79111);
                                    // An empty description falls back to the CDN name for the
                                    // current switch state, so the cached caption is the user's
                                    // text or that name.
                                    String caption = description.isEmpty() ? cdnControl.getCdnName(switchState) : description;
                                    O111Settings.getInstance(context).putCachedCdnTitle(5, caption);
                                    // Registers this dialog as the StreamReadyListener along with
                                    // the privacy and description. Streaming itself starts later
                                    // in onStreamReady, not here.
                                    FacebookControlService.configure(FacebookPostDialog.this, privacy, descriptionEdit.getText().toString());
                                    cdnControl.updateCdnSetting2(502, null);
                                    break;
                                case 2:
                                    FacebookControlService.postToFeed(description, privacy, cdnControl.getCdnTitle());
                                    break;
                                case 3:
                                    FacebookControlService.postToFeed(description, privacy, title);
                                    // After posting, mode 3 returns to the game only when opened
                                    // from ShareActivity.
                                    if(context instanceof ShareActivity){
                                        ShareActivity activity = (ShareActivity)context;
                                        activity.returnToGame();
                                    }
                                    break;
                            }

                        } catch (RemoteException e) {
                            // A failed remote call is only logged; the AlertDialog button still
                            // closes the dialog after the click.
                            Log.e("FacebookPostDialog", String.valueOf(e.getMessage()), e);
                        }
                    }
                })
                .setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel does nothing extra for modes 0, 1 and 2. Mode 3 returns to the
                        // game as the positive path does, so the user leaves the share screen
                        // either way.
                        switch (postMode) { // for do not post & return to game
                        	
                            case 0: // go live
                                break;
                            case 1: // go live
                                break;
                            case 3:
                            	if(context instanceof ShareActivity){
    	                            ShareActivity activity = (ShareActivity)context;
    	                            activity.returnToGame();
                            	}
                                break;
                        }
                        dialog.dismiss();
                    }
                });

        privacySpinner = (Spinner) dialogView.findViewById(R.id.spinner_facebook_privacy);
        ArrayAdapter<String> privacyAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item,
                StringUtil.getSpinnerItems(context, R.array.facebook_privacy_array));
        privacyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        privacySpinner.setAdapter(privacyAdapter);
        // The spinner starts at the privacy value cached in O111Settings, mapped to a position in
        // facebook_privacy_array.
        String cachedPrivacy = O111Settings.getInstance(context).getCdnPrivacy(5);
        privacySpinner.setSelection(
                StringUtil.getSpinnerPosition(context, R.array.facebook_privacy_array, cachedPrivacy));
        privacySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the shown label back to its stored value from the same array; that value is
                // what the positive button sends.
                privacy = StringUtil.getSpinnerValue(context, R.array.facebook_privacy_array,
                        privacySpinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        descriptionEdit = (EditText) dialogView.findViewById(R.id.editText_facebook_describe);
        String describeHint;
        switch (postMode) {
            case 0: // go live
                describeHint = context.getString(R.string.facebook_describe_live_hint);
                break;
            case 1: // go live
                describeHint = context.getString(R.string.facebook_describe_live_hint);
                break;
            case 2:
                describeHint = context.getString(R.string.facebook_describe_share_hint);
                break;
            case 3:
                describeHint = context.getString(R.string.facebook_describe_share_hint);
                break;
            default:
                describeHint = context.getString(R.string.facebook_describe_share_hint);
                break;
        }

        descriptionEdit.setHint(describeHint);
        // The dialog must exist before its window can be configured, and the window is set up
        // before show() so the settings apply when it first appears.
        dialog = alertDialogBuilder.create();

        // Full screen; modes 1 and 3 are shown as an overlay window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(postMode == 1 || postMode == 3){
                // Android O and later need TYPE_APPLICATION_OVERLAY for overlay windows; older
                // releases use TYPE_SYSTEM_ALERT.
                if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.O) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }else{
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
        }
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for the back key consumes it so it cannot dismiss the dialog;
                // other keys pass through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // Disable the OK button for 1.5 seconds to prevent double clicks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // The Handler binds to the calling thread's looper, so show() must run on a thread that
        // has one, normally the UI thread. getButton only returns buttons after dialog.show(),
        // which is why this step comes last.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }, 1500);

        return dialog;
    }

    @Override
    public void onStreamReady() {
        // Reached through the StreamReadyListener handed over in mode 1; streaming starts only
        // when the context is the ServiceScreenStreamer.
        if (context instanceof ServiceScreenStreamer) {
            ((ServiceScreenStreamer) context).startStreaming(false);
        }
    }
}
