/*
 * Shows a dialog for entering a custom RTMP destination, made of a label, a base URL and a stream
 * key, and saves it as a CustomRtmpStore token for CDN index 99. The host activity must implement
 * CdnResultCallback. onActivityCreated loads the app mode, a CdnFactory and the selected token,
 * and startLogin and the click handlers need all three. Connect adds or updates the token and
 * records its url as the user and display name for index 99, while Forget removes it. Results go
 * to the host on the UI thread. urlWatcher keeps Connect enabled only while the joined URL passes
 * isValidRtmpUrl.
 */
package com.sollalor.screenstreamer.cdn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.sollalor.callback.CdnResultCallback;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;

public class CustomRtmpFragment extends Fragment implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, LoginActions {

    private CdnResultCallback listener;

    private AlertDialog dialog;
    /**
     * App mode from StreamerApplication; here it only picks the dialog theme and title background.
     */
    private int cdnId;
    private CdnFactory cdnFactory;

    private EditText labelField,baseUrlField,rtmpKeyField;
    private CustomRtmpStore store;
    /**
     * Token selected in the store when the activity was created; null until one is saved, and
     * replaced after an add or a logout.
     */
    private CustomRtmpStore.Token token;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast when the host cannot receive results.
        if(activity instanceof CdnResultCallback){
            listener = (CdnResultCallback)activity;
        }else{
            throw new RuntimeException("You MUST implement CdnStateChangeListener for Fragment");
        }
    }

    @Override
    public void onActivityCreated(Bundle arg){
        super.onActivityCreated(arg);

        cdnId = ((StreamerApplication) getActivity().getApplication()).getAppMode();
        cdnFactory = new CdnFactory(getActivity());
        store = CustomRtmpStore.create(getActivity());
        token = store.getSelectedToken();
    }

    @Override
    public void onDetach(){
        listener = null;
        super.onDetach();
    }

    @Override
    public void startLogin() {
        if(getActivity() == null) {
            Log.e("CustomRtmpFragment", "no activity?");
            return;
        }

        int titleResId = 0;
        int theme = R.style.AppTheme_Dialog_Alert;

        // Modes 79110 and 6667310 share one title background and 79111 gets another. Any other
        // mode uses the inverse theme and no title background, since titleResId stays 0.
        switch(cdnId) {
            case 79110:
            case 6667310:{
                titleResId = R.drawable.func1_bg_titlebar;
            } break;
            case 79111:{
                titleResId = R.drawable.func2_bg_titlebar;
            } break;
            default:{
                theme = R.style.AppTheme_Dialog_Alert_Inverse;
            } break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),theme)
                .setPositiveButton(R.string.cdn_sign_in_action_connect,this)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.cdn_sign_in_action_forget, this)
                .setOnDismissListener(this)
                .setCancelable(true);

        // The layout-id overload of setView exists only from API 21, so older versions inflate the
        // view first.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setView(R.layout.dialog_custom_cdn_rtmp);
        } else {
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_cdn_rtmp,null));
        }

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        if(dialog.getWindow()!=null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // The custom layout's views and the dialog buttons are looked up only after show(), once
        // the dialog content has been created.
        dialog.show();

        labelField = (EditText)dialog.findViewById(android.R.id.hint);
        if(labelField!=null) {
            labelField.addTextChangedListener(emptyWatcher);
            labelField.setText((token!=null) ? token.label : "default");
        }

        baseUrlField = (EditText)dialog.findViewById(android.R.id.text1);
        if(baseUrlField!=null){
            baseUrlField.addTextChangedListener(urlWatcher);
            baseUrlField.setText((token!=null) ? token.baseUrl : "rtmp://");
            baseUrlField.setSelection(baseUrlField.getText().length());
        }

        rtmpKeyField = (EditText)dialog.findViewById(android.R.id.text2);
        if(rtmpKeyField!=null){
            rtmpKeyField.addTextChangedListener(urlWatcher);
            rtmpKeyField.setText((token!=null) ? token.rtmpKey : "");
            rtmpKeyField.setSelection(rtmpKeyField.getText().length());
        }

        CheckBox showPassword = (CheckBox)dialog.findViewById(android.R.id.checkbox);
        if(showPassword!=null) {
            showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(rtmpKeyField!=null) {
                        int t = InputType.TYPE_CLASS_TEXT;
                        if(isChecked){
                            t |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                        }else{
                            t |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                        }
                        rtmpKeyField.setInputType(t);
                        rtmpKeyField.setSelection(rtmpKeyField.getText().length());
                        if(baseUrlField!=null){
                            // Copies the URL field's typeface after the input type change, so the
                            // key field keeps the same font in both modes.
                            rtmpKeyField.setTypeface(baseUrlField.getTypeface());
                        }
                    }
                }
            });
        }

        Button forget = dialog.getButton(Dialog.BUTTON_NEUTRAL);
        if(forget!=null){
            // Forget is enabled only for a token already saved in the store.
            forget.setEnabled((token!=null && token.key!=null));
        }
        View heading = dialog.findViewById(android.R.id.title);
        if(heading!=null && titleResId!=0){
            heading.setBackgroundResource(titleResId);
        }
    }

    @Override
    public void logout() {
        // Store cleanup happens only for a loaded token, but the names for index 99 are cleared
        // and 304 is sent either way.
        if(token != null) {
            store.removeToken(token.key);
            store.selectToken(null);
        }

        cdnFactory.setUserName(99,null);
        cdnFactory.setDisplayName(99,null);
        token = null;
        final String label = String.valueOf(99);
        notifyListener(304,label);
    }


    private void notifyListener(final int msg, final String data) {
        // Results are dropped once the fragment is detached; otherwise they are posted to the UI
        // thread, so callers may run on any thread.
        if(listener!=null && getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(msg, data);
                }
            });
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button has no listener, so only Connect and Forget arrive here. A fresh
        // token is created so the positive branch always has one to fill.
        if(token==null){
            token = new CustomRtmpStore.Token();
        }
        if(which == DialogInterface.BUTTON_NEUTRAL){
            logout();
        }else if(which == DialogInterface.BUTTON_POSITIVE){

            token.label = (labelField!=null) ? labelField.getText().toString() : "default";
            final String rtmpKey = (rtmpKeyField!=null) ? rtmpKeyField.getText().toString():"";
            final String baseUrl = (baseUrlField!=null) ? baseUrlField.getText().toString():"";
            // A token without a key was never saved. It is added, selected and reloaded from the
            // store, so later fields come from the stored copy, and 302 is sent. The URL splitting
            // below applies only to updates.
            if(token.key == null){
                token.key = store.addToken(token.label,baseUrl,rtmpKey);
                store.selectToken(token.key);
                token = store.getSelectedToken();
                notifyListener(302,String.valueOf(99));
            }else{

                if(rtmpKey.isEmpty()){
                    // the stream key is the last path segment of the full URL
                    int index = baseUrl.lastIndexOf("/");
                    token.rtmpKey = baseUrl.substring(index+1);
                    token.baseUrl = baseUrl.substring(0,index);
                }else{
                    token.rtmpKey = rtmpKey;
                    token.baseUrl = (baseUrl.lastIndexOf("/") == baseUrl.length()-1)
                            ? baseUrl.substring(0,baseUrl.length()-1) : baseUrl;
                }
                store.updateToken(token);
            }
            // Both names for index 99 take the token's url field.
            cdnFactory.setUserName(99,token.url);
            cdnFactory.setDisplayName(99,token.url);

            store.listTokens();
        }
    }
    private final TextWatcher emptyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private final TextWatcher urlWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String url = (baseUrlField!=null) ? baseUrlField.getText().toString() : "";
            if(rtmpKeyField!=null) {
                String rtmpKey = rtmpKeyField.getText().toString();
                if(!rtmpKey.isEmpty()){
                    if(url.isEmpty()){
                        url = rtmpKey;
                    }else {
                        if (url.lastIndexOf("/") == url.length() - 1) {
                            url = url.concat(rtmpKey);
                        } else {
                            url = url.concat("/").concat(rtmpKey);
                        }
                    }

                }
            }
            boolean ok = isValidRtmpUrl(url);
            // dialog stays null until startLogin creates it, and the button may be missing before
            // show().
            View addAction = (dialog!=null) ? dialog.getButton(AlertDialog.BUTTON_POSITIVE) : null;
            if(addAction!=null){
                addAction.setEnabled(ok);
            }
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Sent with null data on every dismissal, including when Connect or Forget closes the
        // dialog.
        notifyListener(33554432,null);
    }

    public static boolean isValidRtmpUrl(String url){

        final int urlLength = url.length();
        boolean result;
        if((url.startsWith("rtmp://") || url.startsWith("Rtmp://")) && urlLength > 7){
            String target = url.substring("rtmp://".length());
            // The rest needs at least two slashes with something after the last one:
            // "host/app/abc" passes, while "host/abc" and "host/app/" fail.
            result = (target.indexOf("/") != target.lastIndexOf("/"));
            result = result && (target.lastIndexOf("/") +1 < target.length());
        }else{
            result = false;
        }
        return result;
    }
}
