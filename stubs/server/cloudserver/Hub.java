/*
 * Stand-in for the SignalR hub "RfHub" of the client gateway (ASP.NET SignalR, protocol 1.3), over
 * long polling only, as the app's SignalR client (signalr4j) speaks it under /signalr: negotiate,
 * connect, reconnect, poll, send and abort. A connection belongs to the client whose .ASPXAUTH
 * cookie (from the full profile: user and device) it negotiated with. Its subscription envelope
 * (SendEnvelope, message type 2) lists the shares it watches and its user; after that, each change
 * that another client makes to a listed share of which the user is a member reaches it as a
 * ReciveEnvelope call whose message is the share id.
 */
package cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class Hub {
    /** How long a poll waits for a change; the client gives up on a read after 15 s. */
    private static final long POLL_MS = 5_000;
    /** A connection that has not polled for this long is gone: the client dropped it unannounced. */
    private static final long DISCONNECT_MS = 30_000;

    private static final class Connection {
        final String id = UUID.randomUUID().toString(), token = UUID.randomUUID().toString();
        final String user, device;
        final Set<String> shares = new HashSet<>();
        final List<JsonObject> calls = new ArrayList<>();
        String receiver;
        long messageId, seen = System.currentTimeMillis();

        Connection(String user, String device) {
            this.user = user;
            this.device = device;
        }
    }

    private final Map<String, Connection> connections = new HashMap<>();
    private long lastPush;

    synchronized CloudServer.Reply handle(String action, Map<String, String> query, byte[] body, String cookie) throws Exception {
        if (action.equals("negotiate")) {
            String[] client = client(cookie);
            if (client == null) {
                return reply(401, null);
            }
            Connection c = new Connection(client[0], client[1]);
            connections.put(c.token, c);
            JsonObject o = new JsonObject();
            o.addProperty("Url", "/signalr");
            o.addProperty("ConnectionToken", c.token);
            o.addProperty("ConnectionId", c.id);
            o.addProperty("KeepAliveTimeout", 20.0);
            o.addProperty("DisconnectTimeout", DISCONNECT_MS / 1000.0);
            o.addProperty("TryWebSockets", false);
            o.addProperty("ProtocolVersion", "1.3");
            return reply(200, o);
        }
        Connection c = connections.get(query.get("connectionToken"));
        if (c == null) {
            return disconnect();
        }
        c.seen = System.currentTimeMillis();
        switch (action) {
            case "connect":
            case "reconnect":
                return messages(c, true);
            case "poll":
                long end = c.seen + POLL_MS;
                for (long left = POLL_MS; c.calls.isEmpty() && connections.get(c.token) == c && left > 0; left = end - System.currentTimeMillis()) {
                    wait(left);
                }
                if (connections.get(c.token) != c) {
                    return disconnect();
                }
                c.seen = System.currentTimeMillis();
                return messages(c, false);
            case "send":
                return send(c, new String(body, StandardCharsets.UTF_8));
            case "abort":
                connections.remove(c.token);
                notifyAll();
                return reply(200, null);
            default:
                return reply(404, null);
        }
    }

    /** The hub method the client calls: SendEnvelope, whose type 2 subscribes to shares. */
    private CloudServer.Reply send(Connection c, String form) throws Exception {
        String data = "";
        for (String pair : form.split("&")) {
            if (pair.startsWith("data=")) {
                data = pair.substring(5);
            }
        }
        JsonObject call = new JsonParser().parse(URLDecoder.decode(data, "UTF-8")).getAsJsonObject();
        JsonObject result = new JsonObject();
        result.addProperty("I", call.get("I").getAsString());
        if (!call.get("H").getAsString().equalsIgnoreCase("RfHub") || !call.get("M").getAsString().equals("SendEnvelope")) {
            result.addProperty("E", "No such hub method");
            return reply(200, result);
        }
        JsonObject envelope = call.getAsJsonArray("A").get(0).getAsJsonObject();
        if (envelope.get("MessageType").getAsInt() == 2) {
            JsonObject subscription = new JsonParser().parse(envelope.get("Message").getAsString()).getAsJsonObject();
            c.shares.clear();
            for (JsonElement share : subscription.getAsJsonArray("ShareList")) {
                c.shares.add(share.getAsString());
            }
            c.receiver = subscription.get("UserId").getAsString();
        }
        return reply(200, result);
    }

    /** Tells the connections that watch the share, of its members and other devices, of a change. */
    synchronized void changed(String shareId, Set<String> members, String device) {
        long now = System.currentTimeMillis();
        connections.values().removeIf(c -> now - c.seen > DISCONNECT_MS);
        for (Connection c : connections.values()) {
            if (c.shares.contains(shareId) && members.contains(c.user) && !Objects.equals(device, c.device)) {
                JsonObject envelope = new JsonObject();
                envelope.addProperty("Message", shareId);
                envelope.addProperty("RnaReciver", c.receiver);
                JsonArray args = new JsonArray();
                args.add(envelope);
                JsonObject call = new JsonObject();
                call.addProperty("H", "RfHub");
                call.addProperty("M", "ReciveEnvelope");
                call.add("A", args);
                if (!c.calls.contains(call)) {
                    c.calls.add(call);
                    lastPush = now;
                }
            }
        }
        notifyAll();
    }

    synchronized boolean listening(String shareId, String mail) {
        for (Connection c : connections.values()) {
            if (c.user.equals(mail) && c.shares.contains(shareId)) {
                return true;
            }
        }
        return false;
    }

    synchronized long lastPush() {
        return lastPush;
    }

    /** User and device of the .ASPXAUTH cookie, or null. */
    private static String[] client(String cookie) throws Exception {
        for (String pair : cookie == null ? new String[0] : cookie.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals(".ASPXAUTH")) {
                String[] client = new String(Base64.getUrlDecoder().decode(URLDecoder.decode(nameValue[1], "UTF-8")), StandardCharsets.UTF_8).split(" ", 2);
                return client.length == 2 ? client : null;
            }
        }
        return null;
    }

    /** Hands the waiting calls over: a message id, and S on the answer to connect and reconnect. */
    private CloudServer.Reply messages(Connection c, boolean start) {
        JsonObject o = new JsonObject();
        JsonArray calls = new JsonArray();
        if (!c.calls.isEmpty()) {
            lastPush = System.currentTimeMillis();
        }
        for (JsonObject call : c.calls) {
            calls.add(call);
        }
        c.calls.clear();
        o.addProperty("C", Long.toString(++c.messageId));
        if (start) {
            o.addProperty("S", 1);
        }
        o.add("M", calls);
        return reply(200, o);
    }

    private static CloudServer.Reply disconnect() {
        JsonObject o = new JsonObject();
        o.addProperty("D", 1);
        return reply(200, o);
    }

    private static CloudServer.Reply reply(int status, JsonObject body) {
        return new CloudServer.Reply(status, body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }
}
