// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** Where an element sits in its parent: edge offsets and size, each optional. */
public class Anchor {

    private final Map<String, Value<Integer>> fields = new LinkedHashMap<>();

    public void setLeft(Value<Integer> v) {
        fields.put("Left", v);
    }

    public void setRight(Value<Integer> v) {
        fields.put("Right", v);
    }

    public void setTop(Value<Integer> v) {
        fields.put("Top", v);
    }

    public void setBottom(Value<Integer> v) {
        fields.put("Bottom", v);
    }

    public void setWidth(Value<Integer> v) {
        fields.put("Width", v);
    }

    public void setHeight(Value<Integer> v) {
        fields.put("Height", v);
    }

    /** As the UI markup writes it, e.g. {@code (Left: 0, Height: 12)}. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (Map.Entry<String, Value<Integer>> e : fields.entrySet()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(e.getKey()).append(": ").append(e.getValue());
        }
        return sb.append(')').toString();
    }
}
