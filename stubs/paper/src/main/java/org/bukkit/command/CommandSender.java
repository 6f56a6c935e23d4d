// Stand-in for Bukkit's CommandSender.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    void sendPlainMessage(String message);
    boolean hasPermission(String name);
    String getName();
}
