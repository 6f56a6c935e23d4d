// Stand-in for Paper's PluginMeta (Paper stand-in): the plugin descriptor's fields.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
