/*
 * Bootstraps the proxy side of the report system. onEnable loads config.yml, wraps it in
 * PluginConfig, and opens the repository picked by the storage type. It then wires the report
 * service, the Discord bot, the plugin-messaging listener and the two commands, all sharing one
 * service, repository and config instance. Order matters: config must exist before the repository
 * is chosen, and the repository must be initialised before anything that uses it is built. A
 * database failure returns early, so no listener or command is registered. onDisable null-checks
 * the bot and repository because enabling may have stopped before they were set.
 */
package com.norlavel.reportplugin.bungee;

import com.norlavel.reportplugin.bungee.command.ReportCommand;
import com.norlavel.reportplugin.bungee.command.ReportsAdminCommand;
import com.norlavel.reportplugin.bungee.config.PluginConfig;
import com.norlavel.reportplugin.data.MysqlReportRepository;
import com.norlavel.reportplugin.data.ReportRepository;
import com.norlavel.reportplugin.data.SqliteReportRepository;
import com.norlavel.reportplugin.bungee.discord.DiscordBot;
import com.norlavel.reportplugin.bungee.network.ReportMessageListener;
import com.norlavel.reportplugin.bungee.service.ReportService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ReportProxyPlugin extends Plugin {

    /**
     * Registered on enable and unregistered on disable; ReportCommand keeps its own constant with
     * the same value for sending to backends.
     */
    private static final String BC_CHANNEL = "BungeeCord";

    private ReportRepository repository;
    private ReportService    reportService;
    private DiscordBot       discordBot;
    private PluginConfig     pluginConfig;
    private Configuration    configuration;

    @Override
    public void onEnable() {
        // ── Config ────────────────────────────────────────────────
        loadConfig();
        // loadConfig must run first because it is the only place configuration is assigned.
        pluginConfig = new PluginConfig(configuration);

        // ── Database ──────────────────────────────────────────────
        try {
            // createRepository reads the storage type from pluginConfig, so this must follow the
            // PluginConfig construction.
            repository = createRepository();
            repository.init();
            getLogger().info("Database initialised (" + pluginConfig.getStorageType() + ").");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialise database — disabling plugin.", e);
            // Leaves reportService and discordBot null and registers nothing; repository may still
            // be set if only init() failed, and onDisable then closes it.
            return;
        }

        // ── Services ──────────────────────────────────────────────
        reportService = new ReportService(repository, pluginConfig);

        // ── Discord Bot ───────────────────────────────────────────
        discordBot = new DiscordBot(pluginConfig, reportService, getLogger());
        if (pluginConfig.isDiscordEnabled()) {
            // start() runs on a scheduler thread rather than the enabling thread. The DiscordBot
            // object is built in both branches, so the listener and commands always receive a
            // non-null instance even when the bot is never started.
            getProxy().getScheduler().runAsync(this, () -> discordBot.start());
        } else {
            getLogger().warning("Discord bot token is not configured — Discord integration is disabled.");
        }

        // ── BungeeCord Plugin Messaging Channel ───────────────────
        getProxy().registerChannel(BC_CHANNEL);
        // The listener gets the repository directly as well as the service, plus the same bot and
        // config the commands use.
        getProxy().getPluginManager().registerListener(this,
                new ReportMessageListener(this, reportService, repository, discordBot, pluginConfig, getLogger()));
        getLogger().info("[CrossServer] BungeeCord plugin messaging channel registered.");

        // ── Commands ──────────────────────────────────────────────
        getProxy().getPluginManager().registerCommand(this,
                new ReportCommand(this, reportService, pluginConfig, discordBot));
        getProxy().getPluginManager().registerCommand(this,
                new ReportsAdminCommand(this, reportService, pluginConfig, discordBot));

        getLogger().info("ReportPlugin v" + getDescription().getVersion() + " (BungeeCord Port) enabled!");
    }

    @Override
    public void onDisable() {
        // The bot is shut down first, then the channel is released, and the repository is closed
        // last.
        if (discordBot != null) discordBot.shutdown();
        getProxy().unregisterChannel(BC_CHANNEL);
        if (repository != null) repository.close();
        getLogger().info("ReportPlugin disabled.");
    }

    // ─────────────────────────────────────────────────────────────
    // Internal
    // ─────────────────────────────────────────────────────────────

    private void loadConfig() {
        // The folder must exist before the default config can be copied into it; the mkdirs result
        // is not checked.
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        File configFile = new File(getDataFolder(), "config.yml");
        // On first run the bundled config.yml is copied out. If the jar has none, an empty file is
        // created so the load below still has a file to read.
        if (!configFile.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                if (in != null) {
                    Files.copy(in, configFile.toPath());
                } else {
                    configFile.createNewFile();
                }
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not save default config.yml", e);
            }
        }
        // On an IOException configuration is left null and enabling carries on with PluginConfig
        // built from that null.
        try {
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not load config.yml", e);
        }
    }

    private ReportRepository createRepository() {
        String type = pluginConfig.getStorageType();
        // Any other value, including null, falls through to SQLite, because
        // "mysql".equalsIgnoreCase returns false for null.
        if ("mysql".equalsIgnoreCase(type)) {
            return new MysqlReportRepository(
                    pluginConfig.getMysqlHost(),
                    pluginConfig.getMysqlPort(),
                    pluginConfig.getMysqlDatabase(),
                    pluginConfig.getMysqlUsername(),
                    pluginConfig.getMysqlPassword()
            );
        }
        // The SQLite repository is handed the plugin data folder, the same folder that holds
        // config.yml.
        return new SqliteReportRepository(getDataFolder());
    }
}
