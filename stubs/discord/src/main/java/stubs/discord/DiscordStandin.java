// Stand-in for the Discord API on 127.0.0.1 (REST here, the gateway in Gateway below): what JDA calls for the report bots.
package stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.zip.Deflater;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DiscordStandin implements AutoCloseable {
    static final ObjectMapper JSON = new ObjectMapper();
    static final List<?> NONE = List.of();
    static final String BASE = "/api/v10/";
    static final AtomicLong SEQ = new AtomicLong();

    final String guild = id(), self = id(), channel;
    final Map<Long, String> roles;
    final ConcurrentSkipListMap<Long, ObjectNode> messages = new ConcurrentSkipListMap<>();
    final Map<String, Interaction> interactions = new ConcurrentHashMap<>();
    final Map<String, String> users = new ConcurrentHashMap<>();
    final List<String> lines = new ArrayList<>(), unmatched = new ArrayList<>();
    final ThreadLocal<List<String>> held = new ThreadLocal<>();
    final PrintStream out;
    final HttpServer http;
    final ExecutorService pool = Executors.newFixedThreadPool(4);
    final Gateway gateway;

    record Interaction(String id, String user, long created, AtomicBoolean acked) {}

    static final class Fail extends RuntimeException {
        final int status, code;
        Fail(int status, int code, String message) { super(message); this.status = status; this.code = code; }
    }

    /** REST on port, gateway on port + 1 (both free ports for 0); roles maps role id to name. */
    public DiscordStandin(int port, long channelId, Map<Long, String> roles, PrintStream out) throws IOException {
        channel = "" + channelId;
        this.roles = roles;
        this.out = out;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(BASE, this::handle);
        http.setExecutor(pool);
        http.start();
        gateway = new Gateway(port == 0 ? 0 : port + 1);
    }

    public String apiUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + BASE; }
    public String gatewayUrl() { return "ws://127.0.0.1:" + gateway.getPort(); }

    static String id() { return "" + (((System.currentTimeMillis() - 1420070400000L) << 22) | (SEQ.incrementAndGet() & 0x3FFFFF)); }

    // A JSON object of these keys and values, in order (values are copied into nodes).
    static ObjectNode o(Object... kv) {
        ObjectNode n = JSON.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) n.set((String) kv[i], JSON.valueToTree(kv[i + 1]));
        return n;
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        ObjectNode res;
        held.set(new ArrayList<>()); // a request's lines are printed once its answer is sent
        try {
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            String[] p = path.split("/");
            String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            JsonNode body = text.isBlank() ? JSON.createObjectNode() : JSON.readTree(text);
            Interaction it = p.length > 2 ? interactions.get(p[2]) : null;
            // Any Authorization value that starts with "Bot " passes here; Discord also checks the
            // token itself and answers 401 for a wrong one.
            if (!path.matches("(interactions|webhooks)/.*") && !String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).startsWith("Bot "))
                throw new Fail(401, 0, "401: Unauthorized");
            // Answers carry no rate-limit headers and are never 429, unlike Discord's REST API.
            switch (ex.getRequestMethod() + " " + path.replaceAll("\\d+", "#")) {
                case "GET users/@me" -> res = selfUser();
                case "POST channels/#/messages" -> {
                    if (!p[1].equals(channel)) throw new Fail(404, 10003, "Unknown Channel");
                    messages.put((res = message(body)).get("id").asLong(), res);
                    printMessage("created", res);
                }
                case "PATCH channels/#/messages/#" -> {
                    // Only content, embeds, components and flags are taken from the edit; Discord
                    // also applies other edit fields, such as allowed_mentions and attachments.
                    if ((res = messages.get(Long.parseLong(p[3]))) == null || !p[1].equals(channel)) throw new Fail(404, 10008, "Unknown Message");
                    synchronized (res) {
                        for (String key : List.of("content", "embeds", "components", "flags"))
                            if (body.has(key)) res.set(key, body.get(key));
                        printMessage("edited", normalise(res.put("edited_timestamp", Instant.now().toString())));
                    }
                }
                case "POST interactions/#/tok#/callback" -> {
                    if (it == null || !it.id.equals(p[1]) || System.currentTimeMillis() - it.created > 3000) throw new Fail(404, 10062, "Unknown interaction");
                    if (!it.acked.compareAndSet(false, true)) throw new Fail(400, 40060, "Interaction has already been acknowledged.");
                    int type = body.path("type").asInt();
                    ObjectNode r = o("type", type);
                    if (type == 6) print(it.user + "'s click acknowledged (deferred edit)");
                    else if (type == 4) { // a reply; 6 is a deferred edit of the clicked message, and the bots send no other kind
                        printReply("reply to " + it.user, body.path("data"));
                        r.set("message", message(body.path("data")));
                    } else throw new IllegalArgumentException("callback type " + type + " is not served here");
                    // Discord answers a callback with 204 and no body unless with_response=true is
                    // asked for; this always answers 200 with the interaction and its resource.
                    res = o("interaction", o("id", it.id, "type", 3), "resource", r);
                }
                case "POST webhooks/#/tok#" -> {
                    // A follow-up is accepted at any time after the acknowledgement; Discord's
                    // interaction tokens stop working 15 minutes after the interaction is created.
                    if (!p[1].equals(self) || it == null || !it.acked.get()) throw new Fail(404, 10015, "Unknown Webhook");
                    printReply("follow-up to " + it.user, body);
                    res = message(body).put("webhook_id", self).put("application_id", self);
                }
                default -> {
                    print("no such route: " + ex.getRequestMethod() + " " + ex.getRequestURI());
                    throw new Fail(404, 0, "404: Not Found");
                }
            }
        } catch (Exception e) {
            Fail f = e instanceof Fail x ? x : new Fail(400, 50035, "Invalid Form Body: " + e);
            status = f.status;
            res = o("code", f.code, "message", f.getMessage());
        }
        byte[] bytes = JSON.writeValueAsBytes(res);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
        List<String> done = held.get();
        held.remove();
        done.forEach(this::print);
    }

    ObjectNode message(JsonNode b) {
        return normalise(o("id", id(), "type", 0, "channel_id", channel, "content", b.path("content").asText(""),
                "flags", b.path("flags").asInt(), "author", selfUser(), "mentions", NONE, "mention_roles", NONE,
                "attachments", NONE, "embeds", b.withArray("embeds"), "components", b.withArray("components")));
    }

    /** As Discord does: embeds sent by a bot are of type rich, and every component of a message gets a numeric id. */
    static ObjectNode normalise(ObjectNode m) {
        for (JsonNode e : m.withArray("embeds")) if (!e.has("type")) ((ObjectNode) e).put("type", "rich");
        List<JsonNode> cs = m.withArray("components").findParents("type");
        int n = 0;
        for (JsonNode c : cs) n = Math.max(n, c.path("id").asInt());
        for (JsonNode c : cs) if (!c.has("id")) ((ObjectNode) c).put("id", ++n);
        return m;
    }

    ObjectNode selfUser() { return user(self, "ReportBot", true).put("verified", true); }

    static ObjectNode user(String id, String name, boolean bot) {
        return o("id", id, "username", name, "global_name", name, "bot", bot);
    }

    static ObjectNode member(ObjectNode user, List<String> roleIds) {
        return o("joined_at", Instant.now().toString(), "flags", 0, "user", user, "roles", roleIds);
    }

    ObjectNode ready() {
        return o("session_id", UUID.randomUUID().toString().replace("-", ""), "resume_gateway_url", gatewayUrl(),
                "user", selfUser(), "guilds", List.of(o("id", guild, "unavailable", true)),
                "application", o("id", self, "flags", 0), "private_channels", NONE);
    }

    ObjectNode guild() {
        // @everyone (id = guild id) lets the bot view, send, embed links and read history (1024 | 2048 | 16384 | 65536).
        List<ObjectNode> r = new ArrayList<>(List.of(role(guild, "@everyone", 0, "84992")));
        for (Map.Entry<Long, String> e : roles.entrySet()) r.add(role("" + e.getKey(), e.getValue(), r.size(), "0"));
        return o("id", guild, "name", "Stand-in Guild", "owner_id", self, "member_count", 1, "afk_timeout", 300, "roles", r,
                "channels", List.of(channel()), "members", List.of(member(selfUser(), List.of())), "threads", NONE,
                "guild_scheduled_events", NONE, "emojis", NONE, "voice_states", NONE);
    }

    static ObjectNode role(String id, String name, int position, String permissions) {
        return o("id", id, "name", name, "position", position, "permissions", permissions, "colors", o("primary_color", 0));
    }

    ObjectNode channel() {
        return o("id", channel, "type", 0, "guild_id", guild, "name", "reports", "position", 0);
    }

    /** Clicks this button on the newest message holding it, as this user with these roles; false when no such enabled button. */
    public boolean click(String customId, String userName, long... roleIds) {
        ObjectNode msg = null;
        JsonNode button = null;
        for (ObjectNode m : messages.descendingMap().values())
            for (JsonNode c : m.path("components").findParents("custom_id"))
                if (msg == null && customId.equals(c.get("custom_id").asText())) { msg = m; button = c; }
        if (msg == null || button.path("disabled").asBoolean()) {
            print(userName + " cannot click " + customId + (msg == null ? ": no such button" : ": it is disabled"));
            return false;
        }
        String id = id(), token = "tok" + id;
        interactions.put(token, new Interaction(id, userName, System.currentTimeMillis(), new AtomicBoolean()));
        ObjectNode member = member(user(users.computeIfAbsent(userName, n -> id()), userName, false),
                Arrays.stream(roleIds).mapToObj(String::valueOf).toList()).put("permissions", "84992");
        ObjectNode d = o("id", id, "application_id", self, "type", 3, "token", token, "guild_id", guild, "channel_id", channel,
                "context", 0, "guild", o("id", guild), "channel", channel(), "member", member, "message", msg,
                "data", o("custom_id", customId, "component_type", 2), "authorizing_integration_owners", o("0", guild));
        print(userName + " clicks " + customId + " on message " + msg.get("id").asText());
        if (gateway.dispatch("INTERACTION_CREATE", d) == 0) print("no bot is connected to receive the click");
        return true;
    }

    void printMessage(String what, JsonNode msg) {
        StringBuilder sb = new StringBuilder("message " + msg.get("id").asText() + " " + what);
        String content = msg.path("content").asText();
        if (!content.isEmpty()) sb.append(": ").append(content);
        for (JsonNode e : msg.path("embeds")) {
            sb.append("\n  embed \"").append(e.path("title").asText()).append('"');
            if (e.has("color")) sb.append(String.format(" colour #%06X", e.get("color").asInt()));
            for (JsonNode f : e.path("fields"))
                sb.append("\n    ").append(f.path("name").asText()).append(": ").append(f.path("value").asText().replace("\n", "\n      "));
        }
        for (JsonNode c : msg.path("components").findParents("custom_id"))
            sb.append("\n  button [").append(c.path("label").asText()).append("] ").append(c.path("custom_id").asText())
                    .append(c.path("disabled").asBoolean() ? " (disabled)" : " (enabled)");
        print(sb.toString());
    }

    void printReply(String what, JsonNode data) {
        print(what + ((data.path("flags").asInt() & 64) != 0 ? " (ephemeral): " : ": ") + data.path("content").asText());
    }

    void print(String line) {
        if (held.get() != null) held.get().add(line);
        else synchronized (lines) {
            line = "[Discord] " + line;
            out.println(line);
            lines.add(line);
            unmatched.add(line);
            lines.notifyAll();
        }
    }

    public List<String> lines() { synchronized (lines) { return new ArrayList<>(lines); } }

    /** Waits up to 10 s for a printed line holding the text that no earlier await returned; returns it, or null. */
    public String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        synchronized (lines) {
            for (long left; ; lines.wait(left)) {
                for (int i = 0; i < unmatched.size(); i++) if (unmatched.get(i).contains(text)) return unmatched.remove(i);
                if ((left = end - System.currentTimeMillis()) <= 0) return null;
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        http.stop(0);
        pool.shutdown();
        gateway.stop(1000);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <port> <channel-id> [role-id[=name] ...]");
            System.exit(2);
        }
        System.setProperty("slf4j.internal.verbosity", "ERROR"); // no "no logging provider" notice from the websocket library
        Map<Long, String> roles = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] r = args[i].split("=", 2);
            roles.put(Long.parseLong(r[0]), r.length > 1 ? r[1] : "role" + (i - 1));
        }
        DiscordStandin api = new DiscordStandin(Integer.parseInt(args[0]), Long.parseLong(args[1]), roles, System.out);
        api.print("stand-in up: discord.api-url " + api.apiUrl() + " discord.gateway-url " + api.gatewayUrl()
                + " channel " + args[1] + " roles " + roles);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("stop")) break;
            if (w[0].equals("click") && w.length >= 3)
                api.click(w[1], w[2], Arrays.stream(w, 3, w.length).mapToLong(Long::parseLong).toArray());
            else if (!w[0].isEmpty()) api.print("input lines: click <custom-id> <user> [role-id ...] | stop");
        }
        api.close();
    }

    // The gateway websocket: hello, identify answered with READY and GUILD_CREATE, heartbeat ACKs, dispatched events;
    // zlib-stream compression (one Deflater per connection, each payload SYNC_FLUSHed) when asked.
    class Gateway extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        static final class Session { Deflater zlib; int seq; boolean ready; }

        Gateway(int port) throws IOException {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
            setDaemon(true);
            start();
            try { started.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            if (failure != null) throw new IOException("gateway port " + port, failure);
        }

        @Override public void onStart() { started.countDown(); }

        @Override
        public void onError(WebSocket ws, Exception e) {
            if (ws == null) { failure = e; started.countDown(); }
        }

        @Override
        public void onOpen(WebSocket ws, ClientHandshake hs) {
            Session s = new Session();
            if (hs.getResourceDescriptor().contains("compress=zlib-stream")) s.zlib = new Deflater();
            ws.setAttachment(s);
            send(ws, 10, null, o("heartbeat_interval", 41250));
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            JsonNode p;
            try { p = JSON.readTree(text); } catch (IOException e) { ws.close(4002, "Error while decoding payload."); return; }
            switch (p.path("op").asInt()) { // presence updates and the like change nothing here
                case 1 -> send(ws, 11, null, null);
                case 6 -> send(ws, 9, null, false); // no resuming here: the client identifies anew
                case 2 -> {
                    // Any non-blank token is accepted; Discord closes with 4004 only when the
                    // token itself is wrong, so a bad token still identifies here.
                    if (p.path("d").path("token").asText().isBlank()) ws.close(4004, "Authentication failed.");
                    else {
                        send(ws, 0, "READY", ready());
                        // GUILD_CREATE is sent whatever intents the identify asked for; Discord
                        // sends it only to connections that asked for the GUILDS intent.
                        send(ws, 0, "GUILD_CREATE", guild());
                        ((Session) ws.getAttachment()).ready = true;
                        print("a bot identified; READY and GUILD_CREATE sent");
                    }
                }
            }
        }

        // Sends an event to every identified connection; returns how many got it.
        int dispatch(String type, JsonNode d) {
            int n = 0;
            for (WebSocket ws : getConnections())
                if (ws.getAttachment() instanceof Session s && s.ready && ws.isOpen()) { send(ws, 0, type, d); n++; }
            return n;
        }

        void send(WebSocket ws, int op, String type, Object d) {
            Session s = ws.getAttachment();
            synchronized (s) {
                String json = o("op", op, "d", d, "s", type == null ? null : ++s.seq, "t", type).toString();
                if (s.zlib == null) { ws.send(json); return; }
                s.zlib.setInput(json.getBytes(UTF_8));
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                do zipped.write(buf, 0, n = s.zlib.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH));
                while (n == buf.length);
                ws.send(zipped.toByteArray());
            }
        }

        @Override
        public void onClose(WebSocket ws, int code, String reason, boolean remote) {
            Session s = ws.getAttachment();
            if (s != null && s.zlib != null) synchronized (s) { s.zlib.end(); }
        }
    }
}
