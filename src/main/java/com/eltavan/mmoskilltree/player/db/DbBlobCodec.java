package com.eltavan.mmoskilltree.player.db;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.entity.flair.ZigFlairComponent;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.settings.PlayerSettingsComponent;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.statistics.StatisticsComponent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Turns each {@link PlayerDataDomain}'s component into the JSON blob stored in
 * {@code player_data.data} and back. The component's own {@code CODEC} does the work, so a blob holds
 * the same keys the engine saves with the player; the codec's BSON is written as relaxed JSON
 * (plain numbers).
 */
final class DbBlobCodec {

    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private DbBlobCodec() {}

    /** The JSON blob of {@code component}, which must be {@code domain}'s component class. */
    @Nonnull
    static String encode(@Nonnull PlayerDataDomain domain, @Nonnull Component<EntityStore> component) {
        BsonValue bson = codecOf(domain).encode(component, new ExtraInfo());
        // A result that is not a document is stored as "{}". That is not blank, so decode later
        // runs it through the codec rather than building a fresh component.
        return bson.isDocument() ? bson.asDocument().toJson(JSON) : "{}";
    }

    /** A new component decoded from {@code blob}; a null or blank blob gives a fresh component. */
    @Nonnull
    static Component<EntityStore> decode(@Nonnull PlayerDataDomain domain, @Nullable String blob) {
        // A blank blob never reaches the parser or the codec.
        if (blob == null || blob.isBlank()) return factoryOf(domain).get();
        BsonDocument doc;
        try {
            doc = BsonDocument.parse(blob);
        } catch (RuntimeException e) {
            // The domain is named in the message and the parse error is kept as the cause.
            throw new IllegalArgumentException("corrupt " + domain + " blob: " + e.getMessage(), e);
        }
        Component<EntityStore> decoded = codecOf(domain).decode(doc, new ExtraInfo());
        // A null from the codec is replaced by a fresh component, so decode never returns null.
        return decoded != null ? decoded : factoryOf(domain).get();
    }

    /**
     * Replaces {@code target}'s state with the state stored in {@code blob}, in place, so a component
     * already attached to the player's entity takes the stored data. A null blob (nothing stored for
     * this domain) leaves {@code target} as it is.
     */
    static void decodeInto(@Nonnull PlayerDataDomain domain, @Nullable String blob,
                           @Nonnull Component<EntityStore> target) {
        // Only null skips. A blank blob goes through decode and resets target to a fresh
        // component's state.
        if (blob == null) return;
        Component<EntityStore> decoded = decode(domain, blob);
        // Exact class equality: a subclass is refused as well, because fields are copied from
        // target's class hierarchy.
        if (decoded.getClass() != target.getClass()) {
            throw new IllegalArgumentException(domain + " blob decodes to " + decoded.getClass().getSimpleName()
                    + ", not " + target.getClass().getSimpleName());
        }
        // The codecs only build new objects, so the decoded object's fields are moved onto the live
        // one; the decoded object is dropped afterwards, so sharing its maps is safe.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    f.set(target, f.get(decoded));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // A failure partway leaves target with the fields copied before it.
                    throw new IllegalStateException("cannot load " + domain + " field " + f.getName() + ": "
                            + e.getMessage(), e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    private static BuilderCodec<Component<EntityStore>> codecOf(@Nonnull PlayerDataDomain domain) {
        // Without a default branch, a new PlayerDataDomain constant must be added here and in
        // factoryOf, or these switches stop compiling.
        BuilderCodec<?> codec = switch (domain) {
            case SKILLS -> SkillComponent.CODEC;
            case STATISTICS -> StatisticsComponent.CODEC;
            case PROGRESS -> ZigProgressComponent.CODEC;
            case STATIONS -> ZigFlairComponent.CODEC;
            case HUD -> PlayerSettingsComponent.CODEC;
        };
        // The unchecked cast holds only while each domain maps to the CODEC of its own component
        // class.
        return (BuilderCodec<Component<EntityStore>>) codec;
    }

    @Nonnull
    private static Supplier<Component<EntityStore>> factoryOf(@Nonnull PlayerDataDomain domain) {
        return switch (domain) {
            case SKILLS -> SkillComponent::new;
            case STATISTICS -> StatisticsComponent::new;
            case PROGRESS -> ZigProgressComponent::new;
            case STATIONS -> ZigFlairComponent::new;
            case HUD -> PlayerSettingsComponent::new;
        };
    }
}
