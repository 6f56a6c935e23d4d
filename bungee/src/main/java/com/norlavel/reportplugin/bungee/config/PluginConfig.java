package com.norlavel.reportplugin.bungee.config;

import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;

/** Typed access to config.yml; the same keys as the Paper plugin's. */
public class PluginConfig {

    private final Configuration config;

    public PluginConfig(Configuration config) {
        this.config = config;
    }

    /** A scalar as text, so that an unquoted number (a Discord id, say) reads as its digits. */
    private String text(String path, String def) {
        Object value = config.get(path);
        return value == null ? def : String.valueOf(value);
    }

    public String getStorageType() { return text("storage.type", "sqlite"); }
    public String getMysqlHost() { return text("storage.mysql.host", "localhost"); }
    public int getMysqlPort() { return config.getInt("storage.mysql.port", 3306); }
    public String getMysqlDatabase() { return text("storage.mysql.database", "reportplugin"); }
    public String getMysqlUsername() { return text("storage.mysql.username", "root"); }
    public String getMysqlPassword() { return text("storage.mysql.password", ""); }

    public String getBotToken() { return text("discord.bot-token", ""); }
    public String getChannelId() { return text("discord.channel-id", ""); }
    public String getStaffRoleId() { return text("discord.staff-role-id", ""); }
    public String getDiscordApiUrl() { return text("discord.api-url", "https://discord.com/api/v10/"); }
    public String getDiscordGatewayUrl() { return text("discord.gateway-url", "wss://gateway.discord.gg/"); }

    /** The bot runs only when a token is set. */
    public boolean isDiscordEnabled() {
        return !getBotToken().isBlank();
    }

    public List<String> getReasons() { return config.getStringList("reasons"); }
    public int getCooldownSeconds() { return config.getInt("cooldown-seconds", 60); }
    public int getDuplicateWindowSeconds() { return config.getInt("duplicate-window-seconds", 300); }

    /** messages.&lt;key&gt; with '&amp;' colour codes translated (the key itself when missing). */
    public String getMessage(String key) {
        return ChatColor.translateAlternateColorCodes('&', text("messages." + key, key));
    }

    /** The message with each placeholder (such as "{id}") replaced by its value. */
    public String getMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace(entry.getKey(), entry.getValue());
        }
        return message;
    }

    public String getMessage(String key, String placeholder, String value) {
        return getMessage(key, Map.of(placeholder, value));
    }
}
