// Stand-in for Brigadier's LiteralCommandNode.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.*;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) { super(literal, command, requirement); }

    @Override public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        String in = reader.getString();
        int end = reader.getCursor() + getName().length();
        if (!in.startsWith(getName(), reader.getCursor()) || end < in.length() && in.charAt(end) != ' ') {
            // The text differs from Brigadier, whose literal node reports "Expected literal" with
            // the literal.
            throw reader.error("Incorrect argument for command");
        }
        reader.setCursor(end);
    }
}
