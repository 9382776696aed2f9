/*
 * Holds one boost rule decoded from JSON by CODEC and turns its nullable fields into usable values
 * on read. Unauthored keys stay null, so an asset with a parent can take that key's value from the
 * parent. The accessors then fill in defaults: enabled, a multiplier of 1.0, and no tokens. Skill
 * tokens go through two steps: skillTokens trims them and drops blanks, then targets resolves them
 * through BoostTarget.fromPermissionValue. isUsable and appliesTo are both built on targets, so a
 * rule whose tokens all fail to resolve lifts nothing.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.eltavan.common.asset.EditorSchema;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.mmoskilltree.boost.BoostTarget;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A live XP-multiplier rule: while its {@code Requires} gate passes, every skill it names gains
 * {@code Multiplier - 1} as a global bonus. {@code Skills} tokens are a skill id, a category or
 * {@code all}, as {@link BoostTarget#fromPermissionValue} reads them.
 */
public final class BoostRuleAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, BoostRuleAsset>> {

    /**
     * The asset key and the store's extra info, both set only through the codec's id and data
     * lambdas.
     */
    private String id;
    private AssetExtraInfo.Data data;

    /**
     * Boxed and nullable so that "not authored" can be told apart from an authored false or 0; the
     * readers below supply the defaults.
     */
    @Nullable private Boolean enabled;
    @Nullable private String[] skills;
    @Nullable private Double multiplier;
    @Nullable private GateSpec requires;
    @Nullable private String titleKey;

    /**
     * Each appendInherited gives three lambdas: a setter, a getter and a copy from parent p. A
     * child that omits a key therefore ends up with the parent's value for it rather than null.
     */
    public static final AssetBuilderCodec<String, BoostRuleAsset> CODEC = AssetBuilderCodec.builder(
                    BoostRuleAsset.class, BoostRuleAsset::new, Codec.STRING,
                    (a, s) -> a.id = s, a -> a.id, (a, d) -> a.data = d, a -> a.data)
            .appendInherited(new KeyedCodec<>("Enabled", Codec.BOOLEAN, false),
                    (a, v) -> a.enabled = v, a -> a.enabled, (a, p) -> a.enabled = p.enabled)
            .metadata(EditorSchema.defaultValue(true))
            .documentation("Whether this rule runs at all; unauthored means true.")
            .add()
            .appendInherited(new KeyedCodec<>("Skills", Codec.STRING_ARRAY, false),
                    (a, v) -> a.skills = v, a -> a.skills, (a, p) -> a.skills = p.skills)
            .documentation("Skill ids, categories or 'all' that the rule lifts.")
            .add()
            .appendInherited(new KeyedCodec<>("Multiplier", Codec.DOUBLE, false),
                    (a, v) -> a.multiplier = v, a -> a.multiplier, (a, p) -> a.multiplier = p.multiplier)
            .documentation("XP multiplier while the rule is live; 1.25 is a quarter more XP.")
            .add()
            .appendInherited(new KeyedCodec<>("Requires", GateSpec.CODEC, false),
                    (a, v) -> a.requires = v, a -> a.requires, (a, p) -> a.requires = p.requires)
            .documentation("When the rule is live, in the shared Requires grammar. Unauthored means always.")
            .add()
            .appendInherited(new KeyedCodec<>("TitleKey", Codec.STRING, false),
                    (a, v) -> a.titleKey = v, a -> a.titleKey, (a, p) -> a.titleKey = p.titleKey)
            .documentation("Localization key for the rule's title on the boosts page.")
            .add()
            .build();

    @Override
    public String getId() { return id; }

    /** An unauthored Enabled means enabled. */
    public boolean isEnabled() { return enabled == null || enabled; }

    /** Enabled, names at least one known target, and lifts XP above one. */
    public boolean isUsable() { return isEnabled() && !targets().isEmpty() && multiplier() > 1.0; }

    /**
     * Calls targets() again on every call, so tokens are re-resolved each time; an empty or wholly
     * unknown Skills list makes this false for every skill id.
     */
    public boolean appliesTo(String skillId) {
        for (BoostTarget target : targets()) {
            if (target.appliesByName(skillId)) return true;
        }
        return false;
    }

    @Nullable
    public GateSpec getRequires() { return requires; }

    /** The authored Skills tokens, blanks dropped. */
    public List<String> skillTokens() {
        // A new list on each call, so callers may change it without touching the asset.
        List<String> out = new ArrayList<>();
        if (skills != null) {
            // Null and blank entries are skipped and the rest trimmed, so ["  Mining ", "", null]
            // gives ["Mining"].
            for (String s : skills) {
                if (s != null && !s.isBlank()) out.add(s.trim());
            }
        }
        return out;
    }

    /** The authored Multiplier, or 1.0 (no lift) when unauthored. */
    public double multiplier() { return multiplier == null ? 1.0 : multiplier; }

    /** The tokens that name a known skill, category or all. */
    public List<BoostTarget> targets() {
        // Order follows the authored tokens, and duplicates are kept.
        List<BoostTarget> out = new ArrayList<>();
        for (String token : skillTokens()) {
            BoostTarget target = BoostTarget.fromPermissionValue(token);
            // A token for which fromPermissionValue returns null is dropped here rather than
            // failing the load.
            if (target != null) out.add(target);
        }
        return out;
    }

    /**
     * No fallback: null when TitleKey is unauthored and no parent supplies it.
     */
    @Nullable
    public String titleKey() { return titleKey; }
}
