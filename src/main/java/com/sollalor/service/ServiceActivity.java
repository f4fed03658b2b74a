/*
 * Ties one service's binding to this activity's lifecycle through a lazily created ServiceManager.
 * onStart creates the manager and reports a service that is already running. onResume binds, while
 * onPause, onStop and onRestart unbind. startService and stopService start or stop the service and
 * fire the matching callback.
 */
package com.sollalor.service;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

public abstract class ServiceActivity extends FragmentActivity {

    private ServiceManager serviceManager;
    protected abstract Class<? extends Object> getServiceClass();
    protected abstract Handler getMessageHandler();
    protected abstract void onServiceStarted();
    protected abstract void onServiceStopped();

    @Override
    protected void onStart() {
        super.onStart();

        // A null service class leaves serviceManager null, which makes every later lifecycle hook
        // and startService or stopService a no-op.
        if (getServiceClass() == null) return;
        if (serviceManager == null) {
            // The application context is passed, so the manager keeps no reference to this
            // activity.
            serviceManager = new ServiceManager(getApplicationContext(), getServiceClass(), getMessageHandler());
        }

        if (serviceManager.isServiceRunning() == true) {
            serviceManager.bind();
            onServiceStarted();
        }


    }
    @Override
    protected void onRestart()  {
        super.onRestart();

        if (serviceManager == null) return;
        serviceManager.unbind();
    }

    @Override
    protected void onStop()  {
        super.onStop();

        if (serviceManager == null) return;
        serviceManager.unbind();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (serviceManager == null) return;
        serviceManager.unbind();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (serviceManager == null) return;
        serviceManager.bind();
    }

    public void startService() {

        if (serviceManager == null) return;
        serviceManager.start();
        onServiceStarted();
    }

    public void stopService() {

        if (serviceManager == null) return;
        serviceManager.stop();
        onServiceStopped();
    }

}
