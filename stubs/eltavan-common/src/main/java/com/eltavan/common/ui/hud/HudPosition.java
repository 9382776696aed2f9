// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.hud;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Where a HUD panel sits: the vertical edge it hangs from, the horizontal edge it aligns to, and
 * pixel offsets from those edges. On a {@code CENTER} axis the panel is centred and the offset of
 * that axis is not used.
 */
public final class HudPosition {

    /** The vertical edge. */
    public enum AnchorEdge { TOP, CENTER, BOTTOM }

    /** The horizontal edge. */
    public enum HorizontalEdge { LEFT, CENTER, RIGHT }

    private final AnchorEdge anchorEdge;
    private final HorizontalEdge horizontalEdge;
    private final int offsetX;
    private final int offsetY;

    public HudPosition(@Nonnull AnchorEdge anchorEdge, @Nonnull HorizontalEdge horizontalEdge, int offsetX, int offsetY) {
        this.anchorEdge = Objects.requireNonNull(anchorEdge, "anchorEdge");
        this.horizontalEdge = Objects.requireNonNull(horizontalEdge, "horizontalEdge");
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Nonnull
    public AnchorEdge getAnchorEdge() {
        return anchorEdge;
    }

    @Nonnull
    public HorizontalEdge getHorizontalEdge() {
        return horizontalEdge;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /** The layout anchor of a panel of the given size at this position. */
    @Nonnull
    public Anchor toAnchor(int width, int height) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        switch (anchorEdge) {
            case TOP -> a.setTop(Value.of(offsetY));
            case BOTTOM -> a.setBottom(Value.of(offsetY));
            case CENTER -> { }
        }
        switch (horizontalEdge) {
            case LEFT -> a.setLeft(Value.of(offsetX));
            case RIGHT -> a.setRight(Value.of(offsetX));
            case CENTER -> { }
        }
        return a;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HudPosition p && p.anchorEdge == anchorEdge && p.horizontalEdge == horizontalEdge
                && p.offsetX == offsetX && p.offsetY == offsetY;
    }

    @Override
    public int hashCode() {
        return Objects.hash(anchorEdge, horizontalEdge, offsetX, offsetY);
    }

    @Override
    public String toString() {
        return anchorEdge + "/" + horizontalEdge + " (" + offsetX + ", " + offsetY + ")";
    }
}
