// Paper stand-in host: the registered Brigadier trees; parses and runs command lines as Brigadier does, and
// completes them.
package stubs.paper;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.*;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

final class Dispatcher {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private record Label(Plugin owner, LiteralCommandNode<CommandSourceStack> node) { }
    /** A parse that read the whole line up to a node, or the error that got furthest. */
    private record Parse(CommandNode<CommandSourceStack> node, Map<String, Object> args, CommandSyntaxException error) { }

    private final Map<String, Label> labels = new ConcurrentHashMap<>();

    Set<String> register(Plugin owner, LiteralCommandNode<CommandSourceStack> node, Collection<String> aliases) {
        Set<String> done = new LinkedHashSet<>(List.of(node.getLiteral()));
        done.addAll(aliases);
        done.forEach(label -> labels.put(label.toLowerCase(), new Label(owner, node)));
        return done;
    }

    void unregister(Plugin owner) { labels.values().removeIf(l -> l.owner() == owner); }

    private CommandNode<CommandSourceStack> root(String label, CommandSourceStack source) {
        Label l = labels.get(label.toLowerCase());
        return l != null && l.node().canUse(source) ? l.node() : null;
    }

    /** Runs a typed line (leading slash optional); errors go to the sender as a server sends them. */
    void execute(CommandSender sender, String line) {
        String in = line.replaceFirst("^/", "").trim();
        CommandSourceStack source = () -> sender;
        try {
            String label = in.split(" ", 2)[0];
            CommandNode<CommandSourceStack> root = root(label, source);
            if (root == null) throw new CommandSyntaxException(UNKNOWN, in, label.length());
            Parse p = descend(root, in, label.length(), new HashMap<>(), source);
            if (p.error() != null) throw p.error();
            if (p.node().getCommand() == null) throw new CommandSyntaxException(UNKNOWN, in, in.length());
            p.node().getCommand().run(new CommandContext<>(source, in, p.args()));
        } catch (CommandSyntaxException e) {
            sender.sendMessage("\u00A7c" + e.getRawMessage());
            sender.sendMessage("\u00A77" + e.getContext());
        }
    }

    /** Reads a child at start; null error means it ended at a space or the line's end. */
    private static CommandSyntaxException read(CommandNode<CommandSourceStack> child, StringReader reader, Map<String, Object> args) {
        try {
            child.parse(reader, args);
            return reader.canRead() && reader.peek() != ' '
                    ? reader.error("Expected whitespace to end one argument, but found trailing data") : null;
        } catch (CommandSyntaxException e) {
            return e;
        }
    }

    /** The node was read up to pos: the line's end, or the space before the next token. */
    private Parse descend(CommandNode<CommandSourceStack> node, String in, int pos, Map<String, Object> args,
                          CommandSourceStack source) {
        if (pos >= in.length()) return new Parse(node, args, null);
        Parse best = new Parse(null, null, new CommandSyntaxException("Incorrect argument for command", in, pos + 1));
        String token = in.substring(pos + 1).split(" ", 2)[0];
        CommandNode<CommandSourceStack> literal = node.getChild(token);
        if (literal instanceof LiteralCommandNode) {   // a literal named by the token is the only candidate
            return literal.canUse(source) ? descend(literal, in, pos + 1 + token.length(), args, source) : best;
        }
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode || !child.canUse(source)) continue;
            Map<String, Object> childArgs = new HashMap<>(args);
            StringReader reader = new StringReader(in);
            reader.setCursor(pos + 1);
            CommandSyntaxException e = read(child, reader, childArgs);
            Parse p = e != null ? new Parse(null, null, e) : descend(child, in, reader.getCursor(), childArgs, source);
            if (p.error() == null) return p;
            if (p.error().getCursor() >= best.error().getCursor()) best = p;
        }
        return best;
    }

    /** Completions of the line's last token: labels, literals by prefix, arguments' suggestion providers. */
    List<String> complete(CommandSender sender, String line) {
        String in = line.replaceFirst("^/", "");
        CommandSourceStack source = () -> sender;
        Set<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        int space = in.indexOf(' ');
        if (space < 0) {
            labels.keySet().forEach(l -> { if (l.startsWith(in.toLowerCase()) && root(l, source) != null) out.add(l); });
        } else if (root(in.substring(0, space), source) != null) {
            suggest(root(in.substring(0, space), source), in, space + 1, new HashMap<>(), source, out);
        }
        return new ArrayList<>(out);
    }

    private void suggest(CommandNode<CommandSourceStack> node, String in, int start, Map<String, Object> args,
                         CommandSourceStack source, Set<String> out) {
        String remaining = in.substring(start);
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            Map<String, Object> childArgs = new HashMap<>(args);
            StringReader reader = new StringReader(in);
            reader.setCursor(start);
            if (read(child, reader, childArgs) == null && reader.canRead()) {
                suggest(child, in, reader.getCursor() + 1, childArgs, source, out);
            } else if (child instanceof LiteralCommandNode<CommandSourceStack> lit) {
                if (lit.getLiteral().startsWith(remaining.toLowerCase()) && !lit.getLiteral().equals(remaining)) out.add(lit.getLiteral());
            } else if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> arg && arg.getCustomSuggestions() != null) {
                try {
                    arg.getCustomSuggestions().getSuggestions(new CommandContext<>(source, in, childArgs),
                            new SuggestionsBuilder(in, start)).join().getList().forEach(s -> out.add(s.getText()));
                } catch (CommandSyntaxException e) {
                    // a provider that cannot suggest here offers nothing
                }
            }
        }
    }
}
