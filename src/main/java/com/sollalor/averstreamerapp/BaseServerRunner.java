/*
 * Placeholder server task: both constructors ignore their activity and socket, and run returns
 * immediately.
 */
package com.sollalor.averstreamerapp;

import java.net.DatagramSocket;
import java.net.ServerSocket;

public class BaseServerRunner implements Runnable {
    /**
     * Fixed port constant; nothing in this class opens it.
     */
    public static final int PORT = 5001;

    public BaseServerRunner(AbstractScreenStreamer activity, ServerSocket serverSocket)
    {
    }

    public BaseServerRunner(AbstractScreenStreamer activity, DatagramSocket socket) {
    }

    @Override
    public void run() {
    }
}
