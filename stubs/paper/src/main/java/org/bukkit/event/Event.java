// Stand-in for Bukkit's Event (Paper stand-in): base of events fired to listeners.
package org.bukkit.event;

public abstract class Event {
}
