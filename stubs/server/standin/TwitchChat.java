/*
 * Stand-in for the streaming services' servers: Twitch chat (irc.twitch.tv:6667), a line-based
 * IRC server. A client logs in with PASS oauth:<token of its Twitch account> and NICK, may ask
 * for the twitch.tv capabilities, joins and parts channels, and each PRIVMSG to a channel reaches
 * the channel's other members. Part of StandInServer.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class TwitchChat {
    private static final String HOST = "tmi.twitch.tv";

    private final StandInServer server;
    private final ServerSocket socket;
    private final Map<String, Set<Client>> channels = new ConcurrentHashMap<>();

    TwitchChat(StandInServer server, InetSocketAddress address) throws IOException {
        this.server = server;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(address);
        Thread accept = new Thread(this::acceptLoop, "stand-in chat");
        accept.setDaemon(true);
        accept.start();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The nick of each connection now in a channel ("#name"). */
    public List<String> members(String channel) {
        List<String> nicks = new ArrayList<>();
        for (Client c : channels.getOrDefault(channel, Set.of())) {
            nicks.add(c.nick);
        }
        return nicks;
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(new Client(s)::run, "stand-in chat client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private final class Client {
        private final Socket s;
        private Writer out;
        private String pass;
        private String nick;
        private TwitchApi.User user;
        private boolean tags;

        Client(Socket s) {
            this.s = s;
        }

        void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
                    StandardCharsets.UTF_8))) {
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                String line;
                while ((line = in.readLine()) != null) {
                    if (!handle(line)) {
                        break;
                    }
                }
            } catch (IOException ignored) {
            } finally {
                for (Map.Entry<String, Set<Client>> ch : channels.entrySet()) {
                    if (ch.getValue().remove(this)) {
                        send(ch.getKey(), ":" + prefix() + " PART " + ch.getKey());
                    }
                }
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }

        private String prefix() {
            return nick + "!" + nick + "@" + nick + "." + HOST;
        }

        private synchronized void write(String line) {
            try {
                out.write(line + "\r\n");
                out.flush();
            } catch (IOException ignored) {
            }
        }

        /** Handles one line; false ends the connection. */
        private boolean handle(String line) {
            String[] w = line.split(" ", 2);
            String cmd = w[0].toUpperCase();
            String arg = w.length > 1 ? w[1] : "";
            switch (cmd) {
                case "PASS":
                    pass = arg.startsWith("oauth:") ? arg.substring(6) : arg;
                    return true;
                case "NICK":
                    nick = arg.trim().toLowerCase();
                    user = server.twitch.userOf(pass);
                    if (user == null || !user.name.equals(nick)) {
                        write(":" + HOST + " NOTICE * :Login authentication failed");
                        return false;
                    }
                    write(":" + HOST + " 001 " + nick + " :Welcome, GLHF!");
                    write(":" + HOST + " 002 " + nick + " :Your host is " + HOST);
                    write(":" + HOST + " 003 " + nick + " :This server is rather new");
                    write(":" + HOST + " 004 " + nick + " :-");
                    write(":" + HOST + " 375 " + nick + " :-");
                    write(":" + HOST + " 372 " + nick + " :You are in a maze of twisty passages.");
                    write(":" + HOST + " 376 " + nick + " :>");
                    return true;
                case "USER":
                    return true;
                case "CAP":
                    String caps = arg.substring(arg.indexOf(':') + 1);
                    tags |= caps.contains("twitch.tv/tags");
                    write(":" + HOST + " CAP * ACK :" + caps);
                    return true;
                case "PING":
                    write(":" + HOST + " PONG " + HOST + " " + arg);
                    return true;
                case "QUIT":
                    return false;
                default:
                    break;
            }
            if (user == null) {
                write(":" + HOST + " 451 * :You have not registered");
                return true;
            }
            if (cmd.equals("JOIN")) {
                for (String ch : arg.trim().split(",")) {
                    Set<Client> members = channels.computeIfAbsent(ch.toLowerCase(),
                            c -> new CopyOnWriteArraySet<>());
                    members.add(this);
                    // JOIN lines, and the PART lines sent elsewhere, go to every member whether or
                    // not it requested the twitch.tv/membership capability. Twitch chat sends them
                    // only to clients that requested it.
                    send(ch.toLowerCase(), ":" + prefix() + " JOIN " + ch.toLowerCase());
                    write(":" + nick + "." + HOST + " 353 " + nick + " = " + ch + " :" + nick);
                    write(":" + nick + "." + HOST + " 366 " + nick + " " + ch + " :End of /NAMES list");
                }
            } else if (cmd.equals("PART")) {
                String ch = arg.trim().toLowerCase();
                send(ch, ":" + prefix() + " PART " + ch);
                channels.getOrDefault(ch, Set.of()).remove(this);
            } else if (cmd.equals("PRIVMSG")) {
                int colon = arg.indexOf(" :");
                String target = (colon < 0 ? arg : arg.substring(0, colon)).trim().toLowerCase();
                String text = colon < 0 ? "" : arg.substring(colon + 2);
                if (!channels.getOrDefault(target, Set.of()).contains(this)) {
                    return true;
                }
                String userType = target.substring(1).equals(nick) ? "broadcaster" : "";
                // These tags carry only these fields, with fixed badge, mod, subscriber and turbo
                // values. Twitch chat also sends fields such as room-id, id and tmi-sent-ts, and
                // it reports the sender's real status.
                String tagPrefix = "@badges=" + (userType.isEmpty() ? "" : "broadcaster/1")
                        + ";color=;display-name=" + user.displayName + ";emotes=;mod=0;subscriber=0"
                        + ";turbo=0;user-id=" + user.id + ";user-type= ";
                for (Client c : channels.get(target)) {
                    if (c != this) {
                        c.write((c.tags ? tagPrefix : "") + ":" + prefix() + " PRIVMSG " + target + " :" + text);
                    }
                }
            }
            return true;
        }

        /** Sends a membership line to the channel's members, and to this client itself. */
        private void send(String channel, String line) {
            for (Client c : channels.getOrDefault(channel, Set.of())) {
                c.write(line);
            }
            if (!channels.getOrDefault(channel, Set.of()).contains(this)) {
                write(line);
            }
        }
    }
}
