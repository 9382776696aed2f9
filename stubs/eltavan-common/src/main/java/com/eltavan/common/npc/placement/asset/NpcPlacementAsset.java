// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.asset;

import com.eltavan.common.npc.NpcDestinations;
import com.eltavan.common.ui.route.Destination;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One NPC placement: who stands ({@code Role}, {@code Identity}), in which worlds ({@code Where.Match}, world-name
 * patterns with {@code *}), where ({@code Anchor}: fixed {@code Coords} and {@code Yaw}, or a {@code Structure}
 * marker) and what pressing F opens ({@code Interact}).
 */
public final class NpcPlacementAsset {

    /** The NPC's identity: the npc id content binds, the ids it also answers to and its display name. */
    public static final class Identity {
        static final BuilderCodec<Identity> CODEC = BuilderCodec.builder(Identity.class, Identity::new)
                .append(new KeyedCodec<>("NpcId", Codec.STRING, false), (o, v) -> o.npcId = v, o -> o.npcId).add()
                .append(new KeyedCodec<>("Aliases", Codec.STRING_ARRAY, false), (o, v) -> o.aliases = v, o -> o.aliases).add()
                .append(new KeyedCodec<>("Name", Codec.STRING, false), (o, v) -> o.name = v, o -> o.name).add()
                .build();

        @Nullable String npcId;
        @Nullable String[] aliases;
        @Nullable String name;

        @Nullable public String getNpcId() { return npcId; }
        @Nullable public String[] getAliases() { return aliases; }
        @Nullable public String getName() { return name; }
    }

    /** The worlds the placement stands in. */
    public static final class Where {
        static final BuilderCodec<Where> CODEC = BuilderCodec.builder(Where.class, Where::new)
                .append(new KeyedCodec<>("Match", Codec.STRING_ARRAY, false), (o, v) -> o.match = v, o -> o.match).add()
                .build();

        @Nullable String[] match;

        @Nullable public String[] getMatch() { return match; }
    }

    /** A fixed position. */
    public static final class Coords {
        static final BuilderCodec<Coords> CODEC = BuilderCodec.builder(Coords.class, Coords::new)
                .append(new KeyedCodec<>("X", Codec.DOUBLE, false), (o, v) -> o.x = v, o -> o.x).add()
                .append(new KeyedCodec<>("Y", Codec.DOUBLE, false), (o, v) -> o.y = v, o -> o.y).add()
                .append(new KeyedCodec<>("Z", Codec.DOUBLE, false), (o, v) -> o.z = v, o -> o.z).add()
                .build();

        Double x;
        Double y;
        Double z;

        public double x() { return x == null ? 0.0 : x; }
        public double y() { return y == null ? 0.0 : y; }
        public double z() { return z == null ? 0.0 : z; }
    }

    /** A structure marker to stand at: a marker id, a substring of it, or a role the marker carries. */
    public static final class Structure {
        static final BuilderCodec<Structure> CODEC = BuilderCodec.builder(Structure.class, Structure::new)
                .append(new KeyedCodec<>("Marker", Codec.STRING, false), (o, v) -> o.marker = v, o -> o.marker).add()
                .append(new KeyedCodec<>("KeyContains", Codec.STRING, false), (o, v) -> o.keyContains = v, o -> o.keyContains).add()
                .append(new KeyedCodec<>("Role", Codec.STRING, false), (o, v) -> o.role = v, o -> o.role).add()
                .build();

        @Nullable String marker;
        @Nullable String keyContains;
        @Nullable String role;

        @Nullable public String getMarker() { return marker; }
        @Nullable public String getKeyContains() { return keyContains; }
        @Nullable public String getRole() { return role; }
    }

    /** Where the NPC stands. */
    public static final class Anchor {
        static final BuilderCodec<Anchor> CODEC = BuilderCodec.builder(Anchor.class, Anchor::new)
                .append(new KeyedCodec<>("Coords", Coords.CODEC, false), (o, v) -> o.coords = v, o -> o.coords).add()
                .append(new KeyedCodec<>("Yaw", Codec.FLOAT, false), (o, v) -> o.yaw = v, o -> o.yaw).add()
                .append(new KeyedCodec<>("Structure", Structure.CODEC, false), (o, v) -> o.structure = v, o -> o.structure).add()
                .build();

        @Nullable Coords coords;
        @Nullable Float yaw;
        @Nullable Structure structure;

        @Nullable public Coords getCoords() { return coords; }
        public float yaw() { return yaw == null ? 0f : yaw; }
        @Nullable public Structure getStructure() { return structure; }
    }

    /** What pressing F on the NPC opens. */
    public static final class Interact {
        static final BuilderCodec<Interact> CODEC = BuilderCodec.builder(Interact.class, Interact::new)
                .append(new KeyedCodec<>("Dialogue", Codec.STRING, false), (o, v) -> o.dialogue = v, o -> o.dialogue).add()
                .append(new KeyedCodec<>("Quests", Codec.STRING, false), (o, v) -> o.quests = v, o -> o.quests).add()
                .build();

        @Nullable String dialogue;
        @Nullable String quests;

        /** The destination: the dialogue when one is named, else the quest list of the named npc, else null. */
        @Nullable
        public Destination destination() {
            if (dialogue != null && !dialogue.isBlank()) return NpcDestinations.Dialogue.of(dialogue.trim());
            if (quests != null) return NpcDestinations.Quests.of(quests.trim());
            return null;
        }
    }

    public static final BuilderCodec<NpcPlacementAsset> CODEC = BuilderCodec.builder(NpcPlacementAsset.class, NpcPlacementAsset::new)
            .append(new KeyedCodec<>("Id", Codec.STRING, false), (o, v) -> o.id = v, o -> o.id).add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN, false), (o, v) -> o.enabled = v, o -> o.enabled).add()
            .append(new KeyedCodec<>("Role", Codec.STRING, false), (o, v) -> o.role = v, o -> o.role).add()
            .append(new KeyedCodec<>("RequiresMods", Codec.STRING_ARRAY, false), (o, v) -> o.requiresMods = v, o -> o.requiresMods).add()
            .append(new KeyedCodec<>("Identity", Identity.CODEC, false), (o, v) -> o.identity = v, o -> o.identity).add()
            .append(new KeyedCodec<>("Where", Where.CODEC, false), (o, v) -> o.where = v, o -> o.where).add()
            .append(new KeyedCodec<>("Anchor", Anchor.CODEC, false), (o, v) -> o.anchor = v, o -> o.anchor).add()
            .append(new KeyedCodec<>("Interact", Interact.CODEC, false), (o, v) -> o.interact = v, o -> o.interact).add()
            .build();

    @Nullable private String id;
    @Nullable private Boolean enabled;
    @Nullable private String role;
    @Nullable private String[] requiresMods;
    @Nullable private Identity identity;
    @Nullable private Where where;
    @Nullable private Anchor anchor;
    @Nullable private Interact interact;

    public NpcPlacementAsset() {}

    /** A stationary placement at fixed coordinates, as {@code /npc place} authors it. */
    @Nonnull
    public static NpcPlacementAsset stationary(@Nonnull String id, @Nonnull String role, @Nullable String dialogue,
                                               @Nonnull String worldName, double x, double y, double z, float yaw) {
        NpcPlacementAsset a = new NpcPlacementAsset();
        a.id = id;
        a.role = role;
        a.where = new Where();
        a.where.match = new String[] {worldName};
        a.anchor = new Anchor();
        a.anchor.coords = new Coords();
        a.anchor.coords.x = x;
        a.anchor.coords.y = y;
        a.anchor.coords.z = z;
        a.anchor.yaw = yaw;
        if (dialogue != null) {
            a.interact = new Interact();
            a.interact.dialogue = dialogue;
        }
        return a;
    }

    /** This placement under another id (a loaded file's name when it authors none). */
    @Nonnull
    public NpcPlacementAsset withId(@Nonnull String newId) {
        NpcPlacementAsset a = new NpcPlacementAsset();
        a.id = newId;
        a.enabled = enabled;
        a.role = role;
        a.requiresMods = requiresMods;
        a.identity = identity;
        a.where = where;
        a.anchor = anchor;
        a.interact = interact;
        return a;
    }

    @Nullable public String getId() { return id; }
    public boolean isEnabled() { return enabled == null || enabled; }
    @Nullable public String getRole() { return role; }
    @Nullable public String[] getRequiresMods() { return requiresMods; }
    @Nullable public Identity getIdentity() { return identity; }
    @Nullable public Where getWhere() { return where; }
    @Nullable public Anchor getAnchor() { return anchor; }
    @Nullable public Interact getInteract() { return interact; }
}
