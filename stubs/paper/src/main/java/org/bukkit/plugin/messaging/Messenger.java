// Stand-in for Bukkit's Messenger.
package org.bukkit.plugin.messaging;

import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) { }

    private final Set<List<Object>> outgoing = ConcurrentHashMap.newKeySet(); // [plugin, channel]
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();

    /**
     * No check is made on the channel name here, while Bukkit's messenger throws on an invalid
     * channel.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(List.of(plugin, channel)); }
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.remove(List.of(plugin, channel)); }
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.contains(List.of(plugin, channel)); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Registering the same plugin, channel and listener twice keeps both entries here, while
        // Bukkit's messenger throws on a duplicate registration.
        incoming.add(new Incoming(plugin, channel, Objects.requireNonNull(listener, "listener")));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Incoming(plugin, channel, listener));
    }

    // host side: for a plugin being disabled
    public void unregisterAll(Plugin plugin) {
        outgoing.removeIf(k -> k.get(0) == plugin);
        incoming.removeIf(r -> r.plugin() == plugin);
    }

    // host side: a message that arrived through a player
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming r : incoming) {
            if (!r.channel().equals(channel)) continue;
            try {
                r.listener().onPluginMessageReceived(channel, source, message);
            } catch (RuntimeException e) {
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass incoming plugin message to " + r.plugin().getName(), e);
            }
        }
    }
}
