// Paper stand-in host: a command sender that keeps what it receives; as is, the console (every permission).
package stubs.paper;

import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Sender implements CommandSender {
    protected final PaperServer server;
    private final String name;
    private final Queue<String> received = new ConcurrentLinkedQueue<>();

    Sender(PaperServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendPlainMessage(String message) { sendMessage(message); }

    @Override public void sendMessage(String message) {
        String text = ChatColor.stripColor(message);
        received.add(text);
        server.chat.accept(name, text);
    }

    // the messages received since the last call, without colour codes
    public List<String> take() {
        List<String> out = new ArrayList<>();
        for (String m; (m = received.poll()) != null; ) out.add(m);
        return out;
    }
}
