// Stand-in for Brigadier's StringReader.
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
    public String getRemaining() { return string.substring(cursor); }
    public CommandSyntaxException error(String message) { return new CommandSyntaxException(message, string, cursor); }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && (Character.isLetterOrDigit(peek()) && peek() < 128 || "_-.+".indexOf(peek()) >= 0)) cursor++;
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"' && peek() != '\'') return readUnquotedString();
        int start = cursor;
        char quote = string.charAt(cursor++);
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (c == quote) return out.toString();
            // Any character after a backslash is kept as it is; Brigadier accepts only a backslash
            // or the opening quote there and throws on any other.
            out.append(c == '\\' && canRead() ? string.charAt(cursor++) : c);
        }
        cursor = start;
        throw error("Unclosed quoted string");
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) cursor++;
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
