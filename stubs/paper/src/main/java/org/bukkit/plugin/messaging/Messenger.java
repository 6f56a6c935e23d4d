// Stand-in for Bukkit's Messenger (Paper stand-in): bookkeeping of the plugins' message channels.
package org.bukkit.plugin.messaging;

import java.util.*;
import java.util.concurrent.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private record Incoming(Plugin plugin, PluginMessageListener listener) {
    }

    private final Map<String, List<Plugin>> outgoing = new ConcurrentHashMap<>();
    private final Map<String, List<Incoming>> incoming = new ConcurrentHashMap<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        List<Plugin> list = outgoing.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>());
        if (!list.contains(plugin)) list.add(plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.getOrDefault(channel, List.of()).remove(plugin);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        Objects.requireNonNull(listener, "listener");
        incoming.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(new Incoming(plugin, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.getOrDefault(channel, List.of()).remove(new Incoming(plugin, listener));
    }

    /** Host side: drops every registration of a plugin being disabled. */
    public void unregisterAll(Plugin plugin) {
        outgoing.values().forEach(l -> l.remove(plugin));
        incoming.values().forEach(l -> l.removeIf(r -> r.plugin() == plugin));
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(channel, List.of()).contains(plugin);
    }

    /** Host side: hands a message that arrived through a player to the channel's listeners. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming r : incoming.getOrDefault(channel, List.of())) {
            try {
                r.listener().onPluginMessageReceived(channel, source, message);
            } catch (RuntimeException e) {
                r.plugin().getLogger().log(java.util.logging.Level.SEVERE,
                        "Could not pass incoming plugin message to " + r.plugin().getName(), e);
            }
        }
    }
}
