// Stand-in for the Discord gateway websocket: hello, identify answered with READY and GUILD_CREATE, heartbeat ACKs,
// dispatched events; zlib-stream compression (one Deflater per connection, each payload SYNC_FLUSHed) when asked.
package stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;

import static stubs.discord.DiscordStandin.JSON;

class Gateway extends WebSocketServer {
    private final DiscordStandin api;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    private static final class Session {
        final Deflater zlib;
        int seq;
        boolean ready;
        Session(boolean zlib) { this.zlib = zlib ? new Deflater() : null; }
    }

    Gateway(DiscordStandin api, int port) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.api = api;
        setReuseAddr(true);
        setDaemon(true);
        start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure != null) throw new IOException("gateway port " + port, failure);
    }

    @Override
    public void onStart() { started.countDown(); }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake hs) {
        ws.setAttachment(new Session(hs.getResourceDescriptor().contains("compress=zlib-stream")));
        send(ws, 10, null, JSON.createObjectNode().put("heartbeat_interval", 41250));
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        try {
            JsonNode p = JSON.readTree(text);
            switch (p.path("op").asInt()) {
                case 1 -> send(ws, 11, null, null);
                case 2 -> identify(ws, p.path("d"));
                case 6 -> send(ws, 9, null, BooleanNode.FALSE); // no resuming here: the client identifies anew
                default -> { } // presence updates and the like change nothing here
            }
        } catch (IOException e) {
            ws.close(4002, "Error while decoding payload.");
        }
    }

    private void identify(WebSocket ws, JsonNode d) {
        if (d.path("token").asText().isBlank()) {
            ws.close(4004, "Authentication failed.");
            return;
        }
        send(ws, 0, "READY", api.ready(UUID.randomUUID().toString().replace("-", "")));
        send(ws, 0, "GUILD_CREATE", api.guild());
        ((Session) ws.getAttachment()).ready = true;
        api.print("[Discord] a bot identified; READY and GUILD_CREATE sent");
    }

    /** Sends an event to every identified connection; returns how many got it. */
    int dispatch(String type, JsonNode d) {
        int n = 0;
        for (WebSocket ws : getConnections()) {
            Session s = ws.getAttachment();
            if (s != null && s.ready && ws.isOpen()) { send(ws, 0, type, d); n++; }
        }
        return n;
    }

    private void send(WebSocket ws, int op, String type, JsonNode d) {
        Session s = ws.getAttachment();
        synchronized (s) {
            ObjectNode p = JSON.createObjectNode().put("op", op);
            p.set("d", d);
            if (type == null) p.putNull("s").putNull("t");
            else p.put("s", ++s.seq).put("t", type);
            byte[] json;
            try {
                json = JSON.writeValueAsBytes(p);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (s.zlib == null) {
                ws.send(new String(json, StandardCharsets.UTF_8));
                return;
            }
            s.zlib.setInput(json);
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            do {
                n = s.zlib.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
                zipped.write(buf, 0, n);
            } while (n == buf.length);
            ws.send(zipped.toByteArray());
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Session s = ws.getAttachment();
        if (s != null && s.zlib != null) synchronized (s) { s.zlib.end(); }
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        if (ws == null) { failure = e; started.countDown(); }
    }
}
