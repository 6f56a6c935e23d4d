// Stand-in for Paper's Commands registrar: builds and registers Brigadier command trees.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.*;
import com.mojang.brigadier.tree.LiteralCommandNode;
import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import java.util.*;

public interface Commands extends Registrar {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) { return LiteralArgumentBuilder.literal(literal); }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);

    default Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description) {
        return register(node, description, List.of());
    }
}
