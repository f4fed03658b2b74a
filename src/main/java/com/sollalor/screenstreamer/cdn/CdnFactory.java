/*
 * Maps integer CDN indices to control service intents, display strings and title length limits,
 * and stores per-CDN names, the signed-in set and switch choices in the default shared
 * preferences. A switch key such as 79111 is looked up under "cdn_switch_<key>" to get a CDN
 * index. buildIntent turns that index into a service intent, which is handed to the inherited
 * bindService. Signed-in indices are kept as strings in the "cdn_set" string set: setCdn adds to
 * it, signOutCdn removes from it and checkAuthorized reads it. migrateSignInData rewrites this
 * stored state after an app version change. Index -1 means no CDN throughout.
 */
package com.sollalor.screenstreamer.cdn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.callback.CdnClient;
import com.sollalor.callback.CdnResultCallback;
import com.sollalor.callback.ConnectCallback;
import com.sollalor.libs.YouTubeLibs.YouTubeAPI;
import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Resolves the control service of each CDN and keeps the per-CDN sign in state
 * in the default shared preferences.
 */
public class CdnFactory extends CdnClient {

    public CdnFactory(Context context){
        this(context,null);
    }

    public CdnFactory(Context context, CdnResultCallback callback) {
        super(context,callback);
    }

    @Deprecated
    @Override
    public Intent getServiceIntent(){
        // Reads the CDN index saved under switch key 79111; if nothing is saved the index is -1
        // and buildIntent returns null.
        return buildIntent(getSwitchState(79111));
    }

    /**
     * Unknown indices, including -1, leave the intent null. Index 1 picks the YouTube Gaming
     * service only when the feature_enable_youtube_gaming boolean resource is true.
     */
    private Intent buildIntent(int state){
        Intent intent = null;
        switch(state){
            case 0:{
                intent = new Intent(getContext(), TwitchControlService.class);
            } break;
            case 5:{
                intent = new Intent(getContext(), FacebookControlService.class);
            } break;
            case 1:{
                intent = new Intent(getContext(),
                        getContext().getResources().getBoolean(R.bool.feature_enable_youtube_gaming)
                                ? YouTubeGamingControlService.class
                                : YouTubeControlService.class);
            } break;
            case 3:{
                intent = new Intent(getContext(), UstreamControlService.class);
            } break;
            case 2:{
                intent = new Intent(getContext(), LiveHouseInControlService.class);
            } break;
            case 99:{
                intent = new Intent(getContext(), CustomControlService.class);
            }
        }
        return intent;
    }

    @Deprecated
    @Override
    public void connect() {
        // Uses the CDN chosen for switch key 79111, not the inherited current CDN.
        launchForSwitch(79111, null);
    }

    /**
     * The argument is a switch key, not a CDN index: it is resolved through getSwitchState before
     * binding.
     */
    public void notifyStatus(int state){
        launchForSwitch(state,null);
    }

    /**
     * The argument is used directly as a CDN index; for example, 5 binds FacebookControlService.
     */
    public void launchDirect(int state){
        launchIntent(state,null);
    }

    @Deprecated
    @Override
    public void connect(ConnectCallback callback) {
        launchForSwitch(79111,callback);
    }

    public void launchForSwitch(int state,ConnectCallback callback){
        // Example: if cdn_switch_79110 holds 5, this builds a FacebookControlService intent; an
        // unset key gives -1 and a null intent.
        Intent intent = buildIntent(getSwitchState(state));
        bindService(intent,callback);
    }

    public void launchIntent(int state,ConnectCallback callback){
        Intent intent = buildIntent(state);
        bindService(intent,callback);
    }

    @Deprecated
    public String reportCdnStatus(){
        return getCdnName(getCdn());
    }

    public String getCdnName(int state){

        return resolveCdnName(getContext(),state);
    }

     public static String resolveCdnName(Context context,int state){
        if(context==null){
            return null;
        }else{
            // Default text, kept for -1 and for any index without a case below.
            String result = context.getString(R.string.app_settings_manage_cdn_not_sign_in);
            switch (state) {
                case 0: {
                    result = context.getString(R.string.cdn_twitch);
                }
                break;
                case 5: {
                    result = context.getString(R.string.cdn_facebook);
                }
                break;
                case 1: {
                    result = context.getString(R.string.cdn_youtube);
                }
                break;
                case 3: {
                    result = context.getString(R.string.cdn_ustream);
                }
                break;
                case 2: {
                    result = context.getString(R.string.cdn_livehousein);
                }
                break;
                case 99: {
                    result = context.getString(R.string.cdn_user_custom);
                }
            }
            return result;
        }
    }

    public int getTitleLengthLimit(int state){
        // Stays 0 for a null context, index 99 and unknown indices. Indices 3 and 5 share one case
        // and get Integer.MAX_VALUE, in effect no limit.
        int result = 0;
        Context context = getContext();
        if(context!=null){
            Resources resources = getContext().getResources();
            switch (state){
                case 0:{
                    result = resources.getInteger(R.integer.title_length_restriction_twitch);
                }break;
                case 1:{
                    result = resources.getInteger(R.integer.title_length_restriction_youtube);
                }break;
                case 2:{
                    result = resources.getInteger(R.integer.title_length_restriction_livehousein);
                }break;
                case 3:
                case 5:{
                    result = Integer.MAX_VALUE;
                }
            }
        }
        return result;
    }

    public String[] getBroadcastIds() {
        String[] data = null;
        try{
            // Reads bundle 101 from the service field; the result stays null if the remote call
            // fails.
            data = service.getBundle(101)
                    .getStringArray("youtube_broadcast_id");
        }catch (RemoteException e){
            e.printStackTrace();
        }
        return data;
    }

    public void setBroadcastId(String id){
        if(id!=null){
            try{
                // Null ids are ignored; a failed remote call is only logged.
                service.setConfigValue(101,id);
            }catch (RemoteException e){
                e.printStackTrace();
            }
        }
    }

    public void setDisplayName(int state, String value){
        Context context = getContext();
        if(context==null){
            return;
        }else{
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if(pref!=null) {
                SharedPreferences.Editor editor = pref.edit();
                // The key is the prefix, a dash and the index, e.g. "pref_cdn_display_name-5";
                // Locale.US keeps the digits ASCII whatever the device locale. A null value
                // removes the key rather than storing null.
                String key = String.format(Locale.US,"%s-%d"
                        , "pref_cdn_display_name"
                        , state);
                if(value==null) {
                    editor.remove(key);
                }else{
                    editor.putString(key,value);
                }
                editor.apply();
            }
        }
    }

    @Deprecated
    public String getCurrentDisplayName(){
        return getDisplayName(getCdn());
    }

    public String getDisplayName(int state){
        return readDisplayName(getContext(),state);
    }

    /**
     * Returns null when the context or preferences are missing, or when neither the indexed key
     * nor the plain key holds a value.
     */
    public static String readDisplayName(Context context,int state) {
        String result;
        if(context==null){
            result = null;
        }else{
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if(pref!=null){
                String key = String.format(Locale.US,"%s-%d"
                        , "pref_cdn_display_name"
                        , state);
                String value = pref.getString(key,null);
                if(value==null) { // fall back to the key without CDN index
                    value = pref.getString("pref_cdn_display_name", null);
                }
                result = value;
            }else{
                result = null;
            }
        }
        return result;
    }


    /**
     * Same key scheme as setDisplayName, with the "pref_cdn_user_name" prefix, for example
     * "pref_cdn_user_name-3".
     */
    public void setUserName(int state, String value) {
        Context context = getContext();
        if(context == null) {
            return;
        }else{
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if(pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                String key = String.format(Locale.US,"%s-%d"
                        , "pref_cdn_user_name"
                        , state);
                // As with display names, null clears the entry, so readUserName then falls back to
                // the unindexed key.
                if(value == null) {
                    editor.remove(key);
                }
                else {
                    editor.putString(key,value);
                }
                editor.apply();
            }
        }
    }

    public String getUserName(int state){
        return readUserName(getContext(),state);
    }

    /**
     * Mirror of readDisplayName with the "pref_cdn_user_name" prefix and the same fallback.
     */
    public static String readUserName(Context context,int state) {
        String result;
        if(context==null){
            result = null;
        }else{
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if(pref!=null){
                String key = String.format(Locale.US,"%s-%d"
                        , "pref_cdn_user_name"
                        , state);
                String value = pref.getString(key,null);
                if(value==null) { // fall back to the key without CDN index
                    value = pref.getString("pref_cdn_user_name", null);
                }
                result = value;
            }else{
                result = null;
            }
        }
        return result;
    }


    @Override
    public void clearCdn() {
        // Acts on the inherited current CDN index. Names are cleared first; then signOutCdn drops
        // the index from the signed-in set and clears the current CDN, because the two match.
        int state = getCdn();

        setDisplayName(state,null);
        setUserName(state,null);

        signOutCdn(state);
    }

    @Override
    public void setCdn(int type){
        Context context = getContext();
        if(context == null) {
            Log.e("CdnFactoryImpl", "error context for sign in");
            return;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            if(type != -1){
                // Copied into a new HashSet because the set returned by getStringSet must not be
                // modified in place. -1 never enters the set.
                Set<String> accessSet = new HashSet<>(pref.getStringSet("cdn_set", new HashSet<String>()));
                if(!accessSet.contains(String.valueOf(type))) {
                    accessSet.add(String.valueOf(type));
                }
                editor.putStringSet("cdn_set", accessSet);
            }
            editor.apply();
        }
        // Reached only when a context exists, after the set has been written; -1 is still passed
        // to the superclass.
        super.setCdn(type);
    }

    public void setSwitchState(int toWhat, int valueCdn){
        Context context = getContext();
        if(context == null) {
            Log.e("CdnFactoryImpl", "error context for sign out");
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            // Stored as an int under "cdn_switch_<toWhat>". -1 removes the key, and getSwitchState
            // reads a missing key back as -1 anyway.
            String key = String.format(Locale.US,"cdn_switch_%d", toWhat);
            if(valueCdn != -1){
                editor.putInt(key, valueCdn);
            }else{
                editor.remove(key);
            }
            editor.apply();

            // Only switch key 79111 is also passed to the superclass as the current CDN.
            if(toWhat == 79111){
                super.setCdn(valueCdn);
            }
        }
    }

    /**
     * Returns -1 when there is no context or the key was never set.
     */
    public int getSwitchState(int key){
        Context context = getContext();
        return (context==null)
                ? -1 : PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(String.format(Locale.US,"cdn_switch_%d",key),-1);
    }

    public void signOutCdn(int type) {
        Context context = getContext();
        if(context == null) {
            Log.e("CdnFactoryImpl", "error context for sign out");
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();

            if(type != -1){
                // Same copy-before-edit rule as in setCdn; removing an index that is absent leaves
                // the set unchanged.
                Set<String> accessSet = new HashSet<>(pref.getStringSet("cdn_set", new HashSet<String>()));
                if(accessSet.contains(String.valueOf(type))){
                    accessSet.remove(String.valueOf(type));
                }
                editor.putStringSet("cdn_set", accessSet);
            }

            editor.apply();
            // The current CDN is cleared only when it is the index being signed out; signing out
            // another index leaves it selected.
            if(getCdn() == type) {
                super.clearCdn();
            }
        }
    }

    @Deprecated
    @Override
    public boolean hasCdn(){
        // True if the superclass already reports a CDN, or if the current index is in the
        // signed-in set.
        return super.hasCdn()
                || (checkAuthorized(getContext(),getCdn()));
    }

    public boolean isAuthorized(int cdn){
        return checkAuthorized(getContext(),cdn);
    }

    public static boolean checkAuthorized(Context context,int key){
        boolean flag;
        if (context == null) {
            Log.e("CdnFactoryImpl", "error context for check authorized");
            flag = false;
        } else if(key == -1) {
            Log.e("CdnFactoryImpl", "not a valid CDN index");
            flag = false;
        }else{
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref != null) {
                // Only read here, so the returned set is used without copying.
                Set<String> accessSet= pref.getStringSet("cdn_set",new HashSet<String>());
                flag = accessSet.contains(String.valueOf(key));
            } else {
                flag = false;
            }
        }

        return flag;
    }


    /**
     * Runs only after the tour is complete and when the saved version code differs from the
     * installed one. Each step has its own resource threshold, so an install older than both runs
     * both, in order. SharedPreferences.apply updates the in-memory values at once, so the second
     * step sees the set the first one wrote.
     */
    public static void migrateSignInData(Context context){
        if(context != null) {
            AppSettings setting = AppSettings.getInstance(context);
            if (setting.isTourComplete()) {

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // check app version here
                int savedAppVersionCode = setting.getSavedAppVersion();
                if(savedAppVersionCode != AppSettings.getPackageInfo2(context).versionCode) {
                    if(savedAppVersionCode < context.getResources().getInteger(R.integer.feature_enable_multiple_sign_in_code)) {
                        Log.v("CdnFactoryImpl", "update sign in database to support multiple access");
                        // Old installs kept a single CDN. It seeds the signed-in set unless
                        // "cdn_set" already exists, and becomes the 79111 switch choice only once
                        // the control panel tutorial is done.
                        int cdn = readCdn(context);

                        if(cdn != -1){
                            SharedPreferences.Editor editor = pref.edit();
                            if(!pref.contains("cdn_set")) {
                                Log.w("CdnFactoryImpl", "make an upgrade here: " + cdn);
                                Set<String> access = new HashSet<>();
                                access.add(String.valueOf(cdn));
                                editor.putStringSet("cdn_set", access);
                            }
                            if(O111Settings.getInstance(context).isControlPanelTutorialDone()) {
                                String key = String.format(Locale.US,"cdn_switch_%d", 79111);
                                editor.putInt(key,cdn);

                            }
                            editor.apply();
                        }

                    }
                    if(savedAppVersionCode < context.getResources().getInteger(R.integer.feature_enable_youtube_oauth_code)){
                        Log.v("CdnFactoryImpl", "update sign in database to use new YouTube access");
                        SharedPreferences.Editor editor = pref.edit();
                        Set<String> accessSet = new HashSet<>(pref.getStringSet("cdn_set", new HashSet<String>()));
                        // Index 1 is the YouTube entry in buildIntent. Example: the set {"1","0"}
                        // with no YouTube token becomes {"0"}, and switches 79111 and 79110 that
                        // held 1 are set to -1.
                        if(accessSet.contains(String.valueOf(1))){
                            Log.w("CdnFactoryImpl", "Oops, youtube login...");
                            if(YouTubeAPI.getToken(context)==null){
                                Log.w("CdnFactoryImpl", "remove Credential and set not sign in");
                                accessSet.remove(String.valueOf(1));
                                String key = String.format(Locale.US,"cdn_switch_%d",79111);
                                if(pref.getInt(key,-1)==1){
                                    Log.w("CdnFactoryImpl", "remove YouTube access in O111");
                                    editor.putInt(key,-1);
                                }

                                key = String.format(Locale.US,"cdn_switch_%d",79110);
                                if(pref.getInt(key,-1)==1){
                                    Log.w("CdnFactoryImpl", "remove YouTube access in O111");
                                    editor.putInt(key,-1);
                                }
                            }else{
                                Log.v("CdnFactoryImpl", "already has new login");
                            }
                        }
                        // Written back even when unchanged, so after this step "cdn_set" exists,
                        // possibly empty.
                        editor.putStringSet("cdn_set", accessSet);
                        editor.apply();
                    }
                    // Reached only on the version-changed path, after both steps.
                    setting.markTourComplete();
                }
            }

        }else{
            Log.e("CdnFactoryImpl", "unable to check this");
        }
    }

    public void migrateCurrent(){
        migrateSignInData(getContext());
    }

    public Bundle getStatusBundle(){
        // Query key 201 is passed straight through; the bundle is not inspected here.
        return queryCdn2(201);
    }

    public String getCdnTitle(){
        // Query key 1 yields a bundle whose "cdn_title" entry is returned; a null bundle gives
        // null.
        Bundle result = queryCdn2(1);
        return (result!=null)
                ? result.getString("cdn_title") : null;
    }

    @Override
    public void updateCdnSetting2(int key,String value) throws RemoteException {
        // Only delegates; a RemoteException from the superclass propagates to the caller.
        super.updateCdnSetting2(key,value);
    }

}
