// Stand-in for a BungeeCord proxy's console: loads a plugin jar in StandinProxy and runs one action per input line.
package stubs.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Usage: ConsoleProxy plugin.jar run-folder [port] [server ...]   (servers default to "lobby survival"; with a port,
 *        Paper stand-ins link on 127.0.0.1:port as the backend servers of those names)
 * Lines:  join NAME SERVER [PERMISSION ...] | quit NAME | cmd NAME /COMMAND ... | tab NAME PARTIAL-LINE
 *         | console COMMAND ... | stop        (blank lines and lines starting with # are skipped)
 */
public final class ConsoleProxy {

    private static final String USAGE = "lines: join NAME SERVER [PERMISSION ...] | quit NAME | cmd NAME /COMMAND ... | "
            + "tab NAME PARTIAL-LINE | console COMMAND ... | stop";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ConsoleProxy plugin.jar run-folder [port] [server ...]");
            System.exit(2);
        }
        File jar = new File(args[0]);
        File plugins = new File(args[1], "plugins");
        plugins.mkdirs();
        Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        int first = args.length > 2 && args[2].matches("\\d+") ? 3 : 2;
        String[] servers = args.length > first ? Arrays.copyOfRange(args, first, args.length) : new String[]{"lobby", "survival"};

        StandinProxy proxy = StandinProxy.instance();
        proxy.start(new File(args[1]), servers);
        if (first == 3) proxy.listen(Integer.parseInt(args[2]));
        System.out.println("[proxy] started with servers " + String.join(", ", servers) + "; " + USAGE);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line);
            if (!run(proxy, line)) break;
        }
        proxy.stop();
        System.out.println("[proxy] stopped");
        System.exit(0);
    }

    /** Runs one input line; false for stop. */
    static boolean run(StandinProxy proxy, String line) {
        String[] words = line.stripLeading().split(" ", 3);
        try {
            switch (words[0]) {
                case "stop" -> { return false; }
                case "join" -> {
                    String[] w = line.trim().split("\\s+");
                    proxy.join(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
                    System.out.println("[proxy] " + w[1] + " joined on " + w[2]);
                }
                case "quit" -> {
                    proxy.quit(words[1].trim());
                    System.out.println("[proxy] " + words[1].trim() + " left");
                }
                case "console" -> command(proxy, proxy.console(), line.stripLeading().substring("console".length()).trim());
                case "cmd", "tab" -> {
                    StandinSender player = proxy.player(words[1]);
                    if (player == null) throw new IllegalArgumentException(words[1] + " is not online");
                    String rest = words.length > 2 ? words[2] : "";
                    if (words[0].equals("cmd")) command(proxy, player, rest.trim());
                    else System.out.println("[tab " + player.name + "] " + proxy.complete(player, rest));
                }
                default -> System.out.println("[proxy] unknown line; " + USAGE);
            }
        } catch (RuntimeException e) {
            System.out.println("[proxy] " + (e.getMessage() != null ? e.getMessage() : e) + "; " + USAGE);
        }
        return true;
    }

    private static void command(StandinProxy proxy, StandinSender sender, String commandLine) {
        if (!proxy.dispatch(sender, commandLine)) {
            System.out.println("[proxy] no proxy command " + commandLine.split(" ")[0]
                    + (sender.server != null ? " (passed on to " + sender.server.getName() + ")" : ""));
        }
    }
}
