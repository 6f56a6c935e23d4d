// Stand-in for Bukkit's JavaPlugin (Paper stand-in): a plugin's main class, with its config, data folder and log.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.*;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager<Plugin> lifecycleManager = new LifecycleEventManager<>();
    private Server server;
    private PluginMeta meta;
    private File file;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Host side: called once by the server that loads the plugin, before onEnable. */
    public final void init(Server server, PluginMeta meta, File file, File dataFolder, Logger logger) {
        this.server = server;
        this.meta = meta;
        this.file = file;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() { return meta.getName(); }
    @Override
    public Logger getLogger() { return logger; }
    public Server getServer() { return server; }
    public PluginMeta getPluginMeta() { return meta; }
    public File getDataFolder() { return dataFolder; }
    public LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycleManager; }

    /** Copies the jar's config.yml to the data folder unless one is there. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) return;
        try (InputStream in = resource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + file);
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + target, e);
        }
    }

    /** The data folder's config.yml, read once, with the jar's config.yml as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            FileConfiguration defaults = null;
            try (InputStream in = resource("config.yml")) {
                if (in != null) defaults = new FileConfiguration(load(in), null);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Cannot load the embedded config.yml", e);
            }
            File own = new File(dataFolder, "config.yml");
            Map<?, ?> root = null;
            if (own.isFile()) {
                try (InputStream in = new FileInputStream(own)) {
                    root = load(in);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Cannot load " + own, e);
                }
            }
            config = new FileConfiguration(root, defaults);
        }
        return config;
    }

    private static Map<?, ?> load(InputStream in) {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        return new Yaml().load(reader) instanceof Map<?, ?> map ? map : Map.of();
    }

    /** A file of the plugin's jar (or classes folder), or null. */
    private InputStream resource(String name) throws IOException {
        if (file.isDirectory()) {
            File f = new File(file, name);
            return f.isFile() ? new FileInputStream(f) : null;
        }
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry(name);
            return entry == null ? null : new ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
        }
    }
}
