/*
 * Tests TwitchIrcClient against a small IRC peer on a loopback ServerSocket, run in a daemon
 * thread. The peer records each line the client sends and answers two of them. It answers NICK
 * with the 001 and 004 welcome lines. It answers "JOIN #streamer" with a join echo, a tagged
 * PRIVMSG, a CLEARCHAT and a PING. The client's listeners push strings into events, which the test
 * polls in arrival order. The lines the peer received are then checked for the PASS, the tags
 * capability request before the JOIN, and the PONG answer. tearDown disconnects and disposes of
 * the client before it closes the server.
 */
package com.sollalor.libs.TwitchLibs.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollalor.libs.TwitchLibs.json.TwitchToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Twitch chat through TwitchIrcClient against a tiny IRC peer on this machine: the client logs in
 * with the OAuth password, joins the channel, and the peer's chat lines reach the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitchIrcClientTest {
    private ServerSocket server;
    private TwitchIrcClient client;

    @After
    public void tearDown() throws Exception {
        // The client is disconnected and disposed of before the server is closed; closing the
        // server ends the peer's readLine loop through an exception.
        if (client != null) {
            client.disconnect();
            client.dispose();
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void joinsChannelAndChatLinesReachListeners() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // received holds every line the client sent to the peer; events holds the listener calls
        // in the order they happened.
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        // The token "tok123" is expected to reach the peer as the password "oauth:tok123".
        client = new TwitchIrcClient("viewer", new TwitchToken("tok123"));
        client.setMessageListener(new TwitchIrcClient.MessageListener() {
            @Override
            public void onMessage(String channel, ChatUser user, String message) {
                // The channel arrives with its "#", and the sender's name comes from the
                // display-name tag ("Alice"), not from the login.
                events.add("message " + channel + " " + user.displayName + " " + message);
            }
        });
        client.setClearChatListener(new TwitchIrcClient.ClearChatListener() {
            @Override
            public void onClearChat(String channel, String user) {
                // Per the assertion below, the clear-chat listener gets the channel without its
                // "#" ("streamer").
                events.add("clear " + channel + " " + user);
            }
        });
        client.setEventListener(new TwitchIrcClient.ChannelEventListener() {
            @Override
            public void onChannelJoin(String channel, String login) {
                events.add("joined " + channel);
            }

            @Override
            public void onChannelEvent(String channel, String sender, String login, String hostname) {
            }

            @Override
            public void onChannelPart(String channel, String login) {
                events.add("left " + channel);
            }
        });

        Thread peer = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
                String line;
                while ((line = in.readLine()) != null) {
                    received.add(line);
                    if (line.startsWith("NICK ")) {
                        // Lines end in CRLF, and flush() is called explicitly because an
                        // autoflushing PrintWriter flushes only on println, not on print.
                        out.print(":tmi.twitch.tv 001 viewer :Welcome, GLHF!\r\n");
                        // PircBot's connect returns once it reads the 004 line, so this reply is
                        // what lets connect complete.
                        out.print(":tmi.twitch.tv 004 viewer :-\r\n");
                        out.flush();
                    } else if (line.equals("JOIN #streamer")) {
                        out.print(":viewer!viewer@viewer.tmi.twitch.tv JOIN #streamer\r\n");
                        out.print("@badges=;color=#0000FF;display-name=Alice;emotes=;user-type= "
                                + ":alice!alice@alice.tmi.twitch.tv PRIVMSG #streamer :hello world\r\n");
                        out.print(":tmi.twitch.tv CLEARCHAT #streamer :alice\r\n");
                        out.print("PING :tmi.twitch.tv\r\n");
                        out.flush();
                    }
                }
            } catch (Exception ignored) {
                // the socket closes when the test ends
            }
        });
        // As a daemon thread, the peer cannot keep the JVM alive if its socket never closes.
        peer.setDaemon(true);
        peer.start();

        // PircBot's connect, to this machine; the client's own connect() names Twitch's host.
        client.connect("127.0.0.1", server.getLocalPort(), client.getOAuthPassword());
        assertTrue(client.isConnected());
        client.joinTwitchChannel("streamer");

        // Each poll waits up to 5 s, and the order (joined, message, clear) follows the order the
        // peer sent the lines.
        assertEquals("joined #streamer", events.poll(5, TimeUnit.SECONDS));
        assertEquals("message #streamer Alice hello world", events.poll(5, TimeUnit.SECONDS));
        assertEquals("clear streamer alice", events.poll(5, TimeUnit.SECONDS));

        // The peer saw the OAuth password, the tag capabilities and the join, in that order.
        assertEquals("PASS oauth:tok123", received.poll(5, TimeUnit.SECONDS));
        boolean tags = false;
        String line;
        // Lines between PASS and the JOIN, such as NICK, USER and CAP, are skipped while the loop
        // notes whether the tags capability was requested.
        while ((line = received.poll(5, TimeUnit.SECONDS)) != null && !line.equals("JOIN #streamer")) {
            tags |= line.equals("CAP REQ :twitch.tv/tags");
        }
        assertTrue(tags);
        assertEquals("JOIN #streamer", line);
        // The server's keep-alive is answered.
        while ((line = received.poll(5, TimeUnit.SECONDS)) != null && !line.startsWith("PONG")) {
        }
        assertEquals("PONG :tmi.twitch.tv", line);
    }
}
