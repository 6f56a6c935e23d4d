// Stand-in for Paper's LifecycleEvent (Paper stand-in): marker of lifecycle events.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
