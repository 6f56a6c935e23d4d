// Stand-in for a BungeeCord backend server entry (ServerInfo) and the proxy's connection to it (Server).
package stubs.bungee;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

/** A backend named at start; what is sent to it goes to {@link StandinProxy#onSendData} and, once linked, to the backend. */
public final class StandinServer implements ServerInfo {

    private final StandinProxy proxy;
    private final String name;
    /** The link to the Paper stand-in playing this backend, or null. */
    volatile DataOutputStream link;
    /** The proxy's connection to this server, as handed out by ProxiedPlayer.getServer(). */
    public final Server connection;

    StandinServer(StandinProxy proxy, String name) {
        this.proxy = proxy;
        this.name = name;
        this.connection = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[]{Server.class}, (self, m, a) ->
                switch (m.getName()) {
                    case "getInfo" -> this;
                    case "sendData" -> { sendData((String) a[0], (byte[]) a[1]); yield null; }
                    case "isConnected" -> true;
                    case "toString" -> "Server(" + name + ")";
                    case "equals" -> self == a[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> throw new UnsupportedOperationException("stand-in server connection has no " + m);
                });
    }

    @Override public String getName() { return name; }
    @Override public void sendData(String channel, byte[] data) {
        proxy.onSendData(this, channel, data);
        DataOutputStream out = link;
        if (out != null) synchronized (out) {
            try {
                out.writeUTF(channel);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                proxy.getLogger().warning("Could not send to " + name + ": " + e);
            }
        }
    }
    @Override public String toString() { return "ServerInfo(" + name + ")"; }

    // Members no caller uses.
    @Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public boolean sendData(String channel, byte[] data, boolean queue) { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public SocketAddress getSocketAddress() { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public String getMotd() { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public boolean isRestricted() { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public String getPermission() { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public boolean canAccess(CommandSender sender) { throw new UnsupportedOperationException("not in the stand-in"); }
    @Override public void ping(Callback<ServerPing> callback) { throw new UnsupportedOperationException("not in the stand-in"); }
}
