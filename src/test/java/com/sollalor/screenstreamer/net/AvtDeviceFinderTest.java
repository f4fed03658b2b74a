/*
 * Sends four UDP replies to a local port before discovery starts, then checks which of them
 * AvtDeviceFinder.discover returns. The finder has to accept keys in either letter case, drop a
 * duplicate device, skip broken JSON and fill in a missing port.
 */
package com.sollalor.screenstreamer.net;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class AvtDeviceFinderTest {

    @Test
    public void discoverParsesRepliesAndDropsDuplicatesAndBadJson() throws Exception {
        int port;
        // Binding to port 0 borrows a free port number, and closing the socket right away leaves
        // that number for both the finder and the replies.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        AvtDeviceFinder finder = new AvtDeviceFinder("127.0.0.1", port, "test", null);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket sender = new DatagramSocket()) {
            for (String reply : new String[] {
                    "{\"Name\":\"cam\",\"IP\":\"127.0.0.1\",\"PORT\":9000,\"Type\":2}",
                    "{\"name\":\"cam\",\"ip\":\"127.0.0.1\",\"port\":9000,\"type\":2}",
                    "{broken",
                    "{\"name\":\"box\",\"ip\":\"127.0.0.2\"}"}) {
                byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                sender.send(new DatagramPacket(data, data.length, local, port));
            }
            List<AvtDeviceFinder.Device> found = finder.discover(600);
            // The second reply differs from the first only in the case of its keys, so two devices
            // remain out of four packets.
            assertEquals(2, found.size());
            assertEquals(new AvtDeviceFinder.Device("cam", "127.0.0.1", 9000, 2), found.get(0));
            assertEquals("box", found.get(1).getName());
            // The last reply names no port, and the test expects 8888 for it.
            assertEquals(8888, found.get(1).getPort());
        }
    }
}
