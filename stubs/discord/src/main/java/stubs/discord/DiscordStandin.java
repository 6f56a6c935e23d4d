// Stand-in for the Discord API on 127.0.0.1 (REST here, gateway in Gateway): what JDA calls for the report bots.
package stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DiscordStandin implements AutoCloseable {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final String BASE = "/api/v10/";
    private static final AtomicLong SEQ = new AtomicLong();

    final long guildId = snowflake(), selfId = snowflake(), channelId;
    private final Map<Long, String> roles;
    private final Map<Long, ObjectNode> messages = new ConcurrentHashMap<>();
    private final Map<String, Interaction> interactions = new ConcurrentHashMap<>();
    private final Map<String, Long> users = new ConcurrentHashMap<>();
    private final List<String> lines = new ArrayList<>(), unmatched = new ArrayList<>();
    private final ThreadLocal<List<String>> held = new ThreadLocal<>();
    private final PrintStream out;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Gateway gateway;

    private static final class Interaction {
        final String id, user;
        final long created = System.currentTimeMillis();
        boolean acked;
        Interaction(String id, String user) { this.id = id; this.user = user; }
    }

    /** REST on {@code port}, gateway on {@code port + 1} (both free ports for 0); roles maps role id to name. */
    public DiscordStandin(int port, long channelId, Map<Long, String> roles, PrintStream out) throws IOException {
        this.channelId = channelId;
        this.roles = roles;
        this.out = out;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(BASE, this::handle);
        http.setExecutor(pool);
        http.start();
        gateway = new Gateway(this, port == 0 ? 0 : port + 1);
    }

    public String apiUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + BASE; }
    public String gatewayUrl() { return "ws://127.0.0.1:" + gateway.getPort(); }

    static long snowflake() { return ((System.currentTimeMillis() - 1420070400000L) << 22) | (SEQ.incrementAndGet() & 0x3FFFFF); }

    // ── REST ──────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonNode res;
        held.set(new ArrayList<>()); // a request's lines are printed once its answer is sent
        try {
            String[] p = ex.getRequestURI().getPath().substring(BASE.length()).split("/");
            String route = ex.getRequestMethod() + " " + p[0];
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JsonNode body = readBody(ex);
            if (!p[0].equals("interactions") && !p[0].equals("webhooks") && (auth == null || !auth.startsWith("Bot "))) {
                status = 401; res = error(0, "401: Unauthorized");
            } else if (route.equals("GET users") && p.length == 2 && p[1].equals("@me")) {
                res = selfUser();
            } else if (route.equals("POST channels") && p.length == 3 && p[2].equals("messages")) {
                if (!p[1].equals(String.valueOf(channelId))) { status = 404; res = error(10003, "Unknown Channel"); }
                else res = createMessage(body);
            } else if (route.equals("PATCH channels") && p.length == 4 && p[2].equals("messages")) {
                ObjectNode msg = messages.get(Long.parseLong(p[3]));
                if (msg == null || !p[1].equals(msg.path("channel_id").asText())) { status = 404; res = error(10008, "Unknown Message"); }
                else res = editMessage(msg, body);
            } else if (route.equals("POST interactions") && p.length == 4 && p[3].equals("callback")) {
                Interaction it = interactions.get(p[2]);
                if (it == null || !it.id.equals(p[1]) || System.currentTimeMillis() - it.created > 3000) { status = 404; res = error(10062, "Unknown interaction"); }
                else synchronized (it) {
                    if (it.acked) { status = 400; res = error(40060, "Interaction has already been acknowledged."); }
                    else { it.acked = true; res = callback(it, body); }
                }
            } else if (route.equals("POST webhooks") && p.length == 3 && p[1].equals(String.valueOf(selfId))) {
                Interaction it = interactions.get(p[2]);
                if (it == null || !it.acked) { status = 404; res = error(10015, "Unknown Webhook"); }
                else res = followUp(it, body);
            } else {
                status = 404; res = error(0, "404: Not Found");
                print("[Discord] no such route: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            }
        } catch (Exception e) {
            status = 400; res = error(50035, "Invalid Form Body: " + e);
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

    private static JsonNode readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? JSON.createObjectNode() : JSON.readTree(text);
    }

    private static ObjectNode error(int code, String message) {
        return JSON.createObjectNode().put("code", code).put("message", message);
    }

    private ObjectNode createMessage(JsonNode body) {
        ObjectNode msg = message(body);
        messages.put(msg.get("id").asLong(), msg);
        printMessage("created", msg);
        return msg;
    }

    private synchronized ObjectNode editMessage(ObjectNode msg, JsonNode body) {
        for (String key : List.of("content", "embeds", "components", "flags"))
            if (body.has(key)) msg.set(key, body.get(key));
        normalise(msg);
        msg.put("edited_timestamp", Instant.now().toString());
        printMessage("edited", msg);
        return msg;
    }

    private ObjectNode message(JsonNode body) {
        ObjectNode m = JSON.createObjectNode().put("id", String.valueOf(snowflake())).put("type", 0)
                .put("channel_id", String.valueOf(channelId)).put("content", body.path("content").asText(""))
                .put("timestamp", Instant.now().toString()).putNull("edited_timestamp")
                .put("tts", false).put("mention_everyone", false).put("pinned", false)
                .put("flags", body.path("flags").asInt(0));
        m.set("author", selfUser());
        for (String key : List.of("mentions", "mention_roles", "attachments")) m.putArray(key);
        m.set("embeds", body.has("embeds") ? body.get("embeds") : JSON.createArrayNode());
        m.set("components", body.has("components") ? body.get("components") : JSON.createArrayNode());
        normalise(m);
        return m;
    }

    /** As Discord does: embeds sent by a bot are of type rich, and every component of a message gets a numeric id. */
    private static void normalise(ObjectNode m) {
        for (JsonNode e : m.withArray("embeds")) if (!e.has("type")) ((ObjectNode) e).put("type", "rich");
        numberComponents(m.withArray("components"), new AtomicInteger());
    }

    private static void numberComponents(ArrayNode list, AtomicInteger next) {
        for (JsonNode c : list) {
            if (!c.has("id")) ((ObjectNode) c).put("id", next.incrementAndGet());
            else next.set(Math.max(next.get(), c.get("id").asInt()));
            if (c.has("components")) numberComponents((ArrayNode) c.get("components"), next);
        }
    }

    private JsonNode callback(Interaction it, JsonNode body) {
        int type = body.path("type").asInt();
        JsonNode data = body.path("data");
        ObjectNode res = JSON.createObjectNode();
        res.putObject("interaction").put("id", it.id).put("type", 3);
        ObjectNode resource = res.putObject("resource").put("type", type);
        switch (type) { // the two kinds the bots send: a reply, and a deferred edit of the clicked message
            case 4 -> {
                printReply("reply to " + it.user, data);
                resource.set("message", message(data));
            }
            case 6 -> print("[Discord] " + it.user + "'s click acknowledged (deferred edit)");
            default -> throw new IllegalArgumentException("callback type " + type + " is not served here");
        }
        return res;
    }

    private JsonNode followUp(Interaction it, JsonNode body) {
        printReply("follow-up to " + it.user, body);
        return message(body).put("webhook_id", String.valueOf(selfId))
                .put("application_id", String.valueOf(selfId));
    }

    // ── gateway payloads ──────────────────────────────────────────────

    ObjectNode selfUser() {
        return user(selfId, "ReportBot", true).put("verified", true).put("mfa_enabled", false);
    }

    private static ObjectNode user(long id, String name, boolean bot) {
        return JSON.createObjectNode().put("id", String.valueOf(id)).put("username", name).put("global_name", name)
                .put("discriminator", "0").putNull("avatar").put("bot", bot).put("public_flags", 0);
    }

    private ObjectNode member(ObjectNode user, long... roleIds) {
        ObjectNode m = JSON.createObjectNode().put("joined_at", Instant.now().toString()).put("deaf", false)
                .put("mute", false).put("pending", false).put("flags", 0).putNull("nick").putNull("premium_since");
        m.set("user", user);
        ArrayNode r = m.putArray("roles");
        for (long id : roleIds) r.add(String.valueOf(id));
        return m;
    }

    ObjectNode ready(String sessionId) {
        ObjectNode d = JSON.createObjectNode().put("v", 10).put("session_id", sessionId)
                .put("resume_gateway_url", gatewayUrl());
        d.set("user", selfUser());
        d.putArray("guilds").addObject().put("id", String.valueOf(guildId)).put("unavailable", true);
        d.putObject("application").put("id", String.valueOf(selfId)).put("flags", 0);
        d.putArray("private_channels");
        return d;
    }

    ObjectNode guild() {
        ObjectNode g = JSON.createObjectNode().put("id", String.valueOf(guildId)).put("name", "Stand-in Guild")
                .put("owner_id", String.valueOf(selfId)).put("unavailable", false).put("large", false)
                .put("member_count", 1).put("afk_timeout", 300).put("joined_at", Instant.now().toString())
                .put("premium_progress_bar_enabled", false);
        ArrayNode r = g.putArray("roles");
        // @everyone (id = guild id) lets the bot view, send, embed links and read history.
        r.add(role(guildId, "@everyone", 0, 1024 | 2048 | 16384 | 65536));
        int pos = 1;
        for (Map.Entry<Long, String> e : roles.entrySet()) r.add(role(e.getKey(), e.getValue(), pos++, 0));
        g.putArray("channels").add(channel());
        g.putArray("members").add(member(selfUser()));
        for (String key : List.of("threads", "guild_scheduled_events", "emojis", "stickers", "voice_states", "presences", "features"))
            g.putArray(key);
        return g;
    }

    private static ObjectNode role(long id, String name, int position, long permissions) {
        ObjectNode r = JSON.createObjectNode().put("id", String.valueOf(id)).put("name", name).put("color", 0)
                .put("hoist", false).put("position", position).put("permissions", String.valueOf(permissions))
                .put("managed", false).put("mentionable", false).put("flags", 0);
        r.putObject("colors").put("primary_color", 0);
        return r;
    }

    private ObjectNode channel() {
        ObjectNode c = JSON.createObjectNode().put("id", String.valueOf(channelId)).put("type", 0)
                .put("guild_id", String.valueOf(guildId)).put("name", "reports").put("position", 0)
                .put("nsfw", false).put("rate_limit_per_user", 0).put("flags", 0);
        c.putArray("permission_overwrites");
        return c;
    }

    // ── clicks ────────────────────────────────────────────────────────

    /**
     * Clicks the button with this custom id on the newest message holding it, as the named user with these roles:
     * dispatches INTERACTION_CREATE to the connected bots. Returns false when there is no such enabled button.
     */
    public boolean click(String customId, String userName, long... roleIds) {
        ObjectNode msg = null;
        JsonNode button = null;
        for (ObjectNode m : messages.values()) {
            JsonNode b = findButton(m.path("components"), customId);
            if (b != null && (msg == null || m.get("id").asLong() > msg.get("id").asLong())) { msg = m; button = b; }
        }
        if (msg == null || button.path("disabled").asBoolean()) {
            print("[Discord] " + userName + " cannot click " + customId + (msg == null ? ": no such button" : ": it is disabled"));
            return false;
        }
        long userId = users.computeIfAbsent(userName, n -> snowflake());
        String id = String.valueOf(snowflake()), token = "tok" + id;
        interactions.put(token, new Interaction(id, userName));
        ObjectNode d = JSON.createObjectNode().put("id", id).put("application_id", String.valueOf(selfId))
                .put("type", 3).put("token", token).put("version", 1).put("guild_id", String.valueOf(guildId))
                .put("channel_id", String.valueOf(channelId)).put("locale", "en-US").put("guild_locale", "en-US")
                .put("app_permissions", "84992").put("context", 0);
        d.putObject("guild").put("id", String.valueOf(guildId)).put("locale", "en-US").putArray("features");
        d.set("channel", channel());
        d.set("member", member(user(userId, userName, false), roleIds).put("permissions", "84992"));
        d.set("message", msg);
        d.putObject("data").put("custom_id", customId).put("component_type", 2);
        d.putObject("authorizing_integration_owners").put("0", String.valueOf(guildId));
        d.putArray("entitlements");
        print("[Discord] " + userName + " clicks " + customId + " on message " + msg.get("id").asText());
        if (gateway.dispatch("INTERACTION_CREATE", d) == 0) print("[Discord] no bot is connected to receive the click");
        return true;
    }

    private static JsonNode findButton(JsonNode components, String customId) {
        for (JsonNode c : components) {
            if (customId.equals(c.path("custom_id").asText(null))) return c;
            JsonNode inner = findButton(c.path("components"), customId);
            if (inner != null) return inner;
        }
        return null;
    }

    // ── output ────────────────────────────────────────────────────────

    private void printMessage(String what, JsonNode msg) {
        StringBuilder sb = new StringBuilder("[Discord] message " + msg.get("id").asText() + " " + what);
        if (!msg.path("content").asText().isEmpty()) sb.append(": ").append(msg.get("content").asText());
        for (JsonNode e : msg.path("embeds")) {
            sb.append("\n  embed \"").append(e.path("title").asText()).append('"');
            if (e.has("color")) sb.append(String.format(" colour #%06X", e.get("color").asInt()));
            for (JsonNode f : e.path("fields")) sb.append("\n    ").append(f.path("name").asText()).append(": ").append(f.path("value").asText().replace("\n", "\n      "));
        }
        appendButtons(sb, msg.path("components"));
        print(sb.toString());
    }

    private static void appendButtons(StringBuilder sb, JsonNode components) {
        for (JsonNode c : components) {
            if (c.path("type").asInt() == 2)
                sb.append("\n  button [").append(c.path("label").asText()).append("] ").append(c.path("custom_id").asText())
                        .append(c.path("disabled").asBoolean() ? " (disabled)" : " (enabled)");
            appendButtons(sb, c.path("components"));
        }
    }

    private void printReply(String what, JsonNode data) {
        print("[Discord] " + what + ((data.path("flags").asInt() & 64) != 0 ? " (ephemeral): " : ": ") + data.path("content").asText());
    }

    void print(String line) {
        if (held.get() != null) {
            held.get().add(line);
            return;
        }
        synchronized (lines) {
            out.println(line);
            lines.add(line);
            unmatched.add(line);
            lines.notifyAll();
        }
    }

    /** Every line printed so far. */
    public List<String> lines() { synchronized (lines) { return new ArrayList<>(lines); } }

    /** Waits up to 10 s for a printed line holding the text that no earlier await returned; returns it, or null. */
    public String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        synchronized (lines) {
            while (true) {
                for (int i = 0; i < unmatched.size(); i++)
                    if (unmatched.get(i).contains(text)) return unmatched.remove(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                lines.wait(left);
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        http.stop(0);
        pool.shutdown();
        gateway.stop(1000);
    }

    /** Usage: {@code <port> <channel-id> [role-id[=name] ...]}; then one input line per action. */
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
        api.print("[Discord] stand-in up: discord.api-url " + api.apiUrl() + " discord.gateway-url " + api.gatewayUrl()
                + " channel " + args[1] + " roles " + roles);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("stop")) break;
            if (w[0].equals("click") && w.length >= 3) {
                long[] roleIds = new long[w.length - 3];
                for (int i = 3; i < w.length; i++) roleIds[i - 3] = Long.parseLong(w[i]);
                api.click(w[1], w[2], roleIds);
            } else if (!w[0].isEmpty()) {
                api.print("[Discord] input lines: click <custom-id> <user> [role-id ...] | stop");
            }
        }
        api.close();
    }
}
