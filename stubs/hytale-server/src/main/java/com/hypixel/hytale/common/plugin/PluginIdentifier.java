// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.common.plugin;

import java.util.Objects;

/** Names a plug-in by group and name; written {@code Group:Name}. */
public class PluginIdentifier {

    private final String group;
    private final String name;

    public PluginIdentifier(String group, String name) {
        this.group = group;
        this.name = name;
    }

    /** Parses {@code Group:Name}. */
    public static PluginIdentifier fromString(String text) {
        int colon = text.indexOf(':');
        if (colon < 0) throw new IllegalArgumentException("expected Group:Name, got '" + text + "'");
        return new PluginIdentifier(text.substring(0, colon), text.substring(colon + 1));
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PluginIdentifier other && Objects.equals(group, other.group) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, name);
    }

    @Override
    public String toString() {
        return group + ":" + name;
    }
}
