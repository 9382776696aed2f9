// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot;

import com.eltavan.common.factor.FactorFormula;
import com.eltavan.common.progress.gate.GateSpec;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One roll of a loot table: drawn {@code Times} times (default 1); each draw fires at its {@code Chance} (a percent
 * formula; absent = always) when the player passes {@code Requires}, and hands over its {@code Grants}. A fired roll
 * presents its {@code Cue} (a message key) to the player.
 */
public final class Roll {

    public static final BuilderCodec<Roll> CODEC = BuilderCodec.builder(Roll.class, Roll::new)
            .append(new KeyedCodec<>("Id", Codec.STRING, false), (r, v) -> r.id = v, r -> r.id).add()
            .append(new KeyedCodec<>("Times", Codec.INTEGER, false), (r, v) -> r.times = v, r -> r.times).add()
            .append(new KeyedCodec<>("Chance", FactorFormula.CODEC, false), (r, v) -> r.chance = v, r -> r.chance).add()
            .append(new KeyedCodec<>("Requires", GateSpec.CODEC, false), (r, v) -> r.requires = v, r -> r.requires).add()
            .append(new KeyedCodec<>("Grants", LootGrants.CODEC, false), (r, v) -> r.grants = v, r -> r.grants).add()
            .append(new KeyedCodec<>("Cue", Codec.STRING, false), (r, v) -> r.cue = v, r -> r.cue).add()
            .build();

    private String id;
    private Integer times;
    private FactorFormula chance;
    private GateSpec requires;
    private LootGrants grants;
    private String cue;

    private Roll() {}

    @Nonnull
    public static Roll of(@Nullable String id, @Nullable Integer times, @Nullable FactorFormula chance,
                          @Nullable GateSpec requires, @Nullable LootGrants grants, @Nullable String cue) {
        Roll r = new Roll();
        r.id = id;
        r.times = times;
        r.chance = chance;
        r.requires = requires;
        r.grants = grants;
        r.cue = cue;
        return r;
    }

    @Nullable public String id() { return id; }

    public int times() { return times == null ? 1 : Math.max(0, times); }

    @Nullable public FactorFormula chance() { return chance; }

    @Nullable public GateSpec requires() { return requires; }

    @Nonnull public LootGrants grants() { return grants == null ? LootGrants.NONE : grants; }

    @Nullable public String cue() { return cue; }
}
