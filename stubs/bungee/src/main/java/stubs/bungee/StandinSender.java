// Stand-in for BungeeCord's players and console: a ProxiedPlayer or CommandSender made with java.lang.reflect.Proxy.
package stubs.bungee;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/** A player (UUID, permissions, the server they are on) or the console (every permission). */
public final class StandinSender implements InvocationHandler {

    public final String name;
    public final UUID uuid;
    public final ServerInfo server;
    /** Every message sent to this sender, colour codes stripped. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    /** What the plugin is handed. */
    public final CommandSender sender;
    private final Set<String> permissions;
    volatile boolean online = true;

    StandinSender(String name, UUID uuid, Set<String> permissions, ServerInfo server) {
        this.name = name;
        this.uuid = uuid;
        this.permissions = permissions;
        this.server = server;
        sender = (CommandSender) StandinProxy.make(this, uuid == null ? CommandSender.class : ProxiedPlayer.class);
    }

    @Override
    public Object invoke(Object self, Method m, Object[] a) {
        switch (m.getName()) {
            case "getName", "getDisplayName", "toString": return name;
            case "getUniqueId": return uuid;
            case "hasPermission": return permissions == null || permissions.contains((String) a[0]);
            case "getServer": return server; // it is also the proxy's connection to that server
            case "isConnected": return online;
            case "equals": return self == a[0];
            case "hashCode": return System.identityHashCode(self);
            case "sendMessage":
                StringBuilder text = new StringBuilder();
                for (Object arg : a) {
                    // a ChatMessageType or the sender's UUID is not part of the text
                    text.append(arg instanceof String s ? s : arg instanceof BaseComponent c ? c.toLegacyText()
                            : arg instanceof BaseComponent[] cs ? BaseComponent.toLegacyText(cs) : "");
                }
                receive(text.toString());
                return null;
            case "sendMessages":
                for (String line : (String[]) a[0]) receive(line);
                return null;
            default: throw StandinProxy.no(m);
        }
    }

    private void receive(String legacyText) {
        String plain = ChatColor.stripColor(legacyText);
        messages.add(plain);
        System.out.println("[" + name + "] " + plain);
    }
}
