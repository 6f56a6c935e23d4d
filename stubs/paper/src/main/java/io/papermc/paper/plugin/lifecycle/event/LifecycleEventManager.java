// Stand-in for Paper's LifecycleEventManager.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.*;
import java.util.concurrent.*;

public class LifecycleEventManager<O> {
    private final Map<LifecycleEventType<?>, List<LifecycleEventHandler<?>>> handlers = new ConcurrentHashMap<>();

    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<E> eventType, LifecycleEventHandler<? super E> handler) {
        handlers.computeIfAbsent(eventType, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    // host side
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<E> eventType, E event) {
        // Paper fires lifecycle events itself, and its manager is an interface with no fire
        // method.
        for (LifecycleEventHandler<?> h : handlers.getOrDefault(eventType, List.of())) ((LifecycleEventHandler<E>) h).run(event);
    }
}
