// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.util;

import com.hypixel.hytale.protocol.Color;

/** Parses colour strings of assets. */
public final class ColorParseUtil {

    private ColorParseUtil() {
    }

    /** Parses {@code #RRGGBB} or {@code #RGB} (the # is optional); throws IllegalArgumentException otherwise. */
    public static Color parseColor(String text) {
        String hex = text.startsWith("#") ? text.substring(1) : text;
        if (hex.length() == 3) {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        if (hex.length() != 6) {
            throw new IllegalArgumentException("Not a colour: " + text);
        }
        int rgb = Integer.parseInt(hex, 16);
        return new Color((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
    }
}
