// Stand-in for a BungeeCord proxy: the ProxyServer (and what it hands out) behind the real bungeecord-api, and its console.
package stubs.bungee;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.*;
import net.md_5.bungee.event.EventBus;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.Constructor;

/** One per JVM (ProxyServer's rule), from instance(); start loads a folder's plugins, stop disables them, any number of times. */
public class StandinProxy extends ProxyServer {

    public record Sent(String server, String channel, byte[] data) {}

    record Task(int getId, Plugin getOwner, Runnable getTask) implements ScheduledTask {
        /**
         * Cancelling throws here, whereas BungeeCord's ScheduledTask.cancel stops the task.
         */
        public void cancel() { throw no(null); }
    }

    public final List<Sent> sent = new CopyOnWriteArrayList<>();
    private final Logger logger = Logger.getLogger("stubs.bungee.StandinProxy");
    private final Map<String, StandinSender> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, ServerInfo> servers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<ServerInfo, DataOutputStream> links = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final StandinSender console = new StandinSender("CONSOLE", null, null, null);
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "proxy-worker");
        thread.setDaemon(true);
        return thread;
    });
    /** runAsync on worker threads, counted for awaitTasks. */
    private final TaskScheduler scheduler = (TaskScheduler) make((p, m, a) -> {
        // Only runAsync works; every other TaskScheduler method throws, whereas BungeeCord's
        // scheduler also runs delayed and repeating tasks.
        if (m.getName().equals("runAsync")) return runAsync((Plugin) a[0], (Runnable) a[1]);
        throw no(m);
    }, TaskScheduler.class);
    private final Object lock = new Object();
    private int pending, taskIds; // guarded by lock
    private PluginManager pluginManager;
    private File pluginsFolder;
    private ServerSocket listener;

    private StandinProxy() {
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                System.out.println("[" + r.getLevel() + "] " + formatter.formatMessage(r));
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
            }
            public void flush() { System.out.flush(); }
            public void close() {}
        });
        setInstance(this);
    }

    public static synchronized StandinProxy instance() {
        return getInstance() instanceof StandinProxy p ? p : new StandinProxy();
    }

    static Object make(InvocationHandler handler, Class<?>... types) {
        return java.lang.reflect.Proxy.newProxyInstance(StandinProxy.class.getClassLoader(), types, handler);
    }

    static UnsupportedOperationException no(Method m) {
        return new UnsupportedOperationException("not in the stand-in" + (m == null ? "" : ": " + m));
    }

    private void close(Object o, String what) {
        try { if (o instanceof Closeable c) c.close(); } catch (Exception e) { logger.log(Level.WARNING, "Could not close " + what, e); }
    }

    /** Names the backend servers, then loads and enables the plugins in {@code <folder>/plugins}. */
    public synchronized void start(File folder, String... serverNames) {
        if (pluginManager != null) stop();
        servers.clear();
        for (String name : serverNames) servers.put(name, backend(name));
        sent.clear();
        (pluginsFolder = new File(folder, "plugins")).mkdirs();
        // The one-argument constructor's, minus the LibraryLoader (it needs Maven resolver, which a proxy bundles).
        Constructor yaml = new Constructor(new LoaderOptions());
        yaml.getPropertyUtils().setSkipMissingProperties(true);
        pluginManager = new PluginManager(this, new Yaml(yaml), new EventBus(logger), null);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        awaitTasks();
    }

    /** Disables the plugins in reverse order, as a proxy does, and lets every player go. */
    public synchronized void stop() {
        close(listener, "the backend link listener");
        if (pluginManager == null) return;
        awaitTasks();
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            String name = plugin.getDescription().getName();
            try { plugin.onDisable(); } catch (Throwable e) { logger.log(Level.SEVERE, "Exception disabling plugin " + name, e); }
            close(plugin.getClass().getClassLoader(), "the class loader of " + name);
        }
        awaitTasks();
        players.values().forEach(p -> p.online = false);
        players.clear();
        pluginManager = null;
    }

    /**
     * The reason is ignored, whereas BungeeCord disconnects its players with it.
     */
    public void stop(String reason) { stop(); }

    private ScheduledTask runAsync(Plugin owner, Runnable run) {
        Task task;
        synchronized (lock) { task = new Task(++taskIds, owner, run); pending++; }
        pool.execute(() -> {
            try {
                run.run();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Task #" + task.getId() + " of " + owner.getDescription().getName() + " failed", e);
            } finally {
                synchronized (lock) { pending--; lock.notifyAll(); }
            }
        });
        return task;
    }

    /** Waits (up to 30 s) till every runAsync task, and those they queued, has finished. */
    public boolean awaitTasks() {
        long end = System.currentTimeMillis() + 30_000, left;
        synchronized (lock) {
            try { while (pending > 0 && (left = end - System.currentTimeMillis()) > 0) lock.wait(left); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            if (pending == 0) return true;
        }
        logger.warning("Async tasks still running after 30 s");
        return false;
    }

    /** A player joins (offline-mode UUID) on the named backend server holding the given permissions. */
    public StandinSender join(String name, String serverName, String... permissions) {
        ServerInfo server = servers.get(serverName);
        if (server == null) throw new IllegalArgumentException("No server named " + serverName + "; servers: " + servers.keySet());
        if (players.containsKey(name.toLowerCase())) throw new IllegalArgumentException(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandinSender player = new StandinSender(name, uuid, Set.of(permissions), server);
        players.put(name.toLowerCase(), player);
        return player;
    }

    public void quit(String name) {
        StandinSender player = players.remove(name.toLowerCase());
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        player.online = false;
    }

    public StandinSender player(String name) { return players.get(name.toLowerCase()); }

    public StandinSender console() { return console; }

    /** Runs a command line (leading '/' optional), waits for its tasks; false if no proxy command has that name. */
    public boolean dispatch(StandinSender sender, String line) {
        boolean found = pluginManager.dispatchCommand(sender.sender, line.replaceFirst("^/", ""));
        awaitTasks();
        return found;
    }

    /** The tab completions for a partly typed command line. */
    public List<String> complete(StandinSender sender, String line) {
        List<String> suggestions = new ArrayList<>();
        pluginManager.dispatchCommand(sender.sender, line.replaceFirst("^/", ""), suggestions);
        return suggestions;
    }

    /** A backend: one object is its ServerInfo and the proxy's connection to it (the Server of its players). */
    private ServerInfo backend(String name) {
        return (ServerInfo) make((self, m, a) -> switch (m.getName()) {
            case "getName" -> name;
            case "getInfo" -> self;
            // Every backend reports itself as connected, whether or not a backend is linked over
            // the socket.
            case "isConnected" -> true;
            case "sendData" -> {
                // The three-argument sendData, which takes a queue flag, throws here, whereas
                // BungeeCord's ServerInfo accepts it.
                if (a.length > 2) throw no(m);
                sendData((ServerInfo) self, (String) a[0], (byte[]) a[1]);
                yield null;
            }
            case "toString" -> "Server(" + name + ")";
            case "equals" -> self == a[0];
            case "hashCode" -> System.identityHashCode(self);
            default -> throw no(m);
        }, ServerInfo.class, Server.class);
    }

    /** Recorded, printed and, if a Paper stand-in is linked as that backend, sent over the link. */
    private void sendData(ServerInfo server, String channel, byte[] data) {
        sent.add(new Sent(server.getName(), channel, data));
        System.out.println("[data -> " + server.getName() + "] " + show(channel, data));
        DataOutputStream link = links.get(server);
        if (link != null) synchronized (link) {
            try {
                link.writeUTF(channel);
                link.writeInt(data.length);
                link.write(data);
                link.flush();
            } catch (IOException e) {
                logger.warning("Could not send to " + server.getName() + ": " + e);
            }
        }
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
        close(listener, "the backend link listener");
        ServerSocket socket = listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            try {
                while (true) {
                    Socket link = socket.accept();
                    pool.execute(() -> link(link));
                }
            } catch (IOException e) {} // closed by stop
        });
        logger.info("Listening for backend servers on " + socket.getLocalSocketAddress());
        return socket.getLocalPort();
    }

    /** A backend's link: its name, then its messages. */
    private void link(Socket socket) {
        ServerInfo server = null;
        DataOutputStream out = null;
        try (socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            String name = in.readUTF();
            if ((server = servers.get(name)) == null) {
                logger.warning("A backend linked as " + name + ", which is not one of " + servers.keySet());
                return;
            }
            links.put(server, out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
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
            if (out != null) links.remove(server, out);
        }
    }

    /** A backend's message: PluginMessageEvent (sender: the server, receiver: a player on it), then BungeeCord's Forward. */
    private void fromBackend(ServerInfo server, String channel, byte[] data) {
        System.out.println("[data <- " + server.getName() + "] " + show(channel, data));
        ProxiedPlayer player = getPlayers().stream().filter(p -> p.getServer() == server).findFirst().orElse(null);
        if (player == null) {
            logger.warning("Dropped: no player is connected to " + server.getName() + " through the proxy");
            return;
        }
        if (pluginManager.callEvent(new PluginMessageEvent((Server) server, player, channel, data)).isCancelled()
                || !channel.equals("BungeeCord")) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (!in.readUTF().equals("Forward")) return; // of BungeeCord's own sub-channels, the stand-in does Forward
            String target = in.readUTF();
            int from = data.length - in.available();
            in.readUTF(); // the sub-channel, then a short-prefixed payload: sent on as they are
            in.readFully(new byte[in.readShort()]);
            byte[] message = Arrays.copyOfRange(data, from, data.length - in.available());
            for (ServerInfo to : getServers().values()) {
                if (target.equals("ALL") ? to != server : to.getName().equals(target)) to.sendData("BungeeCord", message);
            }
        } catch (IOException | RuntimeException e) {
            logger.warning("Malformed BungeeCord message from " + server.getName() + ": " + e);
        }
    }

    // The console (see README.md): plugin.jar run-folder [port] [server ...]

    private static final String USAGE = "lines: join NAME SERVER [PERMISSION ...] | quit NAME | cmd NAME /COMMAND ... | "
            + "tab NAME PARTIAL-LINE | console COMMAND ... | stop";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandinProxy plugin.jar run-folder [port] [server ...]");
            System.exit(2);
        }
        File jar = new File(args[0]), plugins = new File(args[1], "plugins");
        plugins.mkdirs();
        Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        int first = args.length > 2 && args[2].matches("\\d+") ? 3 : 2;
        String[] servers = args.length > first ? Arrays.copyOfRange(args, first, args.length) : new String[]{"lobby", "survival"};
        StandinProxy proxy = instance();
        proxy.start(new File(args[1]), servers);
        if (first == 3) proxy.listen(Integer.parseInt(args[2]));
        say("started with servers " + String.join(", ", servers) + "; " + USAGE);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line);
            if (!proxy.run(line)) break;
        }
        proxy.stop();
        say("stopped");
        System.exit(0);
    }

    /** Runs one console line; false for stop. */
    boolean run(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        try {
            switch (words[0]) {
                case "stop" -> { return false; }
                case "join" -> {
                    String[] w = line.trim().split("\\s+");
                    join(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
                    say(w[1] + " joined on " + w[2]);
                }
                case "quit" -> {
                    String name = words[1].trim();
                    quit(name);
                    say(name + " left");
                }
                case "console" -> command(console, line.stripLeading().substring(7).trim());
                case "cmd", "tab" -> {
                    StandinSender player = player(words[1]);
                    if (player == null) throw new IllegalArgumentException(words[1] + " is not online");
                    String rest = words.length > 2 ? words[2] : "";
                    if (words[0].equals("cmd")) command(player, rest.trim());
                    else System.out.println("[tab " + player.name + "] " + complete(player, rest));
                }
                default -> say("unknown line; " + USAGE);
            }
        } catch (RuntimeException e) {
            say((e.getMessage() != null ? e.getMessage() : e) + "; " + USAGE);
        }
        return true;
    }

    private static void say(String text) { System.out.println("[proxy] " + text); }

    private void command(StandinSender sender, String line) {
        if (!dispatch(sender, line)) {
            say("no proxy command " + line.split(" ")[0]
                    + (sender.server != null ? " (passed on to " + sender.server.getName() + ")" : ""));
        }
    }

    // ProxyServer members the API and the plugin call

    public String getName() { return "BungeeCord stand-in"; }
    /**
     * A fixed text, where BungeeCord gives its build version.
     */
    public String getVersion() { return "stand-in"; }
    public String getTranslation(String name, Object... args) {
        // Only no_permission has a text; any other key throws, whereas BungeeCord looks every key
        // up in its message bundle.
        if (!"no_permission".equals(name)) throw new UnsupportedOperationException("stand-in has no translation " + name);
        return "\u00a7cYou do not have permission to use this command.";
    }
    public Logger getLogger() { return logger; }
    public Collection<ProxiedPlayer> getPlayers() {
        synchronized (players) { return players.values().stream().map(p -> (ProxiedPlayer) p.sender).toList(); }
    }
    public ProxiedPlayer getPlayer(String name) {
        StandinSender p = player(name);
        return p == null ? null : (ProxiedPlayer) p.sender;
    }
    public Map<String, ServerInfo> getServers() { return Collections.unmodifiableMap(new LinkedHashMap<>(servers)); }
    public ServerInfo getServerInfo(String name) { return servers.get(name); }
    public PluginManager getPluginManager() { return pluginManager; }
    public void registerChannel(String channel) { channels.add(channel); }
    public void unregisterChannel(String channel) { channels.remove(channel); }
    public Collection<String> getChannels() { return Collections.unmodifiableSet(channels); }
    public CommandSender getConsole() { return console.sender; }
    public File getPluginsFolder() { return pluginsFolder; }
    /**
     * Always empty, where BungeeCord gives the disabled commands from its configuration.
     */
    public Collection<String> getDisabledCommands() { return List.of(); }
    public TaskScheduler getScheduler() { return scheduler; }
    public ProxyConfig getConfig() {
        // A new config object on each call; it answers only isLogCommands, always false, and every
        // other getter throws, unlike BungeeCord's configuration read from its config file.
        return (ProxyConfig) make((p, m, a) -> { if (m.getName().equals("isLogCommands")) return false; throw no(m); }, ProxyConfig.class);
    }

    // Members no caller uses

    public ProxiedPlayer getPlayer(UUID uuid) { throw no(null); }
    /**
     * Each member from here to the end throws UnsupportedOperationException, where BungeeCord
     * counts players, looks players up, broadcasts and so on.
     */
    public int getOnlineCount() { throw no(null); }
    public ConfigurationAdapter getConfigurationAdapter() { throw no(null); }
    public void setConfigurationAdapter(ConfigurationAdapter a) { throw no(null); }
    public ReconnectHandler getReconnectHandler() { throw no(null); }
    public void setReconnectHandler(ReconnectHandler h) { throw no(null); }
    public String getGameVersion() { throw no(null); }
    public int getProtocolVersion() { throw no(null); }
    public ServerInfo constructServerInfo(String n, InetSocketAddress a, String m, boolean b) { throw no(null); }
    public ServerInfo constructServerInfo(String n, SocketAddress a, String m, boolean b) { throw no(null); }
    public void broadcast(String m) { throw no(null); }
    public void broadcast(BaseComponent... m) { throw no(null); }
    public void broadcast(BaseComponent m) { throw no(null); }
    public Collection<ProxiedPlayer> matchPlayer(String m) { throw no(null); }
    public Title createTitle() { throw no(null); }
    public Unsafe unsafe() { throw no(null); }
}
