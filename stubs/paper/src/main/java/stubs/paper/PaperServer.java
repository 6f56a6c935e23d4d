// Paper stand-in host: the server (plugins, players, commands, schedulers, chests, listeners, proxy link) that tests
// drive, and its console (main): one action per input line, printing messages, chests and the log.
package stubs.paper;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.*;
import io.papermc.paper.command.brigadier.*;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.*;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.*;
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
    // where Player.sendPluginMessage delivers (see linkProxy)
    public interface PluginMessageSink { void send(Player player, String channel, byte[] message); }

    private static final String UNKNOWN = "Unknown or incomplete command, see below for error", USAGE = """
            input lines:
              join <name> [op] [perm | -perm ...]   a player joins (op or not; permissions granted or denied)
              quit <name>                           the player leaves
              <name> /<command line>                the player types a command
              console <command line>                the console types a command
              tab <name> /<partial line>            the player asks for tab completions
              click <name> <slot>                   the player clicks a slot of the chest in front of them
              stop                                  the server stops (so does the end of input)""";
    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer { }
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type) { }
    // permissions: plugin.yml's defaults (true, false, op, not op)
    private record Meta(String getName, String getVersion, Map<String, String> permissions) implements PluginMeta { }
    private record Label(Plugin owner, LiteralCommandNode<CommandSourceStack> node) { }
    // a node read up to end with the arguments so far, or the error (in descend, the furthest)
    private record Parse(CommandNode<CommandSourceStack> node, int end, Map<String, Object> args, CommandSyntaxException error) { }

    private final File dir, knownFile;
    private final Set<String> known = new CopyOnWriteArraySet<>();
    private final Map<String, StandinPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Label> labels = new ConcurrentHashMap<>();
    private final Map<String, String> shown = new HashMap<>(); // the console's chests: player to chest:version
    private final Messenger messenger = new Messenger();
    private final Sender console = new Sender(this, "CONSOLE");
    private final Logger logger = Logger.getAnonymousLogger();
    private final AtomicInteger pending = new AtomicInteger(), asyncThreads = new AtomicInteger();
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> thread(r, "Server thread")),
            async = Executors.newCachedThreadPool(r -> thread(r, "Paper Async Scheduler Thread #" + asyncThreads.getAndIncrement()));
    private volatile Consumer<String> log = System.out::println;
    volatile BiConsumer<String, String> chat = (name, text) -> { };
    volatile PluginMessageSink pluginMessageSink = (player, channel, message) -> logger.info("Plugin message on "
            + channel + " via " + player.getName() + " (" + message.length + " bytes) dropped: no proxy linked");

    public PaperServer(File dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(new File(dir, "plugins").toPath());
        knownFile = new File(dir, "players.txt");
        if (knownFile.isFile()) known.addAll(Files.readAllLines(knownFile.toPath()));
        logger.setUseParentHandlers(false);
        logger.addHandler(new StreamHandler() {
            @Override public void publish(LogRecord r) {
                var line = new StringWriter().append("[" + r.getLevel() + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(line.append('\n')));
                log.accept(line.toString().stripTrailing());
            }
        });
        Bukkit.setServer(this);
    }

    private static Thread thread(Runnable r, String name) {
        var t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public void setLog(Consumer<String> log) { this.log = log; }
    public void setChat(BiConsumer<String, String> chat) { this.chat = chat; }
    public void setPluginMessageSink(PluginMessageSink sink) { pluginMessageSink = sink; }
    public Sender getConsoleSender() { return console; }
    @Override public AsyncScheduler getAsyncScheduler() { return this; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public Messenger getMessenger() { return messenger; }
    @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(async, plugin, task); }
    /**
     * The task runs as soon as the single main executor is free, not on a server tick as with
     * Paper's global region scheduler.
     */
    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(main, plugin, task); }

    private ScheduledTask schedule(ExecutorService executor, Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask handle = () -> plugin;
        submit(executor, plugin, () -> task.accept(handle));
        return handle;
    }

    // counted until done, for await()
    private void submit(ExecutorService executor, Plugin owner, Runnable task) {
        if (executor.isShutdown()) throw new IllegalStateException("the server has stopped");
        pending.incrementAndGet();
        executor.execute(() -> {
            if (owner != null) Thread.currentThread().setContextClassLoader(owner.getClass().getClassLoader());
            try { task.run(); } catch (Throwable e) {
                logger.log(Level.WARNING, "Task" + (owner == null ? "" : " of " + owner.getName()) + " threw", e);
            } finally {
                if (pending.decrementAndGet() == 0) synchronized (pending) { pending.notifyAll(); }
            }
        });
    }

    public void await() {
        long end = System.currentTimeMillis() + 60_000;
        synchronized (pending) {
            while (pending.get() > 0) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException(pending + " tasks still running");
                try { pending.wait(100); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            }
        }
    }

    // on the main thread, then awaits what it queued
    private <T> T sync(Callable<T> action) {
        var result = new FutureTask<>(action);
        submit(main, null, result);
        await();
        try { return result.get(); } catch (ExecutionException | InterruptedException e) {
            throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private void run(Runnable action) { sync(Executors.callable(action)); }

    public JavaPlugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        URL[] url = {file.toURI().toURL()};
        Map<?, ?> yml;
        try (var own = new URLClassLoader(url, null); InputStream in = own.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new FileNotFoundException("no plugin.yml in " + file);
            yml = new Yaml().load(in);
        }
        String name = required(yml, "name"), version = required(yml, "version"), cls = required(yml, "main"), named = name + " v" + version;
        Map<String, String> perms = new HashMap<>();
        if (yml.get("permissions") instanceof Map<?, ?> ps) ps.forEach((perm, spec) -> perms.put(perm.toString(), String.valueOf(
                spec instanceof Map<?, ?> m && m.get("default") != null ? m.get("default") : "op").toLowerCase().replace('_', ' ')));
        logger.info("Loading " + named + " (api-version " + yml.get("api-version") + ")");
        var loader = new URLClassLoader(url, PaperServer.class.getClassLoader());
        var plugin = (JavaPlugin) Class.forName(cls, true, loader).getDeclaredConstructor().newInstance();
        var pluginLogger = new Logger(name, null) { // "[Name] " before each message, then the server's log
            @Override public void log(LogRecord r) {
                r.setMessage("[" + name + "] " + r.getMessage());
                super.log(r);
            }
        };
        pluginLogger.setParent(logger);
        plugin.init(this, new Meta(name, version, perms), file, new File(dir, "plugins/" + name), pluginLogger);
        plugins.add(plugin);
        run(() -> {
            Thread.currentThread().setContextClassLoader(loader);
            logger.info("Enabling " + named);
            enabled.add(plugin);
            try {
                plugin.onEnable();
                // Only the bare lower-cased labels are registered here, while Paper also registers
                // each label under the plugin's namespace.
                Commands registrar = (node, description, aliases) -> { // registers the node under its name and aliases
                    Set<String> done = new LinkedHashSet<>(List.of(node.getName()));
                    done.addAll(aliases);
                    done.forEach(label -> labels.put(label.toLowerCase(), new Label(plugin, node)));
                    return done;
                };
                if (enabled.contains(plugin)) plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> registrar);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + name, e);
                disablePlugin(plugin);
            }
        });
        return plugin;
    }

    private static String required(Map<?, ?> yml, String key) {
        if (yml.get(key) == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        return yml.get(key).toString();
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        logger.info("Disabling " + plugin.getName());
        try { ((JavaPlugin) plugin).onDisable(); } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        // Tasks already queued for the plugin still run, while Bukkit's disablePlugin also cancels
        // the plugin's scheduled tasks.
        handlers.removeIf(h -> h.plugin() == plugin);
        messenger.unregisterAll(plugin);
        labels.values().removeIf(l -> l.owner() == plugin);
    }

    String permissionDefault(String permission) {
        for (JavaPlugin p : plugins) {
            String def = ((Meta) p.getPluginMeta()).permissions().get(permission);
            if (def != null) return def;
        }
        return null;
    }

    public void stop() {
        logger.info("Stopping server");
        List<JavaPlugin> reverse = new ArrayList<>(plugins);
        Collections.reverse(reverse);
        run(() -> reverse.forEach(this::disablePlugin));
        main.shutdown();
        async.shutdown();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // Only the listener class's own declared methods are scanned, so inherited handlers are
        // missed, and a bad handler signature is skipped without a message. Bukkit also scans
        // inherited public methods and logs invalid ones.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (m.getAnnotation(EventHandler.class) == null || p.length != 1 || !Event.class.isAssignableFrom(p[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, p[0]));
        }
    }

    // permissions: "perm" grants, "-perm" denies
    public StandinPlayer join(String name, boolean op, String... permissions) {
        Map<String, Boolean> perms = new HashMap<>();
        for (String p : permissions) perms.put(p.replaceFirst("^-", ""), !p.startsWith("-"));
        return sync(() -> { // players join and quit on the main thread only
            if (player(name) != null) throw new IllegalStateException(name + " is already online");
            boolean before = knownName(name) != null;
            var player = new StandinPlayer(this, name, op, before, perms);
            online.put(name.toLowerCase(), player);
            if (!before && known.add(name)) Files.write(knownFile.toPath(), known);
            logger.info(name + " joined the game");
            return player;
        });
    }

    public void quit(String name) {
        run(() -> {
            if (online.remove(name.toLowerCase()) == null) throw new IllegalStateException(name + " is not online");
            logger.info(name + " left the game");
        });
    }

    private String knownName(String name) { return known.stream().filter(name::equalsIgnoreCase).findFirst().orElse(null); }
    public StandinPlayer player(String name) { return online.get(name.toLowerCase()); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayerExact(String name) { return player(name); }

    /**
     * An unknown name is never looked up online as Bukkit may do. Its UUID comes from
     * StandinPlayer.offlineUuid, and hasPlayedBefore is true only for names already in
     * players.txt.
     */
    @Override public OfflinePlayer getOfflinePlayer(String name) {
        Player p = player(name);
        String k = knownName(name), n = k != null ? k : name;
        return p != null ? p : new Offline(StandinPlayer.offlineUuid(n), n, k != null);
    }

    // ---- commands, parsed and completed as Brigadier does ----

    private CommandNode<CommandSourceStack> root(String label, CommandSourceStack source) {
        Label l = labels.get(label.toLowerCase());
        return l != null && l.node().canUse(source) ? l.node() : null;
    }

    public void command(CommandSender sender, String line) {
        run(() -> {
            String in = line.replaceFirst("^/", "").trim(), label = in.split(" ", 2)[0];
            CommandSourceStack source = () -> sender;
            try {
                var root = root(label, source);
                if (root == null) throw new CommandSyntaxException(UNKNOWN, in, label.length());
                Parse p = descend(root, in, label.length(), new HashMap<>(), source);
                if (p.error() != null) throw p.error();
                if (p.node().getCommand() == null) throw new CommandSyntaxException(UNKNOWN, in, in.length());
                p.node().getCommand().run(new CommandContext<>(source, p.args()));
            } catch (CommandSyntaxException e) {
                sender.sendMessage("\u00A7c" + e.getRawMessage());
                sender.sendMessage("\u00A77" + e.getContext());
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Command exception: /" + line, e);
                sender.sendMessage("\u00A7cAn unexpected error occurred trying to execute that command");
            }
        });
    }

    // reads node at pos into a copy of args; it must end at a space or the line's end
    private static Parse read(CommandNode<CommandSourceStack> node, String in, int pos, Map<String, Object> args) {
        Map<String, Object> copy = new HashMap<>(args);
        var reader = new StringReader(in);
        reader.setCursor(pos);
        try {
            node.parse(reader, copy);
            if (reader.canRead() && reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data");
            return new Parse(node, reader.getCursor(), copy, null);
        } catch (CommandSyntaxException e) {
            return new Parse(node, pos, copy, e);
        }
    }

    // node was read up to pos: the line's end or a space
    private Parse descend(CommandNode<CommandSourceStack> node, String in, int pos, Map<String, Object> args, CommandSourceStack source) {
        if (pos >= in.length()) return new Parse(node, pos, args, null);
        var best = new Parse(null, pos, null, new CommandSyntaxException("Incorrect argument for command", in, pos + 1));
        String token = in.substring(pos + 1).split(" ", 2)[0];
        var literal = node.getChild(token);
        if (literal instanceof LiteralCommandNode) { // a literal named by the token is the only candidate
            return literal.canUse(source) ? descend(literal, in, pos + 1 + token.length(), args, source) : best;
        }
        for (var child : node.getChildren()) {
            if (child instanceof LiteralCommandNode || !child.canUse(source)) continue;
            Parse p = read(child, in, pos + 1, args);
            if (p.error() == null) p = descend(child, in, p.end(), p.args(), source);
            if (p.error() == null) return p;
            if (p.error().getCursor() >= best.error().getCursor()) best = p;
        }
        return best;
    }

    public List<String> complete(CommandSender sender, String partial) {
        return sync(() -> {
            String in = partial.replaceFirst("^/", "");
            CommandSourceStack source = () -> sender;
            Set<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            int space = in.indexOf(' ');
            var root = space < 0 ? null : root(in.substring(0, space), source);
            if (space < 0) labels.keySet().forEach(l -> { if (l.startsWith(in.toLowerCase()) && root(l, source) != null) out.add(l); });
            else if (root != null) suggest(root, in, space + 1, new HashMap<>(), source, out);
            return new ArrayList<>(out);
        });
    }

    private void suggest(CommandNode<CommandSourceStack> node, String in, int start, Map<String, Object> args,
            CommandSourceStack source, Set<String> out) {
        String remaining = in.substring(start);
        for (var child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            Parse p = read(child, in, start, args);
            String name = child.getName();
            if (p.error() == null && p.end() < in.length()) {
                suggest(child, in, p.end() + 1, p.args(), source, out);
            } else if (child instanceof LiteralCommandNode) {
                if (name.startsWith(remaining.toLowerCase()) && !name.equals(remaining)) out.add(name);
            } else if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> arg && arg.getCustomSuggestions() != null) {
                try {
                    arg.getCustomSuggestions().getSuggestions(new CommandContext<>(source, p.args()), new SuggestionsBuilder(in, start))
                            .join().getList().forEach(s -> out.add(s.getText()));
                } catch (CommandSyntaxException e) { } // a provider that cannot suggest here offers nothing
            }
        }
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Chest(owner, size, title); }

    // an uncancelled click takes the item
    public void click(StandinPlayer player, int rawSlot) {
        run(() -> {
            Chest chest = player.getOpenChest();
            if (chest == null) throw new IllegalStateException(player.getName() + " has no chest open");
            var event = new InventoryClickEvent(chest, rawSlot);
            // Handlers run in registration order, with no priorities or ignoreCancelled filtering
            // as in Bukkit.
            for (Handler h : handlers) {
                if (!h.type().isInstance(event)) continue;
                try { h.method().invoke(h.listener(), event); } catch (ReflectiveOperationException e) {
                    h.plugin().getLogger().log(Level.SEVERE, "Could not pass event InventoryClickEvent to " + h.plugin().getName(),
                            e instanceof InvocationTargetException t ? t.getCause() : e);
                }
            }
            if (!event.isCancelled() && rawSlot >= 0 && rawSlot < chest.getSize()) {
                player.setItemOnCursor(chest.getItem(rawSlot));
                chest.setItem(rawSlot, null);
            }
        });
    }

    // a message from the proxy, through an online player (dropped if none)
    public void receivePluginMessage(String channel, byte[] message) {
        submit(main, null, () -> {
            var players = getOnlinePlayers().iterator();
            if (players.hasNext()) messenger.dispatchIncomingMessage(players.next(), channel, message);
            else logger.warning("Plugin message on " + channel + " dropped: no player online");
        });
    }

    // links to the BungeeCord stand-in as backend name; frames: UTF channel, int length, bytes (after the name)
    public void linkProxy(String host, int port, String name) throws IOException {
        var socket = new Socket(host, port);
        var out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.writeUTF(name);
        out.flush();
        pluginMessageSink = (player, channel, message) -> {
            synchronized (out) {
                try {
                    out.writeUTF(channel);
                    out.writeInt(message.length);
                    out.write(message);
                    out.flush();
                } catch (IOException e) { logger.warning("Proxy link: " + e); }
            }
        };
        var in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        thread(() -> {
            try {
                while (true) {
                    String channel = in.readUTF();
                    byte[] message = new byte[in.readInt()];
                    in.readFully(message);
                    receivePluginMessage(channel, message);
                }
            } catch (IOException | RuntimeException e) { logger.warning("Proxy link closed: " + e); }
        }, "Proxy link").start();
        logger.info("Linked to the proxy at " + host + ":" + port + " as " + name);
    }

    // ---- the console server ----

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java -jar paper-standin-1.0.0-server.jar <plugin jar or classes folder> <server folder>"
                    + " [<proxy [host:]port> <server name>]\n" + USAGE);
            System.exit(2);
        }
        var server = new PaperServer(new File(args[1]));
        server.setChat((name, text) -> System.out.println(name + "> " + text));
        server.loadPlugin(new File(args[0]));
        if (args.length == 4) {
            server.linkProxy(args[2].contains(":") ? args[2].replaceAll(":.*", "") : "127.0.0.1", Integer.parseInt(args[2].replaceAll(".*:", "")), args[3]);
        }
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try { server.act(line.stripLeading()); } catch (RuntimeException e) { System.out.println("! " + e.getMessage()); }
            server.await();
            server.printChests();
        }
        server.stop();
    }

    private void act(String line) {
        String[] w = line.trim().split("\\s+");
        String rest = line.substring(w[0].length()).stripLeading(); // keeps a trailing space for tab
        switch (w[0]) {
            case "join" -> {
                boolean op = w.length > 2 && w[2].equals("op");
                join(arg(w, 1), op, Arrays.copyOfRange(w, Math.min(w.length, op ? 3 : 2), w.length));
            }
            case "quit" -> quit(arg(w, 1));
            case "console" -> command(console, rest);
            case "tab" -> System.out.println(arg(w, 1) + " tab> " + complete(online(w[1]), rest.substring(w[1].length()).stripLeading()));
            case "click" -> click(online(arg(w, 1)), Integer.parseInt(arg(w, 2)));
            default -> {
                if (!rest.startsWith("/")) throw new IllegalArgumentException("unknown line\n" + USAGE);
                command(online(w[0]), rest);
            }
        }
    }

    private static String arg(String[] w, int i) {
        if (w.length <= i) throw new IllegalArgumentException("missing argument\n" + USAGE);
        return w[i];
    }

    private StandinPlayer online(String name) {
        StandinPlayer p = player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void printChests() {
        shown.keySet().removeIf(name -> {
            boolean gone = player(name) == null || player(name).getOpenChest() == null;
            if (gone) System.out.println(name + " chest> closed");
            return gone;
        });
        for (StandinPlayer p : List.copyOf(online.values())) {
            Chest chest = p.getOpenChest();
            String seen = chest == null ? null : System.identityHashCode(chest) + ":" + chest.getVersion();
            if (chest == null || seen.equals(shown.put(p.getName(), seen))) continue;
            System.out.println(p.getName() + " chest> \"" + ChatColor.stripColor(chest.getTitle()) + "\" (" + chest.getSize() + " slots)");
            Map<String, Integer> unnamed = new TreeMap<>();
            for (int i = 0; i < chest.getSize(); i++) {
                ItemStack item = chest.getItem(i);
                if (item == null) continue;
                var meta = item.getItemMeta();
                String name = meta.getDisplayName() == null ? "" : ChatColor.stripColor(meta.getDisplayName()).trim();
                if (name.isEmpty()) unnamed.merge(item.getType().name(), 1, Integer::sum);
                else System.out.println("  [" + i + "] " + name + (meta.getLore() == null ? "" : " | " + ChatColor.stripColor(String.join(" | ", meta.getLore()))));
            }
            unnamed.forEach((type, n) -> System.out.println("  + " + n + " unnamed " + type));
        }
    }
}
