/*
 * Binds to a CDN control service through the Intent a subclass supplies, and passes what the
 * service reports to a CdnResultCallback. The chosen CDN code is kept in the default
 * SharedPreferences under "cdn", and an absent key reads as -1. connect starts the bind;
 * onServiceConnected stores the binder and registers connectionListener, and the service's
 * onConnected then adds stateListener, whose status changes reach the result callback through
 * dispatchResult. Calls that need the service check isBound first and only log, or return null or
 * false, when no binder is held. Chat methods register listeners with the service and forward
 * their events to ChatRoomCallback and ChatListener.
 */
package com.sollalor.callback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * 供外部繼承的CDN服務客戶端.
 */
public abstract class CdnClient {

    /**
     * Kept as given. If it is null, setCdn logs and returns, readCdn reports -1 and bindService
     * reports a failed connect.
     */
    private final Context context;
    /**
     * May be null, in which case dispatchResult drops every status and state change.
     */
    private final CdnResultCallback resultCallback;

    /**
     * Listener of the bind in progress. It is cleared after onConnected is delivered, after a
     * refused bind, or when addCallback throws. onConnectError reports to it without clearing it.
     */
    private ConnectCallback connectCallback;
    /**
     * Set by disconnect only while bound. connectionListener.onDisconnected invokes it once and
     * then clears it.
     */
    private DisconnectCallback disconnectCallback;
    /**
     * isBound is simply a non-null check on this field. It is set in onServiceConnected and
     * cleared by onServiceDisconnected and at the end of disconnect.
     */
    protected CoreCdnInterface service;
    /**
     * True from the start of bindService until onServiceConnected, onServiceDisconnected, a
     * refused bind or disconnect. While it is true, further bindService calls are rejected.
     */
    private boolean connecting;
    /**
     * True from a successful bindService until disconnect, so the binding is released even while
     * pending or after the service process died.
     */
    private boolean bindRequested;
    /**
     * Read by chatRoomListener on each channel event, so a null value drops those events.
     */
    private ChatRoomCallback chatRoomCallback;
    /**
     * Read by memberListener on each member or message event, so a null value drops those events.
     */
    private ChatListener chatListener;

    /**
     * 提供繼承<code>CdnClient</code>的默認<code>constructor</code>.
     * @param context An Activity/Application context.
     * @param callback Callback from the result.
     */
    public CdnClient(Context context, CdnResultCallback callback) {
        this.context = context;
        this.resultCallback = callback;
    }

    /**
     * 取得<code>constructor</code>時的context.
     * @return the context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * 通知回傳目前設定的cdn狀態.
     */
    @Deprecated
    public void checkCdnStatus() {
        reportCdnStatus();
    }

    /**
     * Single exit to resultCallback. Service state changes from stateListener and local status
     * codes from notifyStatus both pass through here.
     */
    private void dispatchResult(int cdn, String data) {
        if (resultCallback != null) {
            resultCallback.onResult(cdn, data);
        }
    }

    private void notifyStatus(int cdn) {
        dispatchResult(cdn, null);
    }

    /**
     * 通知回傳目前正使用的cdn狀態，沒有設定cdn的情形狀態會為不支援(401)
     */
    private void reportCdnStatus() {
        // Any stored code of 0 or more reports 302; everything else reports 401. For example,
        // after setCdn(3), getCdn returns 3 and 302 is sent. After clearCdn, the key is gone,
        // getCdn returns -1 and 401 is sent. A stored -5 also reports 401.
        if (getCdn() > -1) {
            notifyStatus(302);
        } else {
            notifyStatus(401);
        }
    }

    /**
     * 設定使用的CDN廠商.
     * @param cdn the CDN code.
     */
    public void setCdn(int cdn) {
        Context c = getContext();
        // The null check guards the preferences lookup below, which uses the same context field.
        if (c == null) {
            Log.e("CdnFactory", "signInCdn error");
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Passing -1 removes the key rather than storing it, so readCdn's default of -1 applies
        // again. Any other value, including other negatives, is stored as is.
        if (cdn == -1) {
            editor.remove("cdn");
        } else {
            editor.putInt("cdn", cdn);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getCdn already sees the new value.
        editor.apply();

    }

    /**
     * 清除已設定的CDN.
     */
    public void clearCdn() {
        setCdn(-1);
    }

    /**
     * 取得使用者設定的CDN廠商.
     * @return The user-set CDN code.
     */
    @Deprecated
    public int getCdn() {
        return readCdn(getContext());
    }

    /**
     * 取得使用者設定的CDN廠商.
     * @param context The application context.
     * @return The user-set CDN code.
     */
    @Deprecated
    public static int readCdn(Context context) {
        // A null context gives the same -1 as a missing key, so callers cannot tell the two apart.
        if (context == null) {
            return -1;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("cdn", -1);
    }

    /**
     * 判斷使用者是否已經設置CDN廠商.
     */
    @Deprecated
    public boolean hasCdn() {
        // Any stored value other than -1 counts as set, including negative ones.
        return getCdn() != -1;
    }

    /**
     * 連線到該CDN的服務.
     */
    public void connect() {
        connect(null);
    }

    /**
     * 連線到該CDN的服務.
     * @param listener optional listener.
     */
    public void connect(ConnectCallback listener) {
        bindService(getServiceIntent(), listener);
    }

    /**
     * The outcome reaches the listener in one of two ways: at once through onConnectFailed, or
     * later through connectionListener once the service answers the registration made in
     * onServiceConnected.
     */
    protected void bindService(Intent serviceIntent, ConnectCallback listener) {
        // A rejected bind reports failure right away. It clears connectCallback only when no bind
        // is pending, so a pending listener still gets its result.
        if (serviceIntent == null || connecting || context == null) {
            // The logged flag tells a busy rejection apart from a missing intent or context.
            Log.e("CdnFactory", "bindService ERROR " + connecting);
            if (listener != null) {
                listener.onConnectFailed();
            }
            if (!connecting) {
                connectCallback = null;
            }
            return;
        }
        // Both are set before the bind call so that the ServiceConnection callbacks find them in
        // place when they arrive.
        connectCallback = listener;
        connecting = true;
        // If bindService returns false, no callback will follow, so the state is rolled back and
        // the listener is failed here. If it returns true, the result arrives later through
        // serviceConnection.
        if (context.bindService(serviceIntent, serviceConnection, 97)) {
            bindRequested = true;
        } else {
            connecting = false;
            connectCallback = null;
            if (listener != null) {
                listener.onConnectFailed();
            }
        }
    }

    /**
     * 取消與位於該CDN的服務的連線，若未調用過
     * {@link #connect()}也就不用調用此函數。
     */
    public void disconnect() {
        disconnect(null);
    }

    /**
     * 取消與位於該CDN的服務的連線，若未調用過
     * {@link #connect()}也就不用調用此函數。
     * @param listener optional listener.
     */
    public void disconnect(DisconnectCallback listener) {
        // There are three cases. If a binder is held, the callback is removed and the service is
        // unbound, and the listener waits for connectionListener.onDisconnected. If a bind was
        // only requested, the service is unbound and the listener is told at once. If there is no
        // binding at all, unbindService is skipped, because Android throws
        // IllegalArgumentException for a connection that is not registered.
        if (isBound()) {
            disconnectCallback = listener;
            try {
                //clear the previous connection
                service.removeCallback(connectionListener);
            } catch (RemoteException e) {
                // A failed removeCallback is only logged, and unbinding still goes ahead.
                e.printStackTrace();
                Log.e("CdnFactory", "disconnect: " + e.getMessage());
            }
            context.unbindService(serviceConnection);
        } else if (bindRequested) {
            context.unbindService(serviceConnection);
            if (listener != null) {
                listener.onDisconnected();
            }
        } else {
            Log.w("CdnFactory", "not bounded, cancel unbindService call");
            if (listener != null) {
                listener.onDisconnected();
            }
        }
        // Reset on every branch so that a later connect is accepted.
        connecting = false;
        bindRequested = false;
        service = null;
    }

    /**
     * 該服務是否已綁訂.
     * @return terue if bound. true/false.
     */
    public boolean isBound() {
        // This reflects only whether a binder is held, not whether connectionListener.onConnected
        // has already arrived.
        return service != null;
    }

    /**
     * 取得cdn的rtmp連線位址.
     * @return RTMP url. (null for error)
     */
    public String getRtmpUrl() {

        // Returns whatever the service's getVersion returns. It returns null when unbound or when
        // the remote call throws.
        try {
            if (isBound()) {
                return service.getVersion();
            } else {
                Log.w("CdnFactory", "not bounded, cancel getRtmpUrl call");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 取得cdn的http連線位址.
     * @return HTTP url. (null for error)
     */
    public String getHttpUrl() {

        // Returns the service's getEndpoint result. It returns null when unbound or when the
        // remote call throws.
        try {
            if (isBound()) {
                return service.getEndpoint();
            } else {
                Log.w("CdnFactory", "not bounded, cancel getHttpUrl call");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 利用該CDN廠商開始廣播.
     * @param streamId Stream pair id.
     */
    public void startLiveBroadcast(String streamId) throws RemoteException {

        // When unbound, it only logs. A RemoteException from the service is not caught and reaches
        // the caller.
        if (isBound()) {
            service.setRegion(streamId);
        } else {
            Log.w("CdnFactory", "not bounded, cancel startLiveBroadcast call");
        }
    }

    /**
     * 利用該CDN廠商停止廣播.
     * @param duration Duration.
     */
    public void stopLiveBroadcast(long duration) throws RemoteException {

        // Forwards the duration to the service's setInterval. As with start, it only logs when
        // unbound, and a remote exception is thrown to the caller.
        if (isBound()) {
            service.setInterval(duration);
        } else {
            Log.w("CdnFactory", "not bounded, cancel stopLiveBroadcast call");
        }
    }

    /**
     * 更新自己服務的配置內容
     * @param key 配置名稱
     * @param value 配置內容
     */
    public void updateCdnSetting2(int key,String value)throws RemoteException{
        // Forwards the key and value unchanged. It logs the key when unbound, and a remote
        // exception reaches the caller.
        if (isBound()) {
            service.setConfigValue(key,value);
        } else {
            Log.w("CdnFactory", String.format("not bounded, cancel updateCdnSetting(%d) call", key));
        }
    }

    /**
     * 非同步方式查詢cdn資訊.
     * @param listener 查詢完成後的監聽.
     */
    public void queryCdnAsync(BundleListener listener) {
        // The unbound case throws into its own catch block, so both "not bound" and a failed
        // remote call reach the listener the same way, as status 0 with a null Bundle. A success
        // arrives later through the registered ResultCallback. When the service extends
        // CdnServiceStub, that callback runs on a worker thread.
        try {
            if (isBound()) {
                // The listener is checked when the result arrives, so a null listener simply
                // ignores it.
                service.registerCallback(new ResultCallback() {
                    @Override
                    public void onResult(int statusCode, Bundle extra) {
                        if (listener != null) {
                            listener.onResult(statusCode, extra);
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
            } else {
                throw new RemoteException("not bound to CDN control service");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onResult(0, null);
            }
        }
    }

    /**
     * 查詢cdn資訊.
     * @param getType Query type.
     * @return The result.
     */
    public Bundle queryCdn2(int getType) {
        // The synchronous form of the query. It returns null when unbound or when the service call
        // fails.
        try {
            if (isBound()) {
                return service.getBundle(getType);
            } else {
                Log.w("CdnFactory", String.format("not bounded, cancel queryCdn(%d) call", getType));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 若該CDn廠商有提供聊天室功能才能呼叫互動聊天功能
     *
     * @return Support or not.true/false.
     */
    public boolean isSupportChatRoom() {
        // Returns false when unbound, so every chat method below stops at this check without a
        // binder.
        try {
            if (isBound()) {
                return service.isReady();
            } else {
                Log.w("CdnFactory", "not bounded, cancel isSupportChatRoom call");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 若是想監聽聊天中的廣播都需要設定此監聽
     *
     * @param callback 每當有人加入或離開頻道之後有事件回呼.
     */
    public void setChatRoomCallback(ChatRoomCallback callback) {
        if (!isSupportChatRoom()) {
            Log.e("CdnFactory", "the CDN don't support chat room");
            return;
        }
        if (!isBound()) {
            Log.e("CdnFactory", "not bound to CDN service");
            return;
        }
        try {
            // A non-null callback adds the shared chatRoomListener to the service, and a null
            // callback removes it. The callback field is updated afterwards even if the remote
            // call threw.
            ChatChannelChangeListener listener = callback == null ? null : chatRoomListener;
            if (listener != null) {
                service.addChannelListener(listener);
            } else {
                service.removeChannelListener(chatRoomListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        chatRoomCallback = callback;
    }

    /**
     * 進入此廠商的聊天室
     */
    public void joinChannel() {
        if (!isSupportChatRoom()) {
            Log.e("CdnFactory", "the CDN don't support chat room");
            return;
        }
        try {
            if (isBound()) {
                // The subscribe call passes no channel name.
                service.subscribe(null);
            } else {
                Log.w("CdnFactory", "not bounded, cancel joinChannel call");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 離開此廠商的聊天室
     */
    public void partChannel() {
        if (!isSupportChatRoom()) {
            Log.e("CdnFactory", "the CDN don't support chat room");
            return;
        }
        try {
            if (isBound()) {
                // The unsubscribe call passes no channel name, matching joinChannel.
                service.unsubscribe(null);
            } else {
                Log.w("CdnFactory", "not bounded, cancel partChannel call");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 監聽頻道相關的事件
     *
     * @param listener Notify listener.
     */
    public void setChatListener(ChatListener listener) {
        if (!isSupportChatRoom()) {
            Log.e("CdnFactory", "the CDN don't support chat room");
            return;

        }
        if (!isBound()) {
            Log.e("CdnFactory", "not bound to CDN service");
            return;
        }
        try {
            // The same pattern as setChatRoomCallback: non-null adds memberListener, null removes
            // it, and the field is updated even after a remote failure.
            ChatEventListener eventListener = listener == null ? null : memberListener;
            if (eventListener != null) {
                service.addEventListener(memberListener);
            } else {
                service.removeEventListener(memberListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        chatListener = listener;
    }

    /**
     * @return 每種CDN程式的ServiceIntent
     */
    public abstract Intent getServiceIntent();

    /**
     * 內部廣播接口.
     */
    public interface ChatListener {

        /**
         * 當成員從頻道加入時
         *
         * @param member  加入成員.
         * @param channel 成員加入的頻道.
         */
        void onMemberJoined(String channel, MemberInfo member);

        /**
         * 訊息回傳
         *
         * @param errMsg  message內容.
         * @param channel 哪個頻道.
         */
        void onMessage(String channel, String errMsg);

    }

    /**
     * Receives join and leave events that chatRoomListener forwards once setChatRoomCallback has
     * registered it.
     */
    public interface ChatRoomCallback {
        /**
         * 進入哪個聊天頻道
         *
         * @param channel 頻道名稱.
         */
        void onJoined(String channel);

        /**
         * 離開哪個聊天頻道
         *
         * @param channel 頻道名稱.
         */
        void onParted(String channel);
    }

    /**
     * Added to the service when connectionListener.onConnected arrives and removed in
     * onDisconnected. It forwards each state code and its parameter to resultCallback unchanged.
     */
    private ICdnStateChangeListener stateListener = new ICdnStateChangeListener() {
        @Override
        public void onStateChanged(int state, String param) {
            dispatchResult(state, param);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Registered through addCallback in onServiceConnected and removed in disconnect. The service
     * reports connection progress through it.
     */
    private IConnectionChangeListener connectionListener = new IConnectionChangeListener() {
        @Override
        public void onConnected() throws RemoteException {
            // stateListener is added only once the service confirms the connection, not at bind
            // time.
            if (isBound()) {
                service.addListener(stateListener);
            } else {
                Log.e("CdnFactory", "onConnected() not bound");
            }
            if (connectCallback != null) {
                connectCallback.onConnected();
            }
            // Cleared after use so each connect listener hears onConnected at most once.
            connectCallback = null;
        }

        @Override
        public void onDisconnected() throws RemoteException {
            if (isBound()) {
                service.removeListener(stateListener);
            } else {
                Log.e("CdnFactory", "onDisconnected()  not bound");
            }
            if (disconnectCallback != null) {
                disconnectCallback.onDisconnected();
            }
            // Cleared so one disconnect listener fires at most once.
            disconnectCallback = null;
        }

        @Override
        public void onConnectError() {
            // connectCallback is kept here, so a later onConnected can still reach the same
            // listener.
            if (connectCallback != null) {
                connectCallback.onConnectFailed();
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns the local object when the service runs in the same process, and
            // a Proxy otherwise.
            CdnClient.this.service = CoreCdnInterface.Stub.asInterface(service);
            // Cleared before addCallback. If addCallback throws, service stays set and
            // connectCallback is told the connect failed.
            connecting = false;
            try {
                // Registering connectionListener lets the service drive the onConnected and
                // onConnectError results.
                CdnClient.this.service.addCallback(connectionListener);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e("CdnFactory", "connect: " + e.getMessage());
                if (connectCallback != null) {
                    connectCallback.onConnectFailed();
                }
                connectCallback = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("CdnFactory", "onServiceDisconnected: " + name);
            // Only the binder and the connecting flag are reset. bindRequested stays set, so
            // disconnect still unbinds, and connectCallback is left as is.
            service = null;
            connecting = false;
        }
    };

    /**
     * Forwards channel changes to chatRoomCallback by channel name and ignores the type argument.
     */
    private ChatChannelChangeListener chatRoomListener = new ChatChannelChangeListener() {
        @Override
        public void onChannelLeft(String channel, String type) {
            if (chatRoomCallback != null) {
                chatRoomCallback.onParted(channel);
            }
        }

        @Override
        public void onChannelJoined(String channel, String type) {
            if (chatRoomCallback != null) {
                chatRoomCallback.onJoined(channel);
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

   private ChatEventListener memberListener = new ChatEventListener() {
        @Override
        public void onMemberEvent(String channel, String uid, String name, String action, String profile) {
            if (chatListener != null) {
                // Every member event, whatever its action, is delivered as onMemberJoined. The
                // action becomes MemberInfo.role and the profile becomes MemberInfo.avatar.
                chatListener.onMemberJoined(channel,new MemberInfo(uid, name, action, profile));
            }
        }

        @Override
        public void onMessage(String channel, String errMsg) {
            if (chatListener != null) {
                chatListener.onMessage(channel, errMsg);
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };


}
