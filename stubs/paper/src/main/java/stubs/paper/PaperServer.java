// Paper stand-in host: the server. Loads plugins (jar or classes folder); players, commands, schedulers, chests
// and event listeners, the link to a proxy; the in-process API that tests and the console server drive.
package stubs.paper;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.*;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.*;
import java.util.jar.JarFile;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.yaml.snakeyaml.Yaml;

public class PaperServer implements Server, PluginManager, AsyncScheduler, GlobalRegionScheduler {
    /** Where Player.sendPluginMessage delivers: the link to a proxy (see linkProxy). */
    public interface PluginMessageSink { void send(Player player, String channel, byte[] message); }

    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer { }
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type) { }

    private final File dir, knownFile;
    private final Set<String> known = new LinkedHashSet<>();
    private final Map<String, StandinPlayer> online = new LinkedHashMap<>();
    private final Map<JavaPlugin, Descriptor> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Messenger messenger = new Messenger();
    private final Dispatcher dispatcher = new Dispatcher();
    private final Sender console = new Sender(this, "CONSOLE");
    private final Logger logger = Logger.getAnonymousLogger();
    private final AtomicInteger pending = new AtomicInteger(), asyncThreads = new AtomicInteger();
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(
            r -> thread(r, "Paper Async Scheduler Thread #" + asyncThreads.getAndIncrement()));

    private volatile Consumer<String> log = System.out::println;
    volatile BiConsumer<String, String> chat = (name, text) -> { };
    volatile PluginMessageSink pluginMessageSink = (player, channel, message) -> logger.info("Plugin message on "
            + channel + " via " + player.getName() + " (" + message.length + " bytes) dropped: no proxy linked");

    /** A server running in dir (made if absent); it becomes Bukkit's server. */
    public PaperServer(File dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(new File(dir, "plugins").toPath());
        knownFile = new File(dir, "players.txt");
        if (knownFile.isFile()) known.addAll(Files.readAllLines(knownFile.toPath()));
        logger.setUseParentHandlers(false);
        logger.addHandler(new StreamHandler() {
            @Override public void publish(LogRecord r) {
                StringWriter line = new StringWriter().append("[" + r.getLevel() + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(line.append('\n')));
                log.accept(line.toString().stripTrailing());
            }
        });
        Bukkit.setServer(this);
    }

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public Logger getLogger() { return logger; }
    /** Where log lines go (standard output by default). */
    public void setLog(Consumer<String> log) { this.log = log; }
    /** Gets (name, text without colour codes) of every message a player or the console receives. */
    public void setChat(BiConsumer<String, String> chat) { this.chat = chat; }
    public void setPluginMessageSink(PluginMessageSink sink) { this.pluginMessageSink = sink; }
    public Sender getConsoleSender() { return console; }

    // ---- tasks: each is counted until done, so await() can wait for all ----

    private void submit(ExecutorService executor, Plugin owner, Runnable task) {
        if (executor.isShutdown()) throw new IllegalStateException("the server has stopped");
        pending.incrementAndGet();
        executor.execute(() -> {
            Thread t = Thread.currentThread();
            if (owner != null) t.setContextClassLoader(owner.getClass().getClassLoader());
            try {
                task.run();
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Task" + (owner == null ? "" : " of " + owner.getName()) + " threw", e);
            } finally {
                if (pending.decrementAndGet() == 0) synchronized (pending) { pending.notifyAll(); }
            }
        });
    }

    /** Waits until every queued task (main thread and async) is done, for at most a minute. */
    public void await() {
        long end = System.currentTimeMillis() + 60_000;
        synchronized (pending) {
            while (pending.get() > 0) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException(pending + " tasks still running");
                try {
                    pending.wait(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Runs the action on the main thread, then waits for all the tasks it queued. */
    private <T> T sync(Callable<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        submit(main, null, () -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        await();
        try {
            return result.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask handle = () -> plugin;
        submit(async, plugin, () -> task.accept(handle));
        return handle;
    }

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask handle = () -> plugin;
        submit(main, plugin, () -> task.accept(handle));
        return handle;
    }

    @Override public AsyncScheduler getAsyncScheduler() { return this; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public Messenger getMessenger() { return messenger; }

    // ---- plugins ----

    /** Loads a plugin jar or classes folder holding plugin.yml, enables it and fires COMMANDS. */
    public JavaPlugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        Object yml;
        try (URLClassLoader loader0 = new URLClassLoader(new URL[] {file.toURI().toURL()}, null);
             InputStream in = loader0.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new FileNotFoundException("no plugin.yml in " + file);
            yml = new Yaml().load(in);
        }
        Descriptor d = new Descriptor((Map<?, ?>) yml);
        logger.info("Loading " + d.name + " v" + d.version + " (api-version " + d.apiVersion + ")");
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, PaperServer.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) Class.forName(d.main, true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, d, file, new File(dir, "plugins/" + d.name), new PluginLogger(d.name, logger));
        plugins.put(plugin, d);
        sync(() -> {
            Thread.currentThread().setContextClassLoader(loader);
            logger.info("Enabling " + d.name + " v" + d.version);
            enabled.add(plugin);
            try {
                plugin.onEnable();
                Commands registrar = (node, description, aliases) -> dispatcher.register(plugin, node, aliases);
                ReloadableRegistrarEvent<Commands> event = () -> registrar;
                if (enabled.contains(plugin)) plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, event);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + d.name, e);
                disablePlugin(plugin);
            }
            return null;
        });
        return plugin;
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        logger.info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).onDisable();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        messenger.unregisterAll(plugin);
        dispatcher.unregister(plugin);
    }

    /** The default a loaded plugin's descriptor gives the permission, or null. */
    String permissionDefault(String permission) {
        synchronized (plugins) {
            for (Descriptor d : plugins.values()) if (d.permissions.containsKey(permission)) return d.permissions.get(permission);
        }
        return null;
    }

    /** Disables the plugins (last loaded first), finishes the tasks and stops the threads. */
    public void stop() {
        logger.info("Stopping server");
        List<JavaPlugin> reverse = new ArrayList<>(plugins.keySet());
        Collections.reverse(reverse);
        sync(() -> {
            reverse.forEach(this::disablePlugin);
            return null;
        });
        main.shutdown();
        async.shutdown();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    // ---- events ----

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            Class<?>[] p = m.getParameterTypes();
            if (m.getAnnotation(EventHandler.class) == null || p.length != 1 || !Event.class.isAssignableFrom(p[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, p[0]));
        }
    }

    /** Hands the event to every listener method that takes its type. */
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.type().isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName(), e instanceof InvocationTargetException t ? t.getCause() : e);
            }
        }
    }

    // ---- players ----

    /** A player joins, op or not, with permissions granted ("perm") or denied ("-perm") over the defaults. */
    public StandinPlayer join(String name, boolean op, String... permissions) {
        Map<String, Boolean> perms = new HashMap<>();
        for (String p : permissions) perms.put(p.replaceFirst("^-", ""), !p.startsWith("-"));
        return sync(() -> {
            synchronized (online) {
                if (online.containsKey(name.toLowerCase())) throw new IllegalStateException(name + " is already online");
                boolean before = knownName(name) != null;
                StandinPlayer player = new StandinPlayer(this, name, op, before, perms);
                online.put(name.toLowerCase(), player);
                if (!before && known.add(name)) Files.write(knownFile.toPath(), known);
                logger.info(name + " joined the game");
                return player;
            }
        });
    }

    public void quit(String name) {
        sync(() -> {
            synchronized (online) {
                if (online.remove(name.toLowerCase()) == null) throw new IllegalStateException(name + " is not online");
            }
            logger.info(name + " left the game");
            return null;
        });
    }

    private String knownName(String name) {
        synchronized (online) {
            return known.stream().filter(name::equalsIgnoreCase).findFirst().orElse(null);
        }
    }

    /** The online player of that name (any case), or null. */
    public StandinPlayer player(String name) {
        synchronized (online) {
            return online.get(name.toLowerCase());
        }
    }

    @Override public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override public Player getPlayerExact(String name) { return player(name); }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        Player p = player(name);
        String k = knownName(name);
        return p != null ? p : new Offline(StandinPlayer.offlineUuid(k != null ? k : name), k != null ? k : name, k != null);
    }

    // ---- commands, chests, plugin messages ----

    /** The sender types a command line (leading slash optional); waits for what it queued. */
    public void command(CommandSender sender, String line) {
        sync(() -> {
            try {
                dispatcher.execute(sender, line);
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Command exception: /" + line, e);
                sender.sendMessage("\u00A7cAn unexpected error occurred trying to execute that command");
            }
            return null;
        });
    }

    /** The tab completions for a partial line. */
    public List<String> complete(CommandSender sender, String partial) {
        return sync(() -> dispatcher.complete(sender, partial));
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Chest(owner, size, title);
    }

    /** The player clicks a slot of the chest in front of them; an uncancelled click takes the item. */
    public void click(StandinPlayer player, int rawSlot) {
        sync(() -> {
            Chest chest = player.getOpenChest();
            if (chest == null) throw new IllegalStateException(player.getName() + " has no chest open");
            InventoryClickEvent event = new InventoryClickEvent(player, chest, rawSlot);
            callEvent(event);
            if (!event.isCancelled() && rawSlot >= 0 && rawSlot < chest.getSize()) {
                player.setItemOnCursor(chest.getItem(rawSlot));
                chest.setItem(rawSlot, null);
            }
            return null;
        });
    }

    /** A message from the proxy, handed to the channel's listeners through an online player (dropped if none). */
    public void receivePluginMessage(String channel, byte[] message) {
        submit(main, null, () -> {
            Iterator<? extends Player> players = getOnlinePlayers().iterator();
            if (players.hasNext()) messenger.dispatchIncomingMessage(players.next(), channel, message);
            else logger.warning("Plugin message on " + channel + " dropped: no player online");
        });
    }

    /**
     * Links to a BungeeCord stand-in proxy as the backend called name: plugin messages go out over the link and what
     * arrives goes to receivePluginMessage. Framing both ways: writeUTF(channel), writeInt(length), bytes; name first.
     */
    public void linkProxy(String host, int port, String name) throws IOException {
        Socket socket = new Socket(host, port);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.writeUTF(name);
        out.flush();
        pluginMessageSink = (player, channel, message) -> {
            synchronized (out) {
                try {
                    out.writeUTF(channel);
                    out.writeInt(message.length);
                    out.write(message);
                    out.flush();
                } catch (IOException e) {
                    logger.warning("Proxy link: " + e);
                }
            }
        };
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        thread(() -> {
            try {
                while (true) {
                    String channel = in.readUTF();
                    byte[] message = new byte[in.readInt()];
                    in.readFully(message);
                    receivePluginMessage(channel, message);
                }
            } catch (IOException | RuntimeException e) {
                logger.warning("Proxy link closed: " + e);
            }
        }, "Proxy link").start();
        logger.info("Linked to the proxy at " + host + ":" + port + " as " + name);
    }

    /** A plugin's logger: "[Name] " before each message, then the server's log. */
    private static final class PluginLogger extends Logger {
        private final String prefix;

        PluginLogger(String name, Logger server) {
            super(name, null);
            prefix = "[" + name + "] ";
            setParent(server);
        }

        @Override public void log(LogRecord r) {
            r.setMessage(prefix + r.getMessage());
            super.log(r);
        }
    }
}
