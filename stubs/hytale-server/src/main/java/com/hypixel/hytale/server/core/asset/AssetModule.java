// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.builtin.deployables.config.DeployableSpawner;
import com.hypixel.hytale.server.core.asset.type.camera.CameraEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.itemanimation.config.ItemPlayerAnimations;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSpawner;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSystem;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.UnarmedInteractions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The asset packs of the server. Creating the module registers the stores of the server's own asset
 * types (items, interactions, stats, damage causes, effects, sounds, ...), so they load with every pack.
 */
public class AssetModule {
    private static final AssetModule INSTANCE = new AssetModule();

    private final List<AssetPack> assetPacks = new CopyOnWriteArrayList<>();

    private AssetModule() {
        EntityStatType.getAssetStore();
        DamageCause.getAssetStore();
        EntityEffect.getAssetStore();
        SoundEvent.getAssetStore();
        ParticleSystem.getAssetStore();
        ParticleSpawner.getAssetStore();
        CameraEffect.getAssetStore();
        ItemPlayerAnimations.getAssetStore();
        Interaction.getAssetStore();
        RootInteraction.getAssetStore();
        UnarmedInteractions.getAssetStore();
        Item.getAssetStore();
        ProjectileConfig.getAssetStore();
        DeployableSpawner.getAssetStore();
    }

    public static AssetModule get() {
        return INSTANCE;
    }

    /** The packs loaded so far, in load order. */
    public List<AssetPack> getAssetPacks() {
        return List.copyOf(assetPacks);
    }

    /** Loads a pack directory into every registered asset store (and its .lang files into the I18nModule) and adds it to the packs. */
    public AssetPack loadAssetPack(Path root) throws IOException {
        AssetPack pack = AssetRegistry.loadAllAssets(root);
        I18nModule.get().loadLanguages(root.resolve("Server").resolve("Languages"));
        assetPacks.add(pack);
        return pack;
    }
}
