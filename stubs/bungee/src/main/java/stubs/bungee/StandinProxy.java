// Stand-in for a BungeeCord proxy: the ProxyServer (and what it hands out) behind the real bungeecord-api.
package stubs.bungee;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.event.EventBus;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * ProxyServer allows one instance per JVM, so {@link #instance()} hands out the same proxy each time; {@link #start}
 * loads the plugins of a folder through the API's PluginManager and {@link #stop} disables them, any number of times.
 */
public class StandinProxy extends ProxyServer {

    /** A plugin message a plugin sent to a backend server. */
    public record Sent(String server, String channel, byte[] data) {}

    public volatile PrintStream out = System.out;
    public final List<Sent> sent = new CopyOnWriteArrayList<>();
    private final Logger logger = Logger.getLogger("stubs.bungee.StandinProxy");
    private final Map<String, StandinSender> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, ServerInfo> servers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final StandinScheduler scheduler = new StandinScheduler(logger);
    private final StandinSender console = new StandinSender(this, "CONSOLE", null, null, null);
    private PluginManager pluginManager;
    private File pluginsFolder;
    private ServerSocket listener;

    private StandinProxy() {
        logger.setUseParentHandlers(false);
        Formatter formatter = new Formatter() {
            @Override public String format(LogRecord r) { return "[" + r.getLevel() + "] " + formatMessage(r); }
        };
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) {
                out.println(formatter.format(r));
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }
            @Override public void flush() { out.flush(); }
            @Override public void close() {}
        };
        logger.addHandler(handler);
        setInstance(this);
    }

    public static synchronized StandinProxy instance() {
        return getInstance() instanceof StandinProxy p ? p : new StandinProxy();
    }

    /** Names the backend servers, then detects, loads and enables the plugins in {@code <folder>/plugins}. */
    public synchronized void start(File folder, String... serverNames) {
        if (pluginManager != null) stop();
        servers.clear();
        for (String name : serverNames) servers.put(name, new StandinServer(this, name));
        sent.clear();
        pluginsFolder = new File(folder, "plugins");
        pluginsFolder.mkdirs();
        // As the one-argument constructor, minus the LibraryLoader (it needs Maven resolver, which a proxy bundles).
        LoaderOptions options = new LoaderOptions();
        Constructor yamlConstructor = new Constructor(options);
        yamlConstructor.getPropertyUtils().setSkipMissingProperties(true);
        pluginManager = new PluginManager(this, new Yaml(yamlConstructor), new EventBus(logger), null);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        awaitTasks();
    }

    /** Disables the plugins in reverse order, as a proxy does on shutdown, and lets every player go. */
    @Override
    public synchronized void stop() {
        try {
            if (listener != null) listener.close();
        } catch (IOException e) {
            logger.warning("Closing the backend link listener: " + e);
        }
        if (pluginManager == null) return;
        awaitTasks();
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            try {
                plugin.onDisable();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), e);
            }
            try {
                if (plugin.getClass().getClassLoader() instanceof Closeable loader) loader.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not close the class loader of " + plugin.getDescription().getName(), e);
            }
        }
        awaitTasks();
        players.values().forEach(p -> p.online = false);
        players.clear();
        pluginManager = null;
    }

    @Override public void stop(String reason) { stop(); }

    /** Waits (up to 30 s) until every task queued with runAsync, and the tasks those queued, have finished. */
    public boolean awaitTasks() {
        boolean idle = scheduler.awaitIdle(30_000);
        if (!idle) logger.warning("Async tasks still running after 30 s");
        return idle;
    }

    /** A player joins (offline-mode UUID) on the named backend server holding the given permissions. */
    public StandinSender join(String name, String serverName, String... permissions) {
        ServerInfo server = servers.get(serverName);
        if (server == null) throw new IllegalArgumentException("No server named " + serverName + "; servers: " + servers.keySet());
        if (players.containsKey(name.toLowerCase())) throw new IllegalArgumentException(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StandinSender player = new StandinSender(this, name, uuid, Set.of(permissions), server);
        players.put(name.toLowerCase(), player);
        return player;
    }

    public void quit(String name) {
        StandinSender player = players.remove(name.toLowerCase());
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        player.online = false;
    }

    public StandinSender player(String name) {
        return players.get(name.toLowerCase());
    }

    public StandinSender console() {
        return console;
    }

    /** Runs a typed command line (leading '/' optional) and waits for the tasks it queued; false if no proxy command has that name. */
    public boolean dispatch(StandinSender sender, String line) {
        boolean found = pluginManager.dispatchCommand(sender.sender, line.startsWith("/") ? line.substring(1) : line);
        awaitTasks();
        return found;
    }

    /** The tab completions a proxy offers for a partly typed command line. */
    public List<String> complete(StandinSender sender, String line) {
        List<String> suggestions = new ArrayList<>();
        pluginManager.dispatchCommand(sender.sender, line.startsWith("/") ? line.substring(1) : line, suggestions);
        return suggestions;
    }

    /** Where ServerInfo.sendData goes first: recorded and printed here (StandinServer then sends it over its link, if any). */
    public void onSendData(ServerInfo server, String channel, byte[] data) {
        sent.add(new Sent(server.getName(), channel, data));
        out.println("[data -> " + server.getName() + "] " + show(channel, data));
    }

    private static String show(String channel, byte[] data) {
        StringBuilder text = new StringBuilder(channel + " (" + data.length + " bytes) ");
        for (byte b : data) text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
        return text.toString();
    }

    /**
     * Listens on 127.0.0.1:port (0: any free port) for Paper stand-ins to link as the backends (call after start); gives
     * the port. Framing both ways: writeUTF(channel), writeInt(length), bytes; a backend first sends its server name.
     */
    public synchronized int listen(int port) throws IOException {
        if (listener != null) listener.close();
        ServerSocket socket = listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket link = socket.accept();
                    daemon(() -> link(link));
                }
            } catch (IOException e) {
                // closed by stop
            }
        });
        logger.info("Listening for backend servers on " + socket.getLocalSocketAddress());
        return socket.getLocalPort();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "backend link");
        thread.setDaemon(true);
        thread.start();
    }

    /** A backend's link: its name, then each message it sends. */
    private void link(Socket socket) {
        StandinServer server = null;
        DataOutputStream link = null;
        try (socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            String name = in.readUTF();
            if (!(servers.get(name) instanceof StandinServer s)) {
                logger.warning("A backend linked as " + name + ", which is not one of " + servers.keySet());
                return;
            }
            server = s;
            server.link = link = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            logger.info("Server " + name + " linked");
            while (true) {
                String channel = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                fromBackend(server, channel, data);
            }
        } catch (IOException e) {
            if (server != null) logger.info("Server " + server.getName() + " unlinked");
        } finally {
            if (server != null && server.link == link) server.link = null;
        }
    }

    /**
     * A message a linked backend sent through a player on it: PluginMessageEvent to the plugins (sender: the server's
     * connection, receiver: that player); unless cancelled, a BungeeCord-channel "Forward" is done as BungeeCord does it.
     */
    private void fromBackend(StandinServer server, String channel, byte[] data) {
        out.println("[data <- " + server.getName() + "] " + show(channel, data));
        ProxiedPlayer player = getPlayers().stream().filter(p -> p.getServer().getInfo() == server).findFirst().orElse(null);
        if (player == null) {
            logger.warning("Dropped: no player is connected to " + server.getName() + " through the proxy");
            return;
        }
        PluginMessageEvent event = new PluginMessageEvent(server.connection, player, channel, data);
        if (pluginManager.callEvent(event).isCancelled() || !channel.equals("BungeeCord")) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (!in.readUTF().equals("Forward")) return; // of BungeeCord's own sub-channels, the stand-in does Forward
            String target = in.readUTF();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            DataOutputStream forward = new DataOutputStream(message);
            forward.writeUTF(in.readUTF());
            byte[] payload = new byte[in.readShort()];
            in.readFully(payload);
            forward.writeShort(payload.length);
            forward.write(payload);
            for (ServerInfo to : getServers().values()) {
                if (target.equals("ALL") ? to != server : to.getName().equals(target)) to.sendData("BungeeCord", message.toByteArray());
            }
        } catch (IOException | RuntimeException e) {
            logger.warning("Malformed BungeeCord message from " + server.getName() + ": " + e);
        }
    }

    // ── ProxyServer members the API and the plugin call ──────────────

    @Override public String getName() { return "BungeeCord stand-in"; }
    @Override public String getVersion() { return "stand-in"; }
    @Override public String getTranslation(String name, Object... args) {
        if (!"no_permission".equals(name)) throw new UnsupportedOperationException("stand-in has no translation " + name);
        return MessageFormat.format("\u00a7cYou do not have permission to use this command.", args);
    }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() {
        synchronized (players) { return players.values().stream().map(p -> (ProxiedPlayer) p.sender).toList(); }
    }
    @Override public ProxiedPlayer getPlayer(String name) {
        StandinSender p = players.get(name.toLowerCase());
        return p == null ? null : (ProxiedPlayer) p.sender;
    }
    @Override public Map<String, ServerInfo> getServers() { return Collections.unmodifiableMap(new LinkedHashMap<>(servers)); }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public void registerChannel(String channel) { channels.add(channel); }
    @Override public void unregisterChannel(String channel) { channels.remove(channel); }
    @Override public Collection<String> getChannels() { return Collections.unmodifiableSet(channels); }
    @Override public CommandSender getConsole() { return console.sender; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public StandinScheduler getScheduler() { return scheduler; }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() {
        return (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProxyConfig.class}, (p, m, a) -> {
            if (m.getName().equals("isLogCommands")) return false;
            throw new UnsupportedOperationException("stand-in ProxyConfig has no " + m.getName());
        });
    }

    // ── Members no caller uses ───────────────────────────────────────

    private static UnsupportedOperationException unsupported() { return new UnsupportedOperationException("not in the stand-in"); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
    @Override public int getOnlineCount() { throw unsupported(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
    @Override public String getGameVersion() { throw unsupported(); }
    @Override public int getProtocolVersion() { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String n, InetSocketAddress a, String m, boolean r) { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String n, SocketAddress a, String m, boolean r) { throw unsupported(); }
    @Override public void broadcast(String message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent... message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent message) { throw unsupported(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw unsupported(); }
    @Override public Title createTitle() { throw unsupported(); }
    @Override public Unsafe unsafe() { throw unsupported(); }
}
