// Stand-in for Brigadier's SuggestionsBuilder.
package com.mojang.brigadier.suggestion;

import java.util.*;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getRemaining() { return input.substring(start); }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) result.add(new Suggestion(text));
        return this;
    }

    /**
     * Order and duplicates are kept here, while Brigadier sorts and deduplicates the suggestions.
     */
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result))); }
}
