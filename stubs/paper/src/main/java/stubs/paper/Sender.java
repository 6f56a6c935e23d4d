// Paper stand-in host: a command sender that keeps what it receives; as is, the console (every permission).
package stubs.paper;

import java.util.*;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Sender implements CommandSender {
    protected final PaperServer server;
    private final String name;
    private final List<String> received = new ArrayList<>();

    Sender(PaperServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendPlainMessage(String message) { sendMessage(message); }

    @Override public void sendMessage(String message) {
        synchronized (received) {
            received.add(ChatColor.stripColor(message));
        }
        server.chat.accept(name, ChatColor.stripColor(message));
    }

    /** The messages received since the last call, without colour codes. */
    public List<String> take() {
        synchronized (received) {
            List<String> out = List.copyOf(received);
            received.clear();
            return out;
        }
    }
}
