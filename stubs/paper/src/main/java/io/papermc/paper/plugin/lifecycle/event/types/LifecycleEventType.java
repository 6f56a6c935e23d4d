// Stand-in for Paper's LifecycleEventType (Paper stand-in): names a kind of lifecycle event.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public final class LifecycleEventType<E extends LifecycleEvent> {
    LifecycleEventType() {
    }
}
