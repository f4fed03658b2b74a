/*
 * Keeps a user's RTMP destinations in private SharedPreferences, each stored as a Token turned
 * into a Gson JSON string inside one string set, with the chosen token's key kept under a separate
 * entry. addToken builds a Token and hands it to saveToken. updateToken removes the old entry by
 * key before saving, because set members are matched by their whole JSON text. Every read parses
 * the set again, so nothing is cached between calls.
 */
package com.sollalor.screenstreamer.cdn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CustomRtmpStore {
    /**
     * Plain data holder for JSON. key identifies a token, and saveToken always rebuilds url as
     * baseUrl + "/" + rtmpKey.
     */
    public static class Token{
        public String key;
        public String label;
        public String url;
        public String baseUrl;
        public String rtmpKey;
        public String getHost(){
            String host = "unknown";
            if((baseUrl.length() > 7) && baseUrl.startsWith("rtmp://")) {
                host = baseUrl.substring(7);
            }
            if(host.contains("/")){
                host = host.substring(0, host.indexOf("/"));
            }
            return host;
        }
    }
    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private CustomRtmpStore(Context ctx){
        context = ctx;
        prefs = context.getSharedPreferences("user_rtmp", Context.MODE_PRIVATE);
    }

    public static CustomRtmpStore create(Context _ctx){
        return new CustomRtmpStore(_ctx);
    }

    public String addToken(String label,String url, String rtmpkey){
        // The key is the current time in milliseconds, so two tokens added in the same millisecond
        // share a key.
        String key = String.valueOf(System.currentTimeMillis());
        Token newToken = new Token();
        newToken.key = key;
        newToken.label = label;
        if(rtmpkey != null && !rtmpkey.isEmpty() ) {
            newToken.baseUrl = (url.lastIndexOf("/") == url.length() - 1) ? url.substring(0,url.length() - 1) : url;
            newToken.rtmpKey = rtmpkey;
            newToken.url = newToken.baseUrl.concat("/").concat(newToken.rtmpKey);
        }else{
            newToken.url = url;
            newToken.baseUrl = url.substring(0, url.lastIndexOf("/"));
            newToken.rtmpKey = url.substring( url.lastIndexOf("/") + 1);
        }
        saveToken(newToken);
        return key;
    }

    public void saveToken(Token token){
        if(token == null) return;
        // keep url in sync with baseUrl and rtmpKey
        token.url = token.baseUrl.concat("/").concat(token.rtmpKey);
        String json = gson.toJson(token);
        SharedPreferences.Editor editor = prefs.edit();
        final String prefKey = "data_set";
        // The set from getStringSet is copied because SharedPreferences requires that the returned
        // instance not be modified.
        Set<String> set = new HashSet<>(
                prefs.getStringSet(prefKey, new HashSet<String>()));

        // Identical JSON is stored only once. A changed token with the same key is a different
        // string, so edits must go through updateToken to replace the old entry.
        if(! set.contains(json) ){
            set.add(json);
        }

        editor.putStringSet(prefKey, set);
        editor.apply();
    }

    public void updateToken(Token token){
        // remove the existing one
        removeToken(token.key);
        gson.toJson(token);
        // save the token
        saveToken(token);
    }

    public void removeToken(String key){
        final String prefKey = "data_set";
        SharedPreferences.Editor editor = prefs.edit();

        Set<String> set = new HashSet<>(
                prefs.getStringSet(prefKey, new HashSet<String>()));
        // Only the first entry with a matching key is removed, and breaking right after set.remove
        // keeps the loop from iterating the changed set.
        for(String str : set){
            Token tk = gson.fromJson(str, Token.class);
            if(tk != null && tk.key.equals(key)){
                set.remove(str);
                editor.putStringSet(prefKey, set);
                break;
            }
        }

        editor.apply();
    }

    public void selectToken(String key)  {
        // A null key clears the selection. A key that is not stored only logs a warning and leaves
        // the previous selection in place.
        if(key!=null && !hasToken(key)){
            Log.w(CustomRtmpStore.class.getSimpleName(),
                    String.format("your key '%s' is not existed", key));
        }else {
            SharedPreferences.Editor editor = prefs.edit();
            String prefKey = "data_select";

            if(key !=null)
                editor.putString(prefKey, key);
            else
                editor.remove(prefKey);

            editor.apply();
        }
    }

    public boolean hasToken(String key){
        boolean isHasKey = false;
        // Parses every stored entry and keeps scanning after a match; the result is true if any
        // entry carries the key.
        for(String str : new HashSet<>(prefs.getStringSet(
                "data_set",
                new HashSet<String>()))){
            Token token = gson.fromJson(str,Token.class);
            if(token !=null && token.key.equals(key)) isHasKey = true;
        }
        return isHasKey;
    }

    public ArrayList<Token> listTokens(){
        ArrayList<Token> list = new ArrayList<>();
        // Order follows the HashSet and may differ between calls.
        for(String str : new HashSet<>(prefs.getStringSet(
                "data_set",
                new HashSet<String>()))){
            list.add(gson.fromJson(str, Token.class));
        }
        return list;
    }

    /**
     * Returns null both when nothing is selected and when the selected key is no longer stored,
     * logging a different message for each case.
     */
    public Token getSelectedToken(){
        Token token = null;
        String key = prefs.getString("data_select", null);
        if(key == null || key.isEmpty()){
                Log.w(CustomRtmpStore.class.getSimpleName(), "you didn't set selected RTMP url");
        }else{
            for(Token tk : listTokens()){
                if(tk.key.equals(key)){
                    token = tk;
                    break;
                }
            }
            if(token == null){
                Log.e(CustomRtmpStore.class.getSimpleName(),"we can't find your token in the list");
            }
        }
        return token;
    }
}
