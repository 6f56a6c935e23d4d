// Stand-in for BungeeCord's connected players and console: one CommandSender / ProxiedPlayer made with java.lang.reflect.Proxy.
package stubs.bungee;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/** A player (with a UUID, permissions and the server they are on) or the console (every permission). */
public final class StandinSender implements InvocationHandler {

    public final String name;
    public final UUID uuid;
    public final ServerInfo server;
    /** Every message sent to this sender, colour codes stripped. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    /** What the plugin is handed: a ProxiedPlayer for a player, a CommandSender for the console. */
    public final CommandSender sender;
    private final StandinProxy proxy;
    private final Set<String> permissions;
    volatile boolean online = true;

    StandinSender(StandinProxy proxy, String name, UUID uuid, Set<String> permissions, ServerInfo server) {
        this.proxy = proxy;
        this.name = name;
        this.uuid = uuid;
        this.permissions = permissions;
        this.server = server;
        Class<?> type = uuid == null ? CommandSender.class : ProxiedPlayer.class;
        this.sender = (CommandSender) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "getName", "getDisplayName", "toString": return name;
            case "getUniqueId": return uuid;
            case "hasPermission": return permissions == null || permissions.contains((String) args[0]);
            case "getServer": return ((StandinServer) server).connection;
            case "isConnected": return online;
            case "equals": return self == args[0];
            case "hashCode": return System.identityHashCode(self);
            case "sendMessage":
                StringBuilder text = new StringBuilder();
                for (Object arg : args) text.append(text(arg));
                receive(text.toString());
                return null;
            case "sendMessages":
                for (String line : (String[]) args[0]) receive(line);
                return null;
            default: throw new UnsupportedOperationException("stand-in " + (uuid == null ? "console" : "player") + " has no " + method);
        }
    }

    private static String text(Object arg) {
        if (arg instanceof String s) return s;
        if (arg instanceof BaseComponent c) return c.toLegacyText();
        if (arg instanceof BaseComponent[] cs) return BaseComponent.toLegacyText(cs);
        return ""; // a ChatMessageType or the sender's UUID: not part of the text
    }

    private void receive(String legacyText) {
        String plain = ChatColor.stripColor(legacyText);
        messages.add(plain);
        proxy.out.println("[" + name + "] " + plain);
    }
}
