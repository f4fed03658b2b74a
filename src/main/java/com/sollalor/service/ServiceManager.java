/*
 * Starts, stops and binds one service class and exchanges Messenger messages with it. Binding
 * fills serviceMessenger through serviceConnection, which then sends a registration command.
 * Outgoing messages carry replyMessenger, so replies reach incomingHandler, which forwards copies
 * to the client handler. The bound flag is set by bindServiceInternal and cleared by
 * unbindServiceInternal, and it gates both sending and unbinding. Unbinding sends an
 * unregistration command first.
 */
package com.sollalor.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sollalor.util.AVerLog;

public class ServiceManager {
    private boolean bound;
    private Messenger serviceMessenger = null;

    private Handler clientHandler = null;
    @SuppressLint("HandlerLeak")
    private Handler incomingHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            if (clientHandler != null) {
                try {
                    AVerLog.i("Received and transfering message: " + message);
                    // The message is copied because the looper recycles the original once
                    // handleMessage returns. Exceptions from the client handler are logged instead
                    // of reaching the looper.
                    clientHandler.handleMessage(Message.obtain(message));
                } catch (Exception ex) {
                    AVerLog.e(ex);
                }
            }
        }
    };
    private final Messenger replyMessenger = new Messenger(incomingHandler);

    private ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            AVerLog.i("Service is connected");

            // This must be set before the registration command, because sendMessage silently drops
            // messages while serviceMessenger is null.
            serviceMessenger = new Messenger(service);
            try {
                // register this client with the service
                sendCommand(9991);
            } catch (RemoteException ex) {
               AVerLog.e(ex);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Clearing the messenger makes sendMessage drop messages until the next connection.
            // bound stays true, so a later unbind still calls unbindService.
            AVerLog.i("Service is disconnected");
            // This is called when the connection with the service has been
            // unexpectedly disconnected — that is, its process crashed.
            serviceMessenger = null;
        }
    };

    private Context context;
    private Class<? extends Object> serviceClass;

    public ServiceManager(Context context, Class<? extends Object> serviceTobeMonitored, Handler clientHandler) {
        AVerLog.d("Creating ServiceManager");
        this.context = context;
        this.serviceClass = serviceTobeMonitored;
        this.clientHandler = clientHandler;

        if (isServiceRunning() == true) bindServiceInternal();
    }

    public void start() {
        // Binding uses flags 0, which does not create the service, so the service is started first
        // when it is not already running.
        if (isServiceRunning() == false) startServiceInternal();
        if (bound == false) bindServiceInternal();
    }

    public void stop() {
        // Unbinding comes first so the unregistration command goes out while the binding and
        // messenger are still in place.
        unbindServiceInternal();
        stopServiceInternal();
    }

    public void unbind() {
        unbindServiceInternal();
    }

    public void bind() {
        bindServiceInternal();
    }

    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name against each entry from getRunningServices, and an entry with pid
        // 0 does not count as running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.pid != 0) {
                    AVerLog.d("Got running service: " +service.service.getClassName() + "(" + service.pid + ")");
                    return true;
                }
            }
        }
        return false;
    }

    public void sendMessage(Message msg) throws RemoteException {
        // Returns without error when unbound or not yet connected, so a caller cannot tell a
        // dropped message from a sent one.
        if (bound == false) return;
        if (serviceMessenger == null) return;

        msg.replyTo = replyMessenger;
        serviceMessenger.send(msg);
    }

    public void sendCommand(int commandId) throws RemoteException {
        Message msg = Message.obtain(null, commandId);
        sendMessage(msg);
    }

    private synchronized void startServiceInternal() {
        context.startService(new Intent(context, serviceClass));
    }

    private synchronized void stopServiceInternal() {
        context.stopService(new Intent(context, serviceClass));
    }

    private synchronized void bindServiceInternal() {

        // The result only says whether the bind request was accepted. The messenger arrives later
        // in onServiceConnected.
        bound = context.bindService(new Intent(context, serviceClass), serviceConnection, 0);

        if (bound) {
            AVerLog.i("service is bound");
        } else {
            AVerLog.e("can't bind service");
        }
    }
    private synchronized void unbindServiceInternal() {
        // The guard makes repeated unbind calls no-ops. The unregistration is sent before bound is
        // cleared, because sendMessage refuses to send once bound is false.
        if (bound == true ) {
            // unregister this client from the service
            if (serviceMessenger != null) {
                try {
                    sendCommand(9992);
                } catch (RemoteException ex) {
                    AVerLog.e(ex);
                }
            }

            context.unbindService(serviceConnection);
            bound = false;
            AVerLog.i("Unbinding.");
        }
    }
}
