// Stand-in for Brigadier's StringReader (Paper stand-in): a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, string, cursor);
    }

    private static boolean unquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && unquotedChar(peek())) skip();
        return string.substring(start, cursor);
    }

    /** A quoted string ("..." or '...', backslash escapes) or else an unquoted one. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"' && peek() != '\'') return readUnquotedString();
        char quote = peek();
        int start = cursor;
        skip();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = peek();
            skip();
            if (c == '\\' && canRead() && (peek() == quote || peek() == '\\')) {
                out.append(peek());
                skip();
            } else if (c == '\\') {
                cursor--;
                throw error("Invalid escape sequence '" + (canRead() ? "\\" : "") + "' in quoted string");
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        cursor = start;
        throw error("Unclosed quoted string");
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw error("Expected integer");
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid integer '" + number + "'");
        }
    }
}
