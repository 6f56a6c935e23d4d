// Paper stand-in host: an online player (offline-mode UUID, permissions fixed at join, the chest in front of them).
package stubs.paper;

import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.Plugin;

public final class StandinPlayer extends Sender implements Player {
    private final UUID uuid;
    private final boolean op, playedBefore;
    private final Map<String, Boolean> permissions;
    private volatile Chest open;
    private volatile ItemStack cursor;

    StandinPlayer(PaperServer server, String name, boolean op, boolean playedBefore, Map<String, Boolean> permissions) {
        super(server, name);
        uuid = offlineUuid(name);
        this.op = op;
        this.playedBefore = playedBefore;
        this.permissions = permissions;
    }

    static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }

    // granted or denied at join, else plugin.yml's default, else ops only
    @Override public boolean hasPermission(String name) {
        // Only the join-time map and the plugin.yml default decide here; unlike Bukkit, permission
        // attachments and child permissions are never consulted.
        Boolean own = permissions.get(name);
        String def = server.permissionDefault(name);
        return own != null ? own : def == null || def.equals("op") ? op : def.equals("not op") ? !op : def.equals("true");
    }

    /**
     * An inventory that is not this stub's Chest fails the cast, unlike Paper, which opens any
     * inventory.
     */
    @Override public void openInventory(Inventory inventory) { open = (Chest) inventory; }
    @Override public void closeInventory() { open = null; }
    public Chest getOpenChest() { return open; }
    public ItemStack getItemOnCursor() { return cursor; }
    void setItemOnCursor(ItemStack item) { cursor = item; }

    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException(source.getName() + " has not registered outgoing channel " + channel);
        }
        server.pluginMessageSink.send(this, channel, message);
    }
}
