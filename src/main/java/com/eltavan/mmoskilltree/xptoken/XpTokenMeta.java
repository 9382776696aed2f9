package com.eltavan.mmoskilltree.xptoken;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Metadata POJO for XP and boost tokens, stored on ItemStack via metadata.
 * 
 * Serialized as: {"MmoXpToken": {"Skill": "Mining", "Amount": 150}}
 * 
 * Stored in {@link com.eltavan.mmoskilltree.xptoken.XpTokenMeta} metadata on
 * items with itemId "Mmo_XpToken". Skill is a skill ID string; amount is always XP.
 */
public final class XpTokenMeta {

    /** The item asset id for XP tokens */
    public static final String ITEM_ID = "Mmo_XpToken";

    /** The metadata key used in serialized ItemStack BSON */
    public static final String KEY = "MmoXpToken";

    /**
     * Stored keys are "Skill" and "Amount", and they must stay the same for already serialized
     * stacks to decode. A missing Amount leaves the default of 0, which makes isValid false.
     */
    public static final BuilderCodec<XpTokenMeta> CODEC =
            BuilderCodec.builder(XpTokenMeta.class, XpTokenMeta::new)
                    .append(new KeyedCodec<>("Skill", Codec.STRING),
                            (meta, v) -> meta.skillId = v,
                            meta -> meta.skillId)
                    .add()
                    .append(new KeyedCodec<>("Amount", Codec.LONG),
                            (meta, v) -> meta.amount = v,
                            meta -> meta.amount)
                    .add()
                    .build();

    /**
     * Wraps the metadata under the "MmoXpToken" key inside the ItemStack metadata.
     */
    public static final KeyedCodec<XpTokenMeta> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    @Nullable private String skillId;     // Skill ID (Mining, Smithing, etc.)
    private long amount;                  // XP amount to grant

    public XpTokenMeta() {}

    public XpTokenMeta(@Nullable String skillId, long amount) {
        this.skillId = skillId;
        this.amount = amount;
    }

    @Nullable public String getSkillId() { return skillId; }
    public long getAmount() { return amount; }

    public void setSkillId(@Nullable String skillId) { this.skillId = skillId; }
    public void setAmount(long amount) { this.amount = amount; }

    /** Whether this meta has valid token data. */
    public boolean isValid() {
        // Blank skill ids and zero or negative amounts are rejected, so a stack with absent or
        // damaged metadata is not treated as a usable token.
        return skillId != null && !skillId.isBlank() && amount > 0;
    }

    /**
     * Creates a new ItemStack with properly serialized XP token metadata.
     */
    @Nonnull
    public static ItemStack makeXpToken(@Nonnull String skillId, long amount) {
        // Always a single-item stack. makeXpToken does not check its arguments, so callers can
        // build stacks that isValid rejects.
        return new ItemStack(ITEM_ID, 1)
                .withMetadata(KEYED_CODEC, new XpTokenMeta(skillId, amount));
    }
}
