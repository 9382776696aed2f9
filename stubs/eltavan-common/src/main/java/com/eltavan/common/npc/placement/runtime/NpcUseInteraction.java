// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.runtime;

import com.eltavan.common.asset.AssetStoreWriter;
import com.eltavan.common.npc.NpcDestinations;
import com.eltavan.common.npc.NpcIdentities;
import com.eltavan.common.npc.placement.asset.NpcPlacementAsset;
import com.eltavan.common.npc.placement.asset.NpcPlacementConfig;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationContext;
import com.eltavan.common.ui.route.Destinations;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * What pressing F on a placement NPC runs: every NPC a placement stands carries it as its {@code Use} interaction.
 * It opens the placement's {@code Interact} destination (its dialogue, else the quest list of the named npc; with no
 * Interact, the quest list of the NPC's own npc id) for the player, on behalf of that NPC.
 */
public final class NpcUseInteraction extends SimpleInstantInteraction {

    /** The interaction Type and the id of the interaction asset NPCs name for their Use input. */
    public static final String ID = "Zig_NpcUse";

    public static final BuilderCodec<NpcUseInteraction> CODEC =
            BuilderCodec.builder(NpcUseInteraction.class, NpcUseInteraction::new, SimpleInstantInteraction.CODEC).build();

    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    /** Idempotent: registers the Type on the server's interaction codec and writes its asset. */
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        Interaction.CODEC.register(ID, NpcUseInteraction.class, CODEC);
        AssetStoreWriter.writeBuffers("NPC use interaction", Interaction.getAssetStore(), "Eltavan:EltavanCommon",
                List.of(new RawAsset<>(null, ID, null, 0, ("{\"Type\": \"" + ID + "\"}").toCharArray(), null,
                        ContainedAssetCodec.Mode.NONE)));
    }

    /** Makes the NPC run this interaction when a player uses it. */
    static void attach(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> npc) {
        store.ensureAndGetComponent(npc, Interactions.getComponentType()).setInteractionId(InteractionType.Use, ID);
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        Ref<EntityStore> npc = ctx.getTargetEntity();
        Store<EntityStore> store = ctx.getEntity().getStore();
        Player player = store.getComponent(ctx.getEntity(), Player.getComponentType());
        UUID uuid = npc == null || !npc.isValid() ? null : NpcPlacementService.uuidOf(store, npc);
        NpcPlacementLedger.Row row = uuid == null ? null : NpcPlacementLedger.getInstance().rowOf(uuid);
        NpcPlacementAsset placement = row == null ? null : NpcPlacementConfig.getInstance().resolve(row.placementId());
        if (player == null || placement == null) {
            ctx.getState().state = InteractionState.Failed;
            return;
        }
        String npcId = NpcIdentities.npcIdOfPlacement(placement.getId());
        Destination opens = placement.getInteract() == null ? null : placement.getInteract().destination();
        if (opens == null) opens = NpcDestinations.Quests.of(npcId);
        String name = placement.getIdentity() == null ? null : placement.getIdentity().getName();
        if (!Destinations.open(opens, DestinationContext.of(store, ctx.getEntity(), player).withNpc(npc, npcId, name))) {
            ctx.getState().state = InteractionState.Failed;
        }
    }
}
