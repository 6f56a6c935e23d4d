// Stand-in for Bukkit's CommandSender (Paper stand-in): a player or the console.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    void sendPlainMessage(String message);
    boolean hasPermission(String name);
    String getName();
}
