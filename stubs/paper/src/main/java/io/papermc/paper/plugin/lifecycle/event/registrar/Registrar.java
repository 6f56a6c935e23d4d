// Stand-in for Paper's Registrar (Paper stand-in): marker of what a registrar event hands out.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar {
}
