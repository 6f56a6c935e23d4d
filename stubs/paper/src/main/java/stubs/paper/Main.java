// Paper stand-in host: the console server. Loads a plugin jar (or classes folder) in a server folder and runs
// one action per input line, printing messages, chests and the log.
package stubs.paper;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Main {
    private static final String USAGE = """
            input lines:
              join <name> [op] [perm | -perm ...]   a player joins (op or not; permissions granted or denied)
              quit <name>                           the player leaves
              <name> /<command line>                the player types a command
              console <command line>                the console types a command
              tab <name> /<partial line>            the player asks for tab completions
              click <name> <slot>                   the player clicks a slot of the chest in front of them
              stop                                  the server stops (so does the end of input)""";

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java -jar paper-standin-1.0.0-server.jar <plugin jar or classes folder> <server folder>"
                    + " [<proxy [host:]port> <server name>]\n" + USAGE);
            System.exit(2);
        }
        PaperServer server = new PaperServer(new File(args[1]));
        server.setChat((name, text) -> System.out.println(name + "> " + text));
        server.loadPlugin(new File(args[0]));
        if (args.length == 4) {
            String host = args[2].contains(":") ? args[2].replaceAll(":.*", "") : "127.0.0.1";
            server.linkProxy(host, Integer.parseInt(args[2].replaceAll(".*:", "")), args[3]);
        }
        Map<String, String> shown = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                act(server, line.stripLeading());
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            server.await();
            printChests(server, shown);
        }
        server.stop();
    }

    private static void act(PaperServer server, String line) {
        String[] w = line.trim().split("\\s+");
        String rest = line.substring(w[0].length()).stripLeading();   // keeps a trailing space for tab
        switch (w[0]) {
            case "join" -> {
                boolean op = w.length > 2 && w[2].equals("op");
                server.join(arg(w, 1), op, Arrays.copyOfRange(w, Math.min(w.length, op ? 3 : 2), w.length));
            }
            case "quit" -> server.quit(arg(w, 1));
            case "console" -> server.command(server.getConsoleSender(), rest);
            case "tab" -> System.out.println(arg(w, 1) + " tab> "
                    + server.complete(player(server, w[1]), rest.substring(w[1].length()).stripLeading()));
            case "click" -> server.click(player(server, arg(w, 1)), Integer.parseInt(arg(w, 2)));
            default -> {
                if (!rest.startsWith("/")) throw new IllegalArgumentException("unknown line\n" + USAGE);
                server.command(player(server, w[0]), rest);
            }
        }
    }

    private static String arg(String[] w, int i) {
        if (w.length <= i) throw new IllegalArgumentException("missing argument\n" + USAGE);
        return w[i];
    }

    private static StandinPlayer player(PaperServer server, String name) {
        StandinPlayer p = server.player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** Prints each chest that opened, changed or closed since the last line. */
    private static void printChests(PaperServer server, Map<String, String> shown) {
        shown.keySet().removeIf(name -> {
            boolean gone = server.player(name) == null || server.player(name).getOpenChest() == null;
            if (gone) System.out.println(name + " chest> closed");
            return gone;
        });
        server.getOnlinePlayers().forEach(p -> {
            Chest chest = ((StandinPlayer) p).getOpenChest();
            if (chest == null || (System.identityHashCode(chest) + ":" + chest.getVersion()).equals(
                    shown.put(p.getName(), System.identityHashCode(chest) + ":" + chest.getVersion()))) return;
            System.out.println(p.getName() + " chest> \"" + ChatColor.stripColor(chest.getTitle()) + "\" (" + chest.getSize() + " slots)");
            Map<String, Integer> unnamed = new TreeMap<>();
            for (int i = 0; i < chest.getSize(); i++) {
                ItemStack item = chest.getItem(i);
                ItemMeta meta = item == null ? null : item.getItemMeta();
                String name = meta == null || meta.getDisplayName() == null ? "" : ChatColor.stripColor(meta.getDisplayName()).trim();
                if (item != null && name.isEmpty()) unnamed.merge(item.getType().name(), 1, Integer::sum);
                if (name.isEmpty()) continue;
                String lore = meta.getLore() == null ? "" : " | " + ChatColor.stripColor(String.join(" | ", meta.getLore()));
                System.out.println("  [" + i + "] " + name + lore);
            }
            unnamed.forEach((type, n) -> System.out.println("  + " + n + " unnamed " + type));
        });
    }
}
