/*
 * Reads each setting from a Bukkit FileConfiguration by its dotted path, falling back to a
 * built-in default when the key is missing. Nothing is cached, so every getter reads the wrapped
 * configuration object at call time. Messages come from the "messages." section with '&' colour
 * codes turned into section-sign codes, and the overloads replace placeholder text in the result.
 */
package com.norlavel.reportplugin.config;

import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

/** Typed access to config.yml. */
public class PluginConfig {

    private final FileConfiguration config;

    public PluginConfig(FileConfiguration config) {
        this.config = config;
    }

    public String getStorageType() { return config.getString("storage.type", "sqlite"); }
    public String getMysqlHost() { return config.getString("storage.mysql.host", "localhost"); }
    public int getMysqlPort() { return config.getInt("storage.mysql.port", 3306); }
    public String getMysqlDatabase() { return config.getString("storage.mysql.database", "reportplugin"); }
    public String getMysqlUsername() { return config.getString("storage.mysql.username", "root"); }
    public String getMysqlPassword() { return config.getString("storage.mysql.password", ""); }

    /**
     * The empty default token is what isDiscordEnabled treats as Discord switched off.
     */
    public String getBotToken() { return config.getString("discord.bot-token", ""); }
    public String getChannelId() { return config.getString("discord.channel-id", ""); }
    public String getStaffRoleId() { return config.getString("discord.staff-role-id", ""); }
    /**
     * The API and gateway base URLs can be overridden, which lets tests point the bot at a local
     * server.
     */
    public String getDiscordApiUrl() { return config.getString("discord.api-url", "https://discord.com/api/v10/"); }
    public String getDiscordGatewayUrl() { return config.getString("discord.gateway-url", "wss://gateway.discord.gg/"); }

    /** The bot runs only when a token is set. */
    public boolean isDiscordEnabled() {
        String token = getBotToken();
        // A token of only whitespace also leaves the bot off.
        return token != null && !token.isBlank();
    }

    public boolean isCrossServerEnabled() { return config.getBoolean("network.cross-server-enabled", false); }
    public String getServerName() { return config.getString("network.server-name", "server"); }

    public boolean isGuiEnabled() { return config.getBoolean("gui.enabled", true); }
    public String getGuiReasonTitle() { return config.getString("gui.reason-title", "Report {player}"); }

    /**
     * Bukkit returns an empty list when "reasons" is missing, so callers get no suggestions rather
     * than null.
     */
    public List<String> getReasons() { return config.getStringList("reasons"); }
    public int getCooldownSeconds() { return config.getInt("cooldown-seconds", 60); }
    public int getDuplicateWindowSeconds() { return config.getInt("duplicate-window-seconds", 300); }

    /** messages.&lt;key&gt; with '&amp;' colour codes translated. */
    public String getMessage(String key) {
        // A missing message falls back to the key itself, so an absent "report-success" shows the
        // text "report-success".
        return ChatColor.translateAlternateColorCodes('&', config.getString("messages." + key, key));
    }

    /** The message with each placeholder (such as "{id}") replaced by its value. */
    public String getMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        // Every occurrence of each key is replaced, entry after entry in the map's iteration
        // order, so "{id}" with "7" turns "Report #{id}" into "Report #7".
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace(entry.getKey(), entry.getValue());
        }
        return message;
    }

    /**
     * Map.of rejects null, so neither the placeholder nor its value may be null.
     */
    public String getMessage(String key, String placeholder, String value) {
        return getMessage(key, Map.of(placeholder, value));
    }
}
