// Stand-in for Bukkit's JavaPlugin.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager<Plugin> lifecycleManager = new LifecycleEventManager<>();
    private Server server;
    private PluginMeta meta;
    private File file, dataFolder;
    private Logger logger;
    private FileConfiguration config;

    // host side, before onEnable
    public final void init(Server server, PluginMeta meta, File file, File dataFolder, Logger logger) {
        this.server = server;
        this.meta = meta;
        this.file = file;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() { }
    public void onDisable() { }
    @Override public String getName() { return meta.getName(); }
    @Override public Logger getLogger() { return logger; }
    public Server getServer() { return server; }
    public PluginMeta getPluginMeta() { return meta; }
    public File getDataFolder() { return dataFolder; }
    public LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycleManager; }

    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) return;
        try {
            byte[] yml = resource();
            if (yml == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + file);
            Files.createDirectories(dataFolder.toPath());
            Files.write(target.toPath(), yml);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + target, e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            Map<?, ?> defaults = yaml(this::resource, "the embedded config.yml");
            File own = new File(dataFolder, "config.yml");
            config = new FileConfiguration(own.isFile() ? yaml(() -> Files.readAllBytes(own.toPath()), own.toString()) : null,
                    defaults == null ? null : new FileConfiguration(defaults, null));
        }
        return config;
    }

    private Map<?, ?> yaml(Callable<byte[]> read, String what) {
        try {
            byte[] yml = read.call();
            // A YAML top level that is not a map loads as empty with no message here, while Bukkit
            // logs that the config cannot be loaded.
            return yml == null ? null : new Yaml().load(new String(yml, StandardCharsets.UTF_8)) instanceof Map<?, ?> m ? m : Map.of();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load " + what, e);
            return null;
        }
    }

    private byte[] resource() throws IOException {
        try (var jar = new URLClassLoader(new URL[] {file.toURI().toURL()}, null); InputStream in = jar.getResourceAsStream("config.yml")) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
