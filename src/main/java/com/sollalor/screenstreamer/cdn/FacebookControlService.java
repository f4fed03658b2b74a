/*
 * Bound Android service that lets other components drive a live broadcast through the Facebook
 * Graph API and a native RTMP streamer. Calls arrive on the ServiceStub binder, which forwards
 * each one to a private method of the service. State changes go back out as integer codes to every
 * registered ICdnStateChangeListener. configure must run before action 502 so that the static
 * privacy, description and ready listener are set. The stream URL, video id, page link and viewer
 * count are filled in by asynchronous request callbacks and read later through the binder, while a
 * client count and a busy flag decide when the service stops itself.
 */
package com.sollalor.screenstreamer.cdn;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.callback.CdnServiceStub;
import com.sollalor.callback.ICdnStateChangeListener;
import com.sollalor.callback.IConnectionChangeListener;
import com.sollalor.jni.AVerStreamWraper;
import com.sollalor.network.NetworkUtils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookControlService extends Service {
    public interface StreamReadyListener{
        void onStreamReady();
    }
    /**
     * Static so that configure can set these values before any instance exists; every instance
     * reads the same values.
     */
    private static String streamPrivacy;
    private static String streamDescription;
    private final List<ICdnStateChangeListener> remoteListeners = new CopyOnWriteArrayList<>();
    private final ServiceStub binder = new ServiceStub(FacebookControlService.this);
    private final AVerStreamWraper streamer = new AVerStreamWraper();

    private String streamUrl;
    private String pageLink;
    private String videoId;
    /**
     * Volatile because stopStreaming clears it on the caller's thread while the polling thread
     * started by startStreaming reads it.
     */
    private volatile boolean streaming = false;
    /**
     * Raised by registerClient and lowered by unregisterClient; the service stops itself when the
     * count reaches zero or below while not busy.
     */
    private int clientCount = 0;
    private boolean busy = false;
    private int viewers = 0;
    private static StreamReadyListener readyListener;

    /**
     * Handed out by onBind, and holds the service only weakly. Method names do not match what they
     * trigger: setRegion starts streaming, setInterval stops it, getVersion returns the stream URL
     * and getEndpoint returns the page link.
     */
    static class ServiceStub extends CdnServiceStub{
        final WeakReference<FacebookControlService> serviceRef;
        ServiceStub(FacebookControlService service){
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void start2() {
            serviceRef.get().doNothing();
        }

        @Override
        public void addCallback(IConnectionChangeListener conn) throws RemoteException {
            serviceRef.get().registerClient(conn);
        }

        @Override
        public void removeCallback(IConnectionChangeListener conn) throws RemoteException {
            serviceRef.get().unregisterClient(conn);
        }

        @Override
        public void setRegion(String description) {
            serviceRef.get().startStreaming();
        }

        @Override
        public void setInterval(long endTime) {
            serviceRef.get().stopStreaming();
        }

        @Override
        public String getVersion() {
            return serviceRef.get().getStreamUrl();
        }

        @Override
        public String getEndpoint() {
            return serviceRef.get().getPageLink();
        }

        @Override
        public void setConfigValue(int code, String message) {
            serviceRef.get().handleAction(code,message);
        }

        @Override
        public int getStatus() {
            return 0;
        }

        /**
         * Only code 201 is answered. It starts a viewer fetch and at once returns the bundle,
         * which holds the count from an earlier fetch (0 before any fetch completes), or null when
         * there is no network.
         */
        @Override
        public Bundle getBundle(int code) {
            switch (code){
                case 201:
                    serviceRef.get().fetchViewers();
                    return serviceRef.get().getViewersBundle();
            }
            return null;
        }

        @Override
        public void stop() {
        }

        @Override
        public void addListener(ICdnStateChangeListener listener) {
            serviceRef.get().addListener(listener);
        }

        @Override
        public void removeListener(ICdnStateChangeListener listener) {
            serviceRef.get().removeListener(listener);
        }
    }
    public static void configure(StreamReadyListener listener,String streamPrivacy, String streamDescription){
        readyListener = listener;
        FacebookControlService.streamPrivacy = streamPrivacy;
        FacebookControlService.streamDescription = streamDescription;
    }

    @Override
    public IBinder onBind(Intent intent){
        return binder;
    }

    @Override
    public void onRebind(Intent intent){
        super.onRebind(intent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent){
        return true;
    }

    private void addListener(ICdnStateChangeListener listener){
        remoteListeners.add(listener);
    }

    private void removeListener(ICdnStateChangeListener listener){
        remoteListeners.remove(listener);
    }

    /**
     * Without a current access token the client only gets onConnectError. Otherwise it gets
     * onConnected, and status 200 is sent and a page-link fetch begins when the link is still
     * unknown or this is the first client.
     */
    private void registerClient(IConnectionChangeListener callback) throws RemoteException {
        clientCount++;
        if(AccessToken.getCurrentAccessToken() == null){
            if(callback !=null) {
                callback.onConnectError();
            }
        }else{
            if(callback != null) {
                callback.onConnected();
            }
            if(getPageLink() == null || clientCount <= 1){
                notifyListeners(200, null);
                fetchPageLink();
            }
        }
    }

    private void unregisterClient(IConnectionChangeListener callback) throws RemoteException{
        clientCount--;
        if(callback!=null){callback.onDisconnected();}
        // if no one use this service, try to stop this service.
        if(!isBusy() && clientCount<=0){
            // Reached only when not busy, so an unbind during start-up polling does not end the
            // service.
            stopSelf();
        }
    }

    private void startStreaming(){
        notifyListeners(201, null);
        streaming = true;
        notifyListeners(202, null);
        setBusy(true);
        // Polls the native streamer every 200 ms. After 300 unsuccessful polls (about 60 seconds)
        // it clears busy, sends 511 and gives up.
        Thread startThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int tries = 0;
                boolean noValidate = false;
                double bitrate = 0;
                while( streaming ){
                    bitrate = streamer.getSendBitrate();
                    IAVerStreamer.EnumRtmpStatus status = IAVerStreamer.EnumRtmpStatus.valueOf(streamer.getRtmpStatus());
                    // Success needs both a normal or bitrate-warning status and a positive send
                    // bitrate in the same poll; only then does the loop break.
                    if(status.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NORMAL)|| status.equals(IAVerStreamer.EnumRtmpStatus.RTMP_STATUS_NET_BITRATE_WARNING)){
                        noValidate = true;
                        if(bitrate > 0){
                            break;
                        }
                    }else{
                        noValidate = false;
                    }
                    tries++;

                    if(tries > 300){
                        setBusy(false);
                        notifyListeners(511, null);
                        return;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                setBusy(false);
                // Code 203 follows only the break: leaving the loop because streaming was cleared
                // means one of the two conditions was false in the last poll.
                if(bitrate > 0 && noValidate) {
                    notifyListeners(203, null);
                }

            }
        });
        startThread.start();
    }

    private void stopStreaming(){
        notifyListeners(204, null);
        streaming = false;
        notifyListeners(205, null);
        setBusy(false);
        // Daemon timer that sends 200 once after 2500 ms and then cancels itself, so its thread
        // does not linger.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                notifyListeners(200, null);
            }
        },2500);

    }

    /**
     * Posts a new live video for the current access token, sending privacy as the JSON object
     * {"value": privacy}. On success the stream URL and video id are stored and the ready listener
     * is told, or streaming is stopped if no listener was configured. A missing body or field
     * sends 404 and stops streaming.
     */
    private void createLiveVideo(String privacy, String desciption){
        Bundle param = new Bundle();

        JSONObject privacyObj = new JSONObject();
        try {
            privacyObj.put("value",privacy);
        } catch (JSONException e) {
            Log.e(FacebookControlService.class.getSimpleName(),e.getMessage());
        }

        param.putString("privacy", privacyObj.toString());
        param.putString("description", desciption);
        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    if(response != null && response.getJSONObject() != null){
                        streamUrl = response.getJSONObject().getString("stream_url");
                        videoId = response.getJSONObject().getString("id");
                        if(readyListener != null) {
                            readyListener.onStreamReady();
                        }else{
                            stopStreaming();
                        }
                        if(pageLink == null) fetchPageLink();
                    }else{
                        notifyListeners(404, null);
                        stopStreaming();
                    }
                } catch (JSONException e) {
                    notifyListeners(404, e.getMessage());
                    stopStreaming();
                }
            }
        };
        synchronized (this) {
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/v2.7/me/live_videos",
                    param,
                    HttpMethod.POST,
                    callback
            );
            request.executeAsync();
        }
    }

    private String getStreamUrl(){
        return streamUrl;
    }

    /**
     * Does nothing once a link is known. Otherwise it requests the user's link field and stores it
     * when the response has a body, so getPageLink returns null until that request completes.
     */
    private void fetchPageLink(){
        if(getPageLink() != null){
            return;
        }

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        try {
                            if(response != null && response.getJSONObject() != null){
                                pageLink = object.getString("link");
                            }
                        } catch (JSONException e) {
                            Log.e(FacebookControlService.class.getSimpleName(),e.getMessage() );
                        }
                    }
                }
        );

        Bundle parameters = new Bundle();
        parameters.putString("fields", "link");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public String getPageLink(){

        return pageLink;
    }

    /**
     * Requests live_views for the stored videoId and caches the result in viewers; a failure sends
     * 404 and keeps the old count. videoId stays null until createLiveVideo succeeds.
     */
    private void fetchViewers(){
        Bundle parameters = new Bundle();
        parameters.putString("fields","live_views");
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/v2.7/" + videoId,
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {
                            if(response !=null && response.getJSONObject() !=null){
                                JSONObject obj = response.getJSONObject();
                                viewers = obj.getInt("live_views");
                            }else{
                                notifyListeners(404, null);
                            }
                        } catch (JSONException e) {
                            Log.e(FacebookControlService.class.getSimpleName(),e.getMessage() );
                            notifyListeners(404, null);
                        }
                    }
                }
        );
        request.executeAsync();
    }

    private Bundle getViewersBundle(){
        if(!NetworkUtils.isNetworkAvailable(getBaseContext())){
            return null;
        }
        Bundle b = new Bundle();
        b.putInt("viewers", viewers);
        return b;
    }

    private void notifyListeners(int status,String exMessage)  {
        // Each listener has its own try, so a RemoteException from one listener does not skip
        // the listeners after it.
        for (ICdnStateChangeListener listener : remoteListeners) {
            try {
                listener.onStateChanged(status, exMessage);
            }catch (RemoteException e){
                Log.d(FacebookControlService.class.getSimpleName(),String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Without network only 323 is sent. Otherwise 321 is sent, then 502 starts createLiveVideo and
     * any other action sends 322. busy covers only the issuing of the request, since executeAsync
     * returns before the response arrives.
     */
    private void handleAction(int action, String message){
        if(!NetworkUtils.isNetworkAvailable(getBaseContext())){
            notifyListeners(323, null);
            return;
        }

        notifyListeners(321, null);
        setBusy(true);
        switch (action){
            case 502:
               createLiveVideo(streamPrivacy,streamDescription);
                break;
            default:
                notifyListeners(322,null);
                break;
        }
        setBusy(false);
    }

    /**
     * Static post to the user's feed with the message, the link and the JSON-wrapped privacy. The
     * response is not examined.
     */
    public static void postToFeed(String message,String privacy, String link){
        Bundle param = new Bundle();
        param.putString("message",message);

        JSONObject privacyObj = new JSONObject();
        try {
            privacyObj.put("value",privacy);
        } catch (JSONException e) {
            Log.e(FacebookControlService.class.getSimpleName(),"JSONException " + e.getMessage());
        }

        param.putString("privacy", privacyObj.toString());
        param.putString("link", link);
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/v2.7/me/feed",
                param,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                    }
                }
        );
        request.executeAsync();
    }

    private void setBusy(boolean flag){
        busy = flag;
    }

    private boolean isBusy(){
        return busy;
    }

    private void doNothing(){

    }

}
