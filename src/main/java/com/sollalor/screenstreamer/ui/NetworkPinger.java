/*
 * Checks internet reachability by running the system ping binary once, off the calling thread, and
 * passes the outcome to a PingResultListener.
 */
package com.sollalor.screenstreamer.ui;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkPinger {

    public NetworkPinger(PingResultListener listener) {
        pingResultListener = listener;
    }

    public void checkConnectivity() {
        // A daemon timer runs one task after 100 ms and cancels itself as that task starts, so it
        // never repeats. The listener is therefore called on the timer thread, not the caller's.
        final Timer checkNetworkTimer = new Timer(true);
        checkNetworkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkNetworkTimer.cancel();
                Runtime runtime = Runtime.getRuntime();
                try {
                    // An exit status of 0 counts as online; any other status, or a failure to
                    // start or wait on the process, reports false.
                    Process process = runtime.exec("/system/bin/ping -c 3 8.8.8.8");
                    int exitValue = process.waitFor();
                    pingResultListener.onPingResult((exitValue == 0));
                } catch (IOException | InterruptedException e) {
                    pingResultListener.onPingResult(false);
                }
            }
        }, 100L);
    }

    public interface PingResultListener {
        void onPingResult(boolean pingResult);
    }

    private PingResultListener pingResultListener;

}
