// Stand-in for Brigadier's LiteralCommandNode (Paper stand-in): a fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.*;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    @Override
    public String getName() { return literal; }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        String in = reader.getString();
        int end = reader.getCursor() + literal.length();
        if (!in.startsWith(literal, reader.getCursor()) || end < in.length() && in.charAt(end) != ' ') {
            throw reader.error("Incorrect argument for command");
        }
        reader.setCursor(end);
    }
}
