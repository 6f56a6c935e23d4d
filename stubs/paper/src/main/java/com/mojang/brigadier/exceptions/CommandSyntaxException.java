// Stand-in for Brigadier's CommandSyntaxException.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /**
     * Unlike Brigadier's, getMessage here leaves out the appended cursor context.
     */
    public String getRawMessage() { return getMessage(); }
    public int getCursor() { return cursor; }

    public String getContext() {
        int from = Math.max(0, cursor - 10);
        return (from > 0 ? "..." : "") + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
