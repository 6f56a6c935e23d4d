/*
 * Starts the report system when the server enables the plugin and tears it down when it disables.
 * It reads the config, picks a storage backend, initialises it and wraps it in a ReportService. It
 * then starts the optional Discord bot, cross-server messenger and chest GUI listener, and
 * registers /report and /reports with those shared objects. If the database fails, the plugin
 * disables itself and returns before any service, bot or command exists. onDisable therefore
 * null-checks each field and stops the bot, the messenger and then the repository, in that order.
 */
package com.norlavel.reportplugin;

import com.norlavel.reportplugin.command.ReportCommand;
import com.norlavel.reportplugin.command.ReportsAdminCommand;
import com.norlavel.reportplugin.config.PluginConfig;
import com.norlavel.reportplugin.data.MysqlReportRepository;
import com.norlavel.reportplugin.data.ReportRepository;
import com.norlavel.reportplugin.data.SqliteReportRepository;
import com.norlavel.reportplugin.discord.DiscordBot;
import com.norlavel.reportplugin.gui.GuiListener;
import com.norlavel.reportplugin.network.CrossServerMessenger;
import com.norlavel.reportplugin.service.ReportService;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main entry point for ReportPlugin.
 * Lifecycle: onEnable -> initialise DB -> start Discord bot -> register commands.
 *            onDisable -> stop Discord bot -> close DB.
 */
public class ReportPlugin extends JavaPlugin {

    /**
     * Assigned as soon as createRepository returns, even if init() then throws, so onDisable may
     * close a repository that never finished initialising.
     */
    private ReportRepository repository;
    private ReportService reportService;
    private DiscordBot discordBot;
    private PluginConfig pluginConfig;
    /**
     * Stays null when cross-server sharing is off; ReportCommand receives that null and skips
     * broadcasting.
     */
    private CrossServerMessenger crossServerMessenger;

    @Override
    public void onEnable() {
        // ---- Config ----
        saveDefaultConfig();
        pluginConfig = new PluginConfig(getConfig());

        // ---- Repository ----
        try {
            // Both construction and init() sit inside the try, so a bad host, bad credentials or
            // an unwritable data folder all lead to the same disable path.
            repository = createRepository();
            repository.init();
            getLogger().info("Database initialised (" + pluginConfig.getStorageType() + ").");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialise database — disabling plugin.", e);
            // disablePlugin runs onDisable, and the return below keeps the service, bot and
            // commands from being built on a dead repository.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // ---- Service ----
        reportService = new ReportService(repository, pluginConfig);

        // ---- Discord Bot ----
        discordBot = new DiscordBot(pluginConfig, reportService, getLogger());
        // The bot object is built even when Discord is off, so commands always get a non-null
        // reference. Only start() is skipped, and it runs on the async scheduler so connecting
        // never blocks the server thread.
        if (pluginConfig.isDiscordEnabled()) {
            // Start the bot off the main thread
            Bukkit.getAsyncScheduler().runNow(this, task -> discordBot.start());
        } else {
            getLogger().warning("Discord bot token is not configured — Discord integration is disabled.");
        }

        // ---- Cross-server messaging ----
        if (pluginConfig.isCrossServerEnabled()) {
            // This is only a warning: the messenger is still registered, but each node reads and
            // writes its own SQLite file.
            if ("sqlite".equalsIgnoreCase(pluginConfig.getStorageType())) {
                getLogger().warning("[CrossServer] cross-server-enabled is true but storage.type is sqlite. " +
                        "SQLite is node-local — reports will NOT be shared across servers. " +
                        "Switch to MySQL for full cross-server support.");
            }
            crossServerMessenger = new CrossServerMessenger(
                    this, reportService, repository, pluginConfig.getServerName(), getLogger());
            crossServerMessenger.register();
        } else {
            getLogger().info("Cross-server report sharing is disabled (network.cross-server-enabled: false).");
        }

        // ---- GUI ----
        if (pluginConfig.isGuiEnabled()) {
            // Registered only under the same flag that executeGui checks, so GUI clicks have a
            // handler whenever a GUI can be opened.
            getServer().getPluginManager().registerEvents(new GuiListener(), this);
            getLogger().info("In-game chest GUI enabled.");
        }

        // ---- Commands ----
        registerCommands();

        getLogger().info("ReportPlugin v" + getPluginMeta().getVersion() + " enabled!");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have returned after a database failure,
        // leaving later fields unset.
        if (discordBot != null) {
            discordBot.shutdown();
        }
        if (crossServerMessenger != null) {
            crossServerMessenger.unregister();
        }
        if (repository != null) {
            repository.close();
        }
        getLogger().info("ReportPlugin disabled.");
    }

    // ---- Private helpers ----

    private void registerCommands() {
        // Both command objects are created once and captured by the handler, so every firing of
        // the reloadable COMMANDS event registers the same instances.
        ReportCommand reportCmd = new ReportCommand(
                this, reportService, pluginConfig, discordBot, crossServerMessenger);
        ReportsAdminCommand adminCmd = new ReportsAdminCommand(
                this, reportService, pluginConfig, discordBot);

        getLifecycleManager().registerEventHandler(
                LifecycleEvents.COMMANDS,
                (ReloadableRegistrarEvent<Commands> event) -> {
                    Commands commands = event.registrar();
                    commands.register(
                            reportCmd.buildCommand().build(),
                            "Report a player for breaking the rules",
                            List.of("rep"));
                    commands.register(
                            adminCmd.buildCommand().build(),
                            "Staff report management");
                });
    }

    /**
     * Any storage type other than "mysql" (matched case-insensitively), including a typo or a
     * missing value, falls back to SQLite in the plugin's data folder.
     */
    private ReportRepository createRepository() {
        String type = pluginConfig.getStorageType();
        if ("mysql".equalsIgnoreCase(type)) {
            return new MysqlReportRepository(
                    pluginConfig.getMysqlHost(),
                    pluginConfig.getMysqlPort(),
                    pluginConfig.getMysqlDatabase(),
                    pluginConfig.getMysqlUsername(),
                    pluginConfig.getMysqlPassword());
        }
        return new SqliteReportRepository(getDataFolder());
    }
}
