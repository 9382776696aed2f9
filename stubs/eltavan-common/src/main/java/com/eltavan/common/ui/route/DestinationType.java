// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.route;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.eltavan.common.validation.Finding;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One registered kind of destination: its type id, its class, the codec of its arguments, the
 * handler that opens it, an optional content check and an optional content kind.
 */
public final class DestinationType<D extends Destination> {

    /** Checks an authored destination; {@code where} names the content that holds it. */
    @FunctionalInterface
    public interface Check<D extends Destination> {
        @Nonnull
        List<Finding> check(@Nonnull D destination, @Nonnull String where);
    }

    private final String id;
    private final Class<D> type;
    private final BuilderCodec<D> codec;
    private final DestinationHandler<D> handler;
    @Nullable
    private final Check<D> check;
    @Nullable
    private final DestinationKind kind;

    private DestinationType(String id, Class<D> type, BuilderCodec<D> codec, DestinationHandler<D> handler,
                            @Nullable Check<D> check, @Nullable DestinationKind kind) {
        this.id = Objects.requireNonNull(id, "id");
        this.type = Objects.requireNonNull(type, "type");
        this.codec = Objects.requireNonNull(codec, "codec");
        this.handler = Objects.requireNonNull(handler, "handler");
        this.check = check;
        this.kind = kind;
    }

    @Nonnull
    public static <D extends Destination> DestinationType<D> of(@Nonnull String id, @Nonnull Class<D> type,
                                                                @Nonnull BuilderCodec<D> codec,
                                                                @Nonnull DestinationHandler<D> handler) {
        return new DestinationType<>(id, type, codec, handler, null, null);
    }

    /** A copy with a content check. */
    @Nonnull
    public DestinationType<D> withCheck(@Nonnull Check<D> check) {
        return new DestinationType<>(id, type, codec, handler, check, kind);
    }

    /** A copy with a declared content kind. */
    @Nonnull
    public DestinationType<D> withKind(@Nonnull DestinationKind kind) {
        return new DestinationType<>(id, type, codec, handler, check, kind);
    }

    @Nonnull
    public String id() {
        return id;
    }

    @Nonnull
    public Class<D> type() {
        return type;
    }

    @Nonnull
    public BuilderCodec<D> codec() {
        return codec;
    }

    /** The declared content kind, or {@code null} when none was declared. */
    @Nullable
    public DestinationKind kind() {
        return kind;
    }

    /** Runs the check on a destination of this type; no check means no findings. */
    @Nonnull
    public List<Finding> check(@Nonnull Destination destination, @Nonnull String where) {
        if (check == null || !type.isInstance(destination)) return List.of();
        return check.check(type.cast(destination), where);
    }

    /** Opens a destination of this type; one of another type opens nothing. */
    public boolean open(@Nonnull Destination destination, @Nonnull DestinationContext ctx) {
        if (!type.isInstance(destination)) return false;
        return handler.open(type.cast(destination), ctx);
    }

    @Override
    public String toString() {
        return id;
    }
}
