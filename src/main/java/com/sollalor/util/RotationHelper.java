/*
 * Registers itself for configuration-changed broadcasts when built. On each broadcast it passes
 * the current Configuration on through onConfigurationChanged. release unregisters it once and
 * clears the context; finalize calls release as a fallback.
 */
package com.sollalor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

public class RotationHelper extends BroadcastReceiver {
    public SingleEventHandler<Configuration> onConfigurationChanged = new SingleEventHandler<Configuration>();

    private Context m_context;

    public RotationHelper(Context context) {
        m_context = context;
        init();
    }

    public synchronized void release() {
        if (m_context != null) {
            m_context.unregisterReceiver(this);
            m_context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AVerLog.in();

        // The Configuration comes from the receiving context's resources, not from the intent.
        onConfigurationChanged.fireEvent(this, context.getResources().getConfiguration());
    }

    @Override
    protected void finalize() throws Throwable {
        release();

        super.finalize();
    }

    private synchronized void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CONFIGURATION_CHANGED");

        if (m_context != null) {
            m_context.registerReceiver(this, filter);
        }
    }
}
