/*
 * Stand-in for the cloud servers that the app talks to, which cannot be had here: the client
 * gateway (profile, full profile, catch-up journal, public links) and the file cache (create,
 * delete, rename, lock, new versions, chunked uploads, downloads, conversion to PDF of the text of
 * text files and zip-based office files; what it cannot read is refused) of one domain,
 * on one HTTPS port of this machine, and the gateway's SignalR hub (Hub). Its state is held in
 * memory while it runs. The wire format is the one the app's model classes write and read. The user
 * of a request is the "mail" claim of its bearer token, the client its "device_id" claim; the
 * token's signature is not checked.
 *
 * Run alone: java cloudserver.CloudServer <port> <domain> [user-mail ...]
 */
package cloudserver;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {
    /** Response codes of the file cache. */
    static final int DENIED = 0, SUCCESS = 1, NOT_FOUND = 4, LOCKED = 15, INVALID_POSITION = 16;

    private static final JsonFactory JSON = new JsonFactory();
    private static final Pattern FILES = Pattern.compile("/api/shares/([^/]+)/files(?:/([^/]+))?(/convert)?");
    private static final Pattern PROFILE = Pattern.compile("/api/users/([^/]+)/userprofile");

    private final String domain;
    private final HttpsServer server;
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Node> links = new HashMap<>();
    private final Hub hub = new Hub();
    /** The device of the request being served; null while a seed call below changes the state. */
    private String origin;
    /** Sizes the file cache announces for files it cannot hold (see announce). */
    private final Map<String, Long> announced = new HashMap<>();

    /**
     * A slow link: while set, a download sends its headers and the first half of its bytes, then
     * waits until this latch opens (at most a minute) before sending the rest.
     */
    public volatile java.util.concurrent.CountDownLatch downloadsHeld;

    private CloudServer(int port, String domainName) throws Exception {
        server = https(new InetSocketAddress("127.0.0.1", port));
        server.createContext("/", this::handle);
        domain = domainName.replace("*", Integer.toString(server.getAddress().getPort()));
    }

    /** An HTTPS server on port (0: a free one) of 127.0.0.1, with the stand-ins' certificate. */
    static HttpsServer https(InetSocketAddress address) throws Exception {
        String keyStore = System.getProperty("cloudserver.dir", "stubs/server") + "/cloud.p12", password = "changeit";
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    /**
     * Starts the server of domainPattern on port (0: a free one); a '*' in the pattern stands for
     * the port, so "cloud.test:*" gives the domain "cloud.test:43123".
     */
    public static CloudServer start(int port, String domainPattern) throws Exception {
        CloudServer cloud = new CloudServer(port, domainPattern);
        cloud.server.start();
        return cloud;
    }

    public static void main(String[] args) throws Exception {
        CloudServer cloud = start(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            cloud.user(args[i]);
        }
        System.out.println("cloud servers of " + cloud.domain + " on https://127.0.0.1:" + cloud.port());
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The domain the app is given, host and port. */
    public String domain() {
        return domain;
    }

    // ---------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------

    public static final class Profile {
        final String id = UUID.randomUUID().toString();
        final String email;
        public String firstName = "", lastName = "", picture, title, telephone, company;

        Profile(String email) {
            this.email = email;
        }
    }

    static final class Share {
        final String id, name, aclToken = UUID.randomUUID().toString();
        final Set<String> members = new LinkedHashSet<>();
        /** The journal: every node by internal name, with the tick of its last change. */
        final Map<String, Node> nodes = new LinkedHashMap<>();
        String companyId, companyName;
        long tick;

        Share(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final class Node {
        public String shareId, internalName, parentId, publicName, uploadName, user, lockedBy, hash;
        public long size, creationTime, lastAccessTime, lastWriteTime, tick, shareTick, createTick, updateTick;
        public int attributes;
        public boolean file, deleted, locked;

        Node copy() {
            Node n = new Node();
            n.shareId = shareId; n.internalName = internalName; n.parentId = parentId; n.publicName = publicName;
            n.uploadName = uploadName; n.user = user; n.lockedBy = lockedBy; n.hash = hash; n.size = size;
            n.creationTime = creationTime; n.lastAccessTime = lastAccessTime; n.lastWriteTime = lastWriteTime;
            n.tick = tick; n.shareTick = shareTick; n.createTick = createTick; n.updateTick = updateTick;
            n.attributes = attributes; n.file = file; n.deleted = deleted; n.locked = locked;
            return n;
        }
    }

    /** A file whose bytes are on their way: created or a new version, finished by its last chunk. */
    static final class Upload {
        final String shareId;
        final Node node;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Upload(String shareId, Node node) {
            this.shareId = shareId;
            this.node = node;
        }
    }

    /** The user's profile, made with a personal share the first time the user is seen. */
    public synchronized Profile user(String mail) {
        Profile profile = profiles.get(mail);
        if (profile == null) {
            profile = new Profile(mail);
            profiles.put(mail, profile);
            share(mail, "My files");
        }
        return profile;
    }

    /**
     * A new share of one member, holding its root folder: the node named by the share's id, which
     * takes the entries made at the top of the share. The root has no parent (not itself: the app
     * lists a folder's entries by parent, so a root of its own would list itself).
     */
    public synchronized String share(String mail, String name) {
        origin = null;
        Share share = new Share(UUID.randomUUID().toString(), name);
        share.members.add(mail);
        shares.put(share.id, share);
        Node root = new Node();
        root.shareId = share.id;
        root.internalName = share.id;
        root.parentId = null;
        root.publicName = name;
        root.attributes = 16;
        root.user = mail;
        root.creationTime = root.lastWriteTime = root.lastAccessTime = System.currentTimeMillis();
        change(share, root);
        return share.id;
    }

    /** A new folder (bytes null) or file in parentId, as another client would add it. */
    public synchronized String add(String shareId, String parentId, String name, byte[] bytes, String mail) throws Exception {
        origin = null;
        Share share = shares.get(shareId);
        Node node = new Node();
        node.shareId = shareId;
        node.internalName = UUID.randomUUID().toString();
        node.parentId = parentId;
        node.publicName = name;
        node.user = mail;
        node.file = bytes != null;
        node.attributes = node.file ? 32 : 16;
        node.creationTime = node.lastWriteTime = node.lastAccessTime = System.currentTimeMillis();
        if (node.file) {
            node.uploadName = UUID.randomUUID().toString();
            node.size = bytes.length;
            node.hash = md5(bytes);
            contents.put(node.uploadName, bytes);
        }
        change(share, node);
        return node.internalName;
    }

    /**
     * A file larger than anything the stand-in holds: its download announces size bytes in its
     * headers and then ends without them.
     */
    public synchronized void announce(String shareId, String internalName, long size) {
        Node node = shares.get(shareId).nodes.get(internalName);
        announced.put(node.uploadName, size);
    }

    /** Renames a node, as another client would. */
    public synchronized void rename(String shareId, String internalName, String name) {
        origin = null;
        Share share = shares.get(shareId);
        Node node = share.nodes.get(internalName);
        node.publicName = name;
        change(share, node);
    }

    /** Adds a member to a share, from the given company. */
    public synchronized void invite(String shareId, String mail, String companyId, String companyName) {
        Share share = shares.get(shareId);
        share.members.add(mail);
        share.companyId = companyId;
        share.companyName = companyName;
        user(mail);
    }

    public synchronized List<String> sharesOf(String mail) {
        user(mail);
        List<String> ids = new ArrayList<>();
        for (Share share : shares.values()) {
            if (share.members.contains(mail)) {
                ids.add(share.id);
            }
        }
        return ids;
    }

    /** The stored bytes of a file, or null. */
    public synchronized byte[] content(String shareId, String internalName) {
        Node node = shares.get(shareId).nodes.get(internalName);
        return node == null || node.deleted ? null : contents.get(node.uploadName);
    }

    /** The current state of a node, or null. */
    public synchronized Node node(String shareId, String internalName) {
        Node node = shares.get(shareId).nodes.get(internalName);
        return node == null ? null : node.copy();
    }

    /** Whether a connection of the user listens on the hub to the changes of the share. */
    public boolean listening(String shareId, String mail) {
        return hub.listening(shareId, mail);
    }

    /** When the hub last queued a change for a client or handed one over (0: never). */
    public long lastPush() {
        return hub.lastPush();
    }

    /** Journals a change of node: it gets the share's next tick, and the other clients hear of it. */
    private void change(Share share, Node node) {
        share.tick++;
        node.shareTick = share.tick;
        node.updateTick = share.tick;
        if (node.createTick == 0) {
            node.createTick = share.tick;
        }
        node.tick++;
        share.nodes.put(node.internalName, node);
        hub.changed(share.id, share.members, origin);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        /** A download's length, when it differs from the bytes held (announce); else -1. */
        long length = -1;
        boolean download;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    interface JsonBody {
        void write(JsonGenerator g) throws IOException;
    }

    static Reply json(int status, JsonBody body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator g = JSON.createGenerator(out)) {
            body.write(g);
        }
        return new Reply(status, out.toByteArray(), "application/json; charset=utf-8");
    }

    static Reply text(int status, String message) {
        return new Reply(status, message.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange, body);
        } catch (Exception e) {
            reply = text(500, String.valueOf(e));
        }
        if (reply.download && (reply.length >= 0 || downloadsHeld != null)) {
            sendDownload(exchange, reply);
            return;
        }
        send(exchange, reply);
    }

    static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (method.equals("GET") && path.startsWith("/link/")) {
            return publicLink(path.substring(6));
        }
        if (path.startsWith("/signalr/")) {
            return hub.handle(path.substring(9), query, body, exchange.getRequestHeaders().getFirst("Cookie"));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = bearerClaim(authorization, "mail");
        if (user == null) {
            return text(401, "No valid bearer token");
        }
        synchronized (this) {
            user(user);
            origin = bearerClaim(authorization, "device_id");
            Matcher m;
            if ((m = PROFILE.matcher(path)).matches()) {
                return profile(user, URLDecoder.decode(m.group(1), "UTF-8"), method.equals("PUT") ? body : null);
            }
            if (method.equals("GET") && path.equals("/api/client/fullprofile")) {
                return fullProfile(user, exchange);
            }
            if (method.equals("GET") && path.equals("/api/client/catchup")) {
                return catchUp(user, query);
            }
            if (method.equals("POST") && path.equals("/api/publiclinks")) {
                return createLink(user, body, exchange);
            }
            if (method.equals("PUT") && path.startsWith("/upload/")) {
                return chunk(path.substring(8), exchange.getRequestHeaders().getFirst("Content-Range"), body);
            }
            if ((m = FILES.matcher(path)).matches()) {
                Share share = shares.get(m.group(1));
                if (share == null || !share.members.contains(user)) {
                    return text(404, "No such share");
                }
                String name = m.group(2);
                if (m.group(3) != null && method.equals("GET")) {
                    return convert(share, name, query.get("fileName"));
                }
                if (name == null && method.equals("POST")) {
                    return create(user, share, event(body), exchange);
                }
                if (name != null && method.equals("GET")) {
                    return download(share, name);
                }
                if (name != null && method.equals("DELETE")) {
                    return delete(user, share, name, event(body));
                }
                if (name != null && method.equals("PUT")) {
                    return update(user, share, name, event(body), exchange);
                }
            }
        }
        return text(404, "No such endpoint: " + method + " " + path);
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    /** A claim of a bearer JWT, or null. */
    private static String bearerClaim(String authorization, String claim) {
        if (authorization == null || !authorization.toLowerCase(Locale.ROOT).startsWith("bearer ")) {
            return null;
        }
        String[] parts = authorization.substring(7).trim().split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try (JsonParser p = JSON.createParser(Base64.getUrlDecoder().decode(parts[1]))) {
            p.nextToken();
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.getCurrentName();
                p.nextToken();
                if (field.equals(claim)) {
                    return p.getText();
                }
                p.skipChildren();
            }
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1";
    }

    // ---------------------------------------------------------------------------------------------
    // Client gateway
    // ---------------------------------------------------------------------------------------------

    private Reply profile(String user, String userId, byte[] update) throws IOException {
        Profile profile = profiles.get(userId);
        if (profile == null || !profile.email.equals(user)) {
            return text(403, "Not your profile");
        }
        if (update != null) {
            Map<String, String> fields = new HashMap<>();
            try (JsonParser p = JSON.createParser(update)) {
                p.nextToken();
                while (p.nextToken() == JsonToken.FIELD_NAME) {
                    String field = p.getCurrentName();
                    p.nextToken();
                    fields.put(field, p.getCurrentToken() == JsonToken.VALUE_NULL ? null : p.getText());
                    p.skipChildren();
                }
            }
            // A profile needs a first name; the rest may be left out.
            String firstName = fields.get("FirstName");
            if (firstName == null || firstName.isEmpty()) {
                return text(400, "FirstName is required");
            }
            profile.firstName = firstName;
            profile.lastName = fields.get("LastName");
            profile.picture = fields.get("ProfilePicture");
            profile.title = fields.get("Title");
            profile.telephone = fields.get("Telephone");
        }
        return json(200, g -> {
            g.writeStartObject();
            g.writeFieldName("Data");
            writeUser(g, profile);
            g.writeEndObject();
        });
    }

    private static void writeUser(JsonGenerator g, Profile profile) throws IOException {
        g.writeStartObject();
        g.writeStringField("Id", profile.id);
        g.writeStringField("Email", profile.email);
        writeSet(g, "FirstName", profile.firstName);
        writeSet(g, "LastName", profile.lastName);
        writeSet(g, "ProfilePicture", profile.picture);
        writeSet(g, "Title", profile.title);
        writeSet(g, "Telephone", profile.telephone);
        g.writeFieldName("PrimaryCompany");
        g.writeStartObject();
        writeSet(g, "Name", profile.company);
        g.writeEndObject();
        g.writeEndObject();
    }

    /** A field that is not set is left out of the answer, as the service does. */
    private static void writeSet(JsonGenerator g, String name, String value) throws IOException {
        if (value != null) {
            g.writeStringField(name, value);
        }
    }

    private Reply fullProfile(String user, HttpExchange exchange) throws IOException {
        Profile profile = profiles.get(user);
        String cacheHost = "filecache01." + domain;
        return json(200, g -> {
            g.writeStartObject();
            g.writeFieldName("Data");
            g.writeStartObject();
            g.writeFieldName("User");
            writeUser(g, profile);
            g.writeArrayFieldStart("ManagedShares");
            Map<String, String> companies = new LinkedHashMap<>();
            for (Share share : shares.values()) {
                if (!share.members.contains(user)) {
                    continue;
                }
                if (share.companyId != null) {
                    companies.put(share.companyId, share.companyName);
                }
                g.writeStartObject();
                g.writeStringField("VshareId", share.id);
                g.writeStringField("ShareId", share.id);
                g.writeStringField("VshareName", share.name);
                g.writeStringField("ShareName", share.name);
                g.writeNumberField("LastApplyedJournalTick", share.tick);
                g.writeNumberField("Status", 1);
                g.writeBooleanField("ShareChanged", false);
                g.writeStringField("Fileshare", share.id);
                g.writeFieldName("ShareAcl");
                g.writeStartObject();
                g.writeStringField("ShareId", share.id);
                g.writeNumberField("AclType", 1);
                g.writeNumberField("ShareShareRights", 1);
                g.writeNumberField("FileShareRights", 3);
                g.writeStringField("AclToken", share.aclToken);
                g.writeStringField("ByUserId", profile.id);
                g.writeEndObject();
                g.writeBooleanField("Online", true);
                g.writeStringField("SharePath", "/" + share.name);
                g.writeNumberField("ShareType", 0);
                writeSet(g, "CompanyId", share.companyId);
                writeSet(g, "CompanyName", share.companyName);
                g.writeNullField("ParentShareId");
                g.writeNullField("InternalName");
                g.writeEndObject();
            }
            g.writeEndArray();
            // The hub's sign-in cookie: user and device of this client.
            g.writeStringField("Cookie", Base64.getUrlEncoder().encodeToString((user + " " + origin).getBytes(StandardCharsets.UTF_8)));
            for (String key : new String[]{"SharingCompanies", "AllSharingCompanies"}) {
                g.writeArrayFieldStart(key);
                for (Map.Entry<String, String> company : companies.entrySet()) {
                    g.writeStartObject();
                    g.writeStringField("CompanyId", company.getKey());
                    g.writeStringField("CompanyName", company.getValue());
                    g.writeNumberField("AssociationType", 1);
                    g.writeEndObject();
                }
                g.writeEndArray();
            }
            g.writeArrayFieldStart("FilecacheUrls");
            g.writeString(cacheHost);
            g.writeEndArray();
            g.writeEndObject();
            g.writeEndObject();
        });
    }

    /** The nodes of a share changed at or after tickfrom, oldest change first, at most ticktake. */
    private Reply catchUp(String user, Map<String, String> query) throws IOException {
        Share share = shares.get(query.get("shareId"));
        if (share == null || !share.members.contains(user) || !share.aclToken.equals(query.get("token"))) {
            return text(403, "No access to this share");
        }
        long from = Long.parseLong(query.getOrDefault("tickfrom", "0"));
        long take = Long.parseLong(query.getOrDefault("ticktake", "1000"));
        List<Node> changed = new ArrayList<>();
        for (Node node : share.nodes.values()) {
            if (node.shareTick >= from) {
                changed.add(node);
            }
        }
        changed.sort((a, b) -> Long.compare(a.shareTick, b.shareTick));
        List<Node> chunk = changed.subList(0, (int) Math.min(take, changed.size()));
        return json(200, g -> {
            g.writeStartObject();
            g.writeArrayFieldStart("RfVirtualFiles");
            for (Node node : chunk) {
                writeNode(g, node);
            }
            g.writeEndArray();
            g.writeNumberField("ShareTick", share.tick);
            g.writeNumberField("LargestTick", share.tick);
            g.writeEndObject();
        });
    }

    private Reply createLink(String user, byte[] body, HttpExchange exchange) throws IOException {
        String shareId = null, internalName = null;
        try (JsonParser p = JSON.createParser(body)) {
            p.nextToken();
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.getCurrentName();
                p.nextToken();
                if (field.equals("ShareId")) {
                    shareId = p.getText();
                } else if (field.equals("InternalName")) {
                    internalName = p.getText();
                } else {
                    p.skipChildren();
                }
            }
        }
        Share share = shares.get(shareId);
        Node node = share == null || !share.members.contains(user) ? null : share.nodes.get(internalName);
        if (node == null || node.deleted || !node.file) {
            return text(404, "No such file");
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        links.put(id, node);
        String link = "https://" + host(exchange) + "/link/" + id;
        return json(200, g -> {
            g.writeStartObject();
            g.writeFieldName("Data");
            g.writeStartObject();
            g.writeStringField("FullLink", link);
            g.writeEndObject();
            g.writeEndObject();
        });
    }

    private synchronized Reply publicLink(String id) {
        Node node = links.get(id);
        byte[] bytes = node == null || node.deleted ? null : contents.get(node.uploadName);
        return bytes == null ? text(404, "No such link") : new Reply(200, bytes, "application/octet-stream");
    }

    // ---------------------------------------------------------------------------------------------
    // File cache
    // ---------------------------------------------------------------------------------------------

    /** A ClientJournalEvent: its type, transmit id and the entry it is about. */
    static final class Event {
        int type;
        String transmitId;
        Node node;
    }

    private static Event event(byte[] body) throws IOException {
        Event event = new Event();
        try (JsonParser p = JSON.createParser(body)) {
            p.nextToken();
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.getCurrentName();
                p.nextToken();
                if (field.equals("ClientJournalEventType")) {
                    event.type = p.getIntValue();
                } else if (field.equals("TransmitId")) {
                    event.transmitId = p.getText();
                } else if (field.equals("RfVirtualFile") && p.getCurrentToken() == JsonToken.START_OBJECT) {
                    event.node = readNode(p);
                } else {
                    p.skipChildren();
                }
            }
        }
        return event;
    }

    private Reply create(String user, Share share, Event event, HttpExchange exchange) throws IOException {
        Node node = event.node;
        Node parent = node == null ? null : share.nodes.get(node.parentId);
        if (event.type != 0 || parent == null || parent.deleted || parent.file) {
            return result(NOT_FOUND, null, null, null);
        }
        node.shareId = share.id;
        node.internalName = event.transmitId;
        node.user = user;
        node.deleted = false;
        node.locked = false;
        node.lockedBy = null;
        node.tick = 0;
        node.createTick = 0;
        if (!node.file || node.size == 0) {
            node.uploadName = node.file ? event.transmitId : null;
            if (node.file) {
                contents.put(node.uploadName, new byte[0]);
            }
            change(share, node);
            return result(SUCCESS, event, null, node);
        }
        uploads.put(event.transmitId, new Upload(share.id, node));
        return result(SUCCESS, event, "https://" + host(exchange) + "/upload/" + event.transmitId, null);
    }

    private Reply update(String user, Share share, String internalName, Event event, HttpExchange exchange) throws IOException {
        Node node = share.nodes.get(internalName);
        if (node == null || node.deleted || event.node == null) {
            return result(NOT_FOUND, event, null, null);
        }
        if (node.locked && !user.equals(node.lockedBy) && event.type != 13) {
            return result(LOCKED, event, null, null);
        }
        switch (event.type) {
            case 2: // rename, or move to another folder of the share
                Node target = share.nodes.get(event.node.parentId);
                if (target == null || target.deleted || target.file) {
                    return result(NOT_FOUND, event, null, null);
                }
                node.publicName = event.node.publicName;
                node.parentId = event.node.parentId;
                node.lastWriteTime = event.node.lastWriteTime;
                break;
            case 3: // new version: its bytes follow in chunks
                Node version = node.copy();
                version.uploadName = event.transmitId;
                version.size = event.node.size;
                version.hash = event.node.hash;
                version.lastWriteTime = event.node.lastWriteTime;
                version.user = user;
                if (version.size == 0) {
                    contents.put(version.uploadName, new byte[0]);
                    share.nodes.put(internalName, version);
                    change(share, version);
                    return result(SUCCESS, event, null, version);
                }
                uploads.put(event.transmitId, new Upload(share.id, version));
                return result(SUCCESS, event, "https://" + host(exchange) + "/upload/" + event.transmitId, null);
            case 13: // lock
                if (node.locked && !user.equals(node.lockedBy)) {
                    return result(LOCKED, event, null, null);
                }
                node.locked = true;
                node.lockedBy = user;
                break;
            case 14: // unlock
                node.locked = false;
                node.lockedBy = null;
                break;
            default:
                return result(DENIED, event, null, null);
        }
        change(share, node);
        return result(SUCCESS, event, null, node);
    }

    /** Deletes a node and everything below it. */
    private Reply delete(String user, Share share, String internalName, Event event) throws IOException {
        Node node = share.nodes.get(internalName);
        if (node == null || node.deleted || node.internalName.equals(share.id)) {
            return result(NOT_FOUND, event, null, null);
        }
        if (node.locked && !user.equals(node.lockedBy)) {
            return result(LOCKED, event, null, null);
        }
        List<Node> doomed = new ArrayList<>();
        doomed.add(node);
        for (int i = 0; i < doomed.size(); i++) {
            for (Node child : share.nodes.values()) {
                if (!child.deleted && doomed.get(i).internalName.equals(child.parentId) && !doomed.contains(child)) {
                    doomed.add(child);
                }
            }
        }
        for (Node gone : doomed) {
            gone.deleted = true;
            gone.lastWriteTime = System.currentTimeMillis();
            change(share, gone);
        }
        return result(SUCCESS, event, null, node);
    }

    private Reply download(Share share, String uploadName) {
        for (Node node : share.nodes.values()) {
            if (!node.deleted && uploadName.equals(node.uploadName)) {
                Reply reply = new Reply(200, contents.get(uploadName), "application/octet-stream");
                reply.download = true;
                reply.length = announced.getOrDefault(uploadName, -1L);
                return reply;
            }
        }
        return text(404, "No such file");
    }

    /** A download over the slow link (downloadsHeld), or of an announced size only. */
    private void sendDownload(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.length >= 0) {
            exchange.sendResponseHeaders(200, reply.length);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int half = reply.body.length / 2;
            out.write(reply.body, 0, half);
            out.flush();
            java.util.concurrent.CountDownLatch held = downloadsHeld;
            if (held != null) {
                held.await(1, java.util.concurrent.TimeUnit.MINUTES);
            }
            out.write(reply.body, half, reply.body.length - half);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Takes one chunk: 202 while bytes are missing, 201 with the journal event after the last. */
    private Reply chunk(String transmitId, String contentRange, byte[] body) throws Exception {
        Upload upload = uploads.get(transmitId);
        Matcher m = contentRange == null ? null : Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(contentRange);
        if (upload == null || m == null || !m.matches()) {
            return json(404, g -> {
                g.writeStartObject();
                g.writeNumberField("Code", NOT_FOUND);
                g.writeEndObject();
            });
        }
        long start = Long.parseLong(m.group(1)), total = Long.parseLong(m.group(3));
        long position = upload.bytes.size();
        if (start != position || total != upload.node.size || body.length != Long.parseLong(m.group(2)) - start + 1) {
            return json(400, g -> {
                g.writeStartObject();
                g.writeFieldName("Data");
                g.writeStartObject();
                g.writeNumberField("CurrentPosition", position);
                g.writeNumberField("ExpectedLength", upload.node.size);
                g.writeEndObject();
                g.writeNumberField("Code", INVALID_POSITION);
                g.writeEndObject();
            });
        }
        upload.bytes.write(body);
        if (upload.bytes.size() < total) {
            return json(202, g -> {
                g.writeStartObject();
                g.writeNumberField("Code", SUCCESS);
                g.writeEndObject();
            });
        }
        uploads.remove(transmitId);
        byte[] bytes = upload.bytes.toByteArray();
        Node node = upload.node;
        node.hash = md5(bytes);
        contents.put(node.uploadName, bytes);
        Share share = shares.get(upload.shareId);
        share.nodes.put(node.internalName, node);
        change(share, node);
        return json(201, g -> {
            g.writeStartObject();
            g.writeNumberField("Code", SUCCESS);
            g.writeFieldName("ClientJournalEvent");
            writeEvent(g, transmitId, 0, node);
            g.writeEndObject();
        });
    }

    /**
     * Turns a file it can read into a one-page PDF of its text: a text file's lines, or the text of
     * the XML parts of a zip-based office file (docx, xlsx, pptx, odt, ...), a paragraph a line.
     * What it cannot read is refused.
     */
    private Reply convert(Share share, String uploadName, String fileName) {
        for (Node node : share.nodes.values()) {
            if (!node.deleted && uploadName.equals(node.uploadName)) {
                String name = fileName != null ? fileName : node.publicName;
                byte[] bytes = contents.get(uploadName);
                String textContent = name.toLowerCase(Locale.ROOT).matches(".*\\.(txt|csv|md|log)")
                        ? new String(bytes, StandardCharsets.UTF_8) : xmlText(bytes);
                if (textContent == null) {
                    return text(415, "Cannot convert " + name);
                }
                return new Reply(200, Pdf.of(textContent), "application/pdf");
            }
        }
        return text(404, "No such file");
    }

    /** The text of the XML parts of a zip, a paragraph a line; null when there are none to read. */
    private static String xmlText(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        boolean read = false;
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(bytes))) {
            for (java.util.zip.ZipEntry part; (part = zip.getNextEntry()) != null; ) {
                if (part.getName().endsWith(".xml")) {
                    read = true;
                    text.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8).replaceAll("</(\\w+:)?(p|si)>", "\n").replaceAll("<[^>]*>", "")).append('\n');
                }
            }
        } catch (IOException unreadable) {
            return null;
        }
        return !read ? null : text.toString().replaceAll("\\s*\n\\s*", "\n").trim().replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(hex.length() > 0 ? "-" : "").append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static Reply result(int code, Event event, String url, Node node) throws IOException {
        return json(200, g -> {
            g.writeStartObject();
            g.writeNumberField("Code", code);
            g.writeFieldName("Data");
            g.writeStartObject();
            g.writeStringField("TransmitId", event == null ? null : event.transmitId);
            g.writeStringField("Url", url);
            g.writeFieldName("ClientJournalEvent");
            if (node == null) {
                g.writeNull();
            } else {
                writeEvent(g, event == null ? null : event.transmitId, event == null ? 0 : event.type, node);
            }
            g.writeEndObject();
            g.writeEndObject();
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Wire format of entries
    // ---------------------------------------------------------------------------------------------

    private static final ThreadLocal<SimpleDateFormat> UTC = ThreadLocal.withInitial(() -> {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    });

    private static void writeEvent(JsonGenerator g, String transmitId, int type, Node node) throws IOException {
        g.writeStartObject();
        g.writeStringField("TransmitId", transmitId);
        g.writeNumberField("ClientJournalEventType", type);
        g.writeStringField("DeviceId", null);
        g.writeFieldName("RfVirtualFile");
        writeNode(g, node);
        g.writeEndObject();
    }

    private static void writeNode(JsonGenerator g, Node n) throws IOException {
        g.writeStartObject();
        g.writeNumberField("ShareTick", n.shareTick);
        g.writeStringField("ShareId", n.shareId);
        g.writeStringField("UploadName", n.uploadName);
        g.writeStringField("InternalName", n.internalName);
        g.writeNumberField("Tick", n.tick);
        g.writeNumberField("UpdateTick", n.updateTick);
        g.writeNumberField("CreateTick", n.createTick);
        g.writeStringField("ParrentId", n.parentId);
        g.writeNumberField("NoOfChildren", 0);
        g.writeNumberField("EndOfFile", n.size);
        g.writeNumberField("AllocationSize", n.size);
        g.writeStringField("PublicName", n.publicName);
        g.writeStringField("CreationTime", UTC.get().format(new Date(n.creationTime)));
        g.writeStringField("LastAccessTime", UTC.get().format(new Date(n.lastAccessTime)));
        g.writeStringField("LastWriteTime", UTC.get().format(new Date(n.lastWriteTime)));
        g.writeNumberField("Attributes", n.attributes);
        g.writeBooleanField("Local", false);
        g.writeStringField("User", n.user);
        g.writeBooleanField("Deleted", n.deleted);
        g.writeBooleanField("IsFile", n.file);
        g.writeBooleanField("IsOffline", false);
        g.writeBooleanField("HasHistory", n.tick > 1);
        g.writeStringField("FilehHash", n.hash);
        g.writeFieldName("FileLock");
        g.writeStartObject();
        g.writeBooleanField("IsLocked", n.locked);
        g.writeStringField("LockedBy", n.lockedBy);
        g.writeEndObject();
        g.writeEndObject();
    }

    private static Node readNode(JsonParser p) throws IOException {
        Node n = new Node();
        while (p.nextToken() == JsonToken.FIELD_NAME) {
            String field = p.getCurrentName();
            JsonToken token = p.nextToken();
            String value = token == JsonToken.VALUE_NULL ? null : p.getText();
            switch (field) {
                case "ShareId": n.shareId = value; break;
                case "UploadName": n.uploadName = value; break;
                case "InternalName": n.internalName = value; break;
                case "ParrentId": n.parentId = value; break;
                case "EndOfFile": n.size = p.getLongValue(); break;
                case "PublicName": n.publicName = value; break;
                case "CreationTime": n.creationTime = time(value); break;
                case "LastAccessTime": n.lastAccessTime = time(value); break;
                case "LastWriteTime": n.lastWriteTime = time(value); break;
                case "Attributes": n.attributes = p.getIntValue(); break;
                case "IsFile": n.file = p.getBooleanValue(); break;
                case "FilehHash": n.hash = value; break;
                default: p.skipChildren();
            }
        }
        return n;
    }

    private static long time(String value) {
        try {
            return value == null ? 0 : UTC.get().parse(value).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }
}
