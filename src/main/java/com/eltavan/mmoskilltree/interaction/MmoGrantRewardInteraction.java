package com.eltavan.mmoskilltree.interaction;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.subject.PlayerRefSubjectHandle;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.asset.OpaqueDocumentCodec;
import com.eltavan.mmoskilltree.content.reward.PendingRewards;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * {@code Type: "MmoGrantReward"} — grants ONE {@link RewardSpec} to the firing player through the shared
 * reward engine: a single-element spec list passed to {@link RewardGrants#grantAll} with
 * {@link RewardKinds#shared()} and {@link PendingRewards#retryQueue}.
 *
 * <p>The payload is the {@code Reward} codec field: one reward object in the shared reward schema, held
 * as a {@link BsonDocument}. On each fire it is converted to a Gson object and parsed through
 * {@link RewardSpecs#json}. The optional {@code Chance} field gates the grant with a roll.
 */
public final class MmoGrantRewardInteraction extends SimpleInstantInteraction implements MmoDescribable {

    public static final String TYPE_NAME = "MmoGrantReward";

    /** Relaxed extended-JSON for the bson→Gson bridge. */
    private static final JsonWriterSettings RELAXED_JSON = JsonWriterSettings.builder()
            .outputMode(JsonMode.RELAXED)
            .build();

    // -------- codec fields --------

    @Nullable
    protected BsonDocument reward;
    @Nullable
    protected Float chance;

    private static final class Holder {

    /**
     * Both fields use appendInherited so a child asset without Reward or Chance takes the parent's
     * value.
     */
    static final BuilderCodec<MmoGrantRewardInteraction> CODEC =
        BuilderCodec.builder(MmoGrantRewardInteraction.class, MmoGrantRewardInteraction::new,
                        SimpleInstantInteraction.CODEC)
                .appendInherited(new KeyedCodec<>("Reward", OpaqueDocumentCodec.INSTANCE),
                        (i, v) -> i.reward = v, i -> i.reward,
                        (i, p) -> i.reward = p.reward)
                .documentation("One reward object (the SAME schema quests/achievements/the token shop are "
                        + "authored in) granted to the caster.")
                .add()
                .appendInherited(new KeyedCodec<>("Chance", Codec.FLOAT),
                        (i, v) -> i.chance = v, i -> i.chance,
                        (i, p) -> i.chance = p.chance)
                .documentation("Roll chance in [0,1]. Defaults to 1.0 (always grants).")
                .add()
                .build();
    }

    @Nonnull
    public static BuilderCodec<MmoGrantRewardInteraction> getCODEC() {
        return Holder.CODEC;
    }

    /**
     * An unset Chance means the grant always happens.
     */
    private float chanceOrDefault() {
        return chance != null ? chance.floatValue() : 1.0f;
    }

    // -------- MmoDescribable --------

    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold) {
        // The reward body is an opaque authored document; the blurb names the grant generically,
        // with the roll chance as a percentage when it is below certainty.
        float c = chanceOrDefault();
        // Only a chance below 1 gets the percentage wording; values of 1 or more read as the basic
        // unconditional grant.
        if (c < 1.0f) {
            return Msg.tr("ability.summary.mmograntreward.value_chance", NumberFormatter.decimal(c * 100.0));
        }
        return Msg.tr("ability.summary.mmograntreward.basic");
    }

    // -------- simulateFirstRun / firstRun --------

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {
        // Nothing to simulate: the grant happens in firstRun.
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // All paths return true, so a skipped or failed grant still completes the interaction
        // instead of failing it.
        InteractionOutcome.guard(ctx, "MmoGrantReward", () -> {
            if (reward == null) {
                return true; // authored without a body — nothing to grant
            }
            float rollChance = chanceOrDefault();
            // nextFloat is in [0,1), so a chance of 0 or less never grants, and 1 or more skips
            // the roll entirely.
            if (rollChance < 1.0f && ThreadLocalRandom.current().nextFloat() >= rollChance) {
                return true;
            }

            // The roll happens before resolving the player, so a failed roll does no entity
            // lookup.
            Ref<EntityStore> owner = InteractionCtx.owner(ctx);
            PlayerRef player = InteractionCtx.player(ctx, owner);
            if (player == null) {
                SafeLog.fine("MmoGrantReward: no resolvable player on the firing chain - skipped");
                return true;
            }

            // One reward object through the shared reward-spec parser; an unparseable body warns and skips.
            JsonObject json;
            try {
                // Relaxed mode writes plain JSON numbers rather than typed wrappers, so the
                // Gson-based parser reads them as ordinary values; a body that is not a JSON
                // object also lands in the catch.
                json = JsonParser.parseString(reward.toJson(RELAXED_JSON)).getAsJsonObject();
            } catch (Throwable t) {
                SafeLog.warn("MmoGrantReward: Reward body failed to parse as JSON: " + t.getMessage());
                return true;
            }
            // The context string labels parser messages with this interaction's type.
            RewardSpec parsed = RewardSpecs.json().parse(json, "MmoGrantReward");
            if (parsed == null) {
                return true; // no valid spec — nothing to grant
            }

            // Grant through the shared reward engine, with the player's pending-rewards queue for retries.
            String username = player.getUsername();
            // Wrapped as a one-element list because the engine grants lists; failed grants go to
            // the player's retry queue and warnings to the log.
            RewardGrants.grantAll(List.of(parsed),
                    PlayerRefSubjectHandle.subjectFor(player, username),
                    "ability:mmo_grant_reward",
                    RewardKinds.shared(), true,
                    PendingRewards.retryQueue(player), SafeLog::warn);
            return true;
        });
    }
}
