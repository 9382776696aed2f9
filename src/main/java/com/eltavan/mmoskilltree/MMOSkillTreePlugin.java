package com.eltavan.mmoskilltree;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.entity.EntityBootstrap;
import com.eltavan.common.stats.EquipStatBridge;
import com.eltavan.mmoskilltree.ability.AbilityBootstrap;
import com.eltavan.mmoskilltree.ability.effect.MmoSummonComponent;
import com.eltavan.mmoskilltree.asset.AssetTypeBootstrap;
import com.eltavan.mmoskilltree.asset.CompanionPackCheck;
import com.eltavan.mmoskilltree.boost.BoostBootstrap;
import com.eltavan.mmoskilltree.boost.XpBoostService;
import com.eltavan.mmoskilltree.command.CommandBootstrap;
import com.eltavan.mmoskilltree.config.DatabaseConfig;
import com.eltavan.mmoskilltree.config.OwnerConfigBootstrap;
import com.eltavan.mmoskilltree.content.reward.CommerceBootstrap;
import com.eltavan.mmoskilltree.content.reward.PendingRewards;
import com.eltavan.mmoskilltree.dialogue.DialogueBootstrap;
import com.eltavan.mmoskilltree.event.SystemBootstrap;
import com.eltavan.mmoskilltree.i18n.StatTooltipLangGenerator;
import com.eltavan.mmoskilltree.integration.IntegrationBootstrap;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.interaction.InteractionBootstrap;
import com.eltavan.mmoskilltree.item.ItemBootstrap;
import com.eltavan.mmoskilltree.pages.hub.SkillRecordsSplit;
import com.eltavan.mmoskilltree.player.EcsPlayerDataRepository;
import com.eltavan.mmoskilltree.player.PlayerConnectFlow;
import com.eltavan.mmoskilltree.player.PlayerDataRepository;
import com.eltavan.mmoskilltree.player.PlayerDirectory;
import com.eltavan.mmoskilltree.player.PlayerDisconnectFlow;
import com.eltavan.mmoskilltree.player.PlayerReadyFlow;
import com.eltavan.mmoskilltree.player.WorldLifecycleFlow;
import com.eltavan.mmoskilltree.player.db.DbBackendBootstrap;
import com.eltavan.mmoskilltree.player.db.DbPlayerDataRepository;
import com.eltavan.mmoskilltree.quest.ProgressionBootstrap;
import com.eltavan.mmoskilltree.reward.RewardEffectRegistry;
import com.eltavan.mmoskilltree.service.ServerFirstClaimStore;
import com.eltavan.mmoskilltree.skill.LeaderboardCacheImport;
import com.eltavan.mmoskilltree.skill.PendingXpResetStore;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skilltree.SchoolBonusStats;
import com.eltavan.mmoskilltree.skilltree.SchoolResistStats;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.util.ServerLifecycle;
import com.eltavan.mmoskilltree.validation.BootContentAudit;
import com.eltavan.mmoskilltree.world.MmoPlacedBlockPolicy;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MMOSkillTree Plugin — main plugin entry point.
 * Wires the plugin's bootstraps, player-data backend, file paths and shutdown persistence.
 */
public class MMOSkillTreePlugin extends JavaPlugin {

    /**
     * Set once in the constructor and never cleared, so getInstance() returns null only before the
     * plugin is constructed.
     */
    private static MMOSkillTreePlugin instance;

    public static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Logical owner string for registrations made by this plugin. */
    public static final String REGISTRY_OWNER = "MMOSkillTree";

    /**
     * Assigned in setup() by SystemBootstrap.registerComponentTypes; getSummonComponentType()
     * returns null until then.
     */
    private ComponentType<EntityStore, MmoSummonComponent> summonComponentType;

    /** Shared equip stat bridge, handed to {@link SystemBootstrap#registerSystems}. */
    private EquipStatBridge equipStatBridge;

    public static MMOSkillTreePlugin getInstance() {
        return instance;
    }

    public ComponentType<EntityStore, MmoSummonComponent> getSummonComponentType() {
        return summonComponentType;
    }

    // ========== Player data backend (DB) ==========

    /**
     * The canonical holder of persistent per-player state. Starts as the ECS-backed
     * {@link EcsPlayerDataRepository}; {@link #initPlayerDataBackend()} swaps in the
     * DB-backed repository when {@code database.json} selects the DB backend.
     */
    private volatile PlayerDataRepository playerData = new EcsPlayerDataRepository();

    /** The live DB backend, when DB mode is on — retained to flush and close on shutdown. */
    private volatile DbPlayerDataRepository dbBackend;

    /** Plugin-owned shutdown save hook, removed on {@link #shutdown()} to prevent a double-save. */
    @Nullable
    private volatile Thread shutdownSaveHook;

    /** Set when the DB is configured but unreachable and policy forbids falling back to ECS: player connects
     *  are then refused. */
    private volatile boolean denyLogins = false;

    /** The canonical holder of persistent per-player state. */
    public PlayerDataRepository players() {
        return playerData;
    }

    /** Swaps in an alternate backend; a null repository is ignored. */
    public void setPlayerData(PlayerDataRepository repository) {
        // A null argument leaves the current backend in place, so the ECS default can never be
        // replaced with nothing.
        if (repository != null) {
            this.playerData = repository;
        }
    }

    /**
     * Read {@code mods/mmoskilltree/database.json} and, when the DB backend is selected, connect and make it the
     * canonical repository. On the default ECS backend this is a no-op and {@link EcsPlayerDataRepository} stands.
     *
     * <p>An unreachable DB falls back to ECS under policy FALLBACK_TO_ECS; otherwise it sets
     * {@link #denyLogins} so connects are refused. A configuration/init error is non-fatal (ECS stands).
     */
    private void initPlayerDataBackend() {
        try {
            DatabaseConfig dbConfig = DatabaseConfig.getInstance();
            // The path is relative, so it resolves against the server's working directory, not the
            // plugin jar.
            dbConfig.setConfigPath(Paths.get("mods", "mmoskilltree", "database.json"));
            dbConfig.load();
            if (!dbConfig.isDbBackend()) {
                return; // ECS backend — EcsPlayerDataRepository already stands.
            }
            try {
                DbPlayerDataRepository repo = DbBackendBootstrap.connect(dbConfig);
                setPlayerData(repo);
                // dbBackend is set only after setPlayerData succeeds, so shutdown() closes only a
                // repository that actually became canonical.
                dbBackend = repo;
                // Server-first claims follow the canonical backend.
                ServerFirstClaimStore.getInstance().setBackend(repo.serverFirstClaimBackend());
                SafeLog.info("DB player-data backend connected: " + dbConfig.getBackend());
            } catch (DbBackendBootstrap.DbUnavailableException e) {
                // Only the FALLBACK_TO_ECS policy keeps logins open; any other policy value takes
                // the refuse branch.
                if (dbConfig.getDbDownPolicy() == DatabaseConfig.DbDownPolicy.FALLBACK_TO_ECS) {
                    SafeLog.warn("DB backend unavailable; falling back to ECS (dev policy): " + e.getMessage());
                } else {
                    // Do not stand on ECS (forks data); refuse logins instead.
                    denyLogins = true;
                    SafeLog.severe("DB backend unavailable and dbDownPolicy=REFUSE_LOGINS; denying logins to avoid forking data into ECS: "
                            + e.getMessage());
                }
            }
        } catch (Throwable t) {
            // A config/init error must never block boot — stay on the ECS backend already in place.
            SafeLog.severe("Player-data backend init error (staying on ECS): " + t.getMessage());
        }
    }

    public MMOSkillTreePlugin(@Nonnull JavaPluginInit init) {
        super(init);
        // The static instance is published before setup() runs, so code reached from the
        // bootstraps can call getInstance().
        instance = this;
        SafeLog.info("MMOSkillTreePlugin Plugin Initializing...");
    }

    /** The lowest EltavanCommon version this plugin requires. */
    private static final String REQUIRED_ELTAVAN_COMMON = "2.5.1";

    /**
     * Fail loud if a stale EltavanCommon jar is in Mods: a missing marker class means the jar is older than
     * required. Throwing here aborts {@link #setup()} with a clear message.
     */
    private static void requireEltavanCommon() {
        try {
            // The presence of this class is the version marker; a missing class means an older
            // jar, not a missing feature.
            Class.forName("com.eltavan.common.progress.runtime.ProgressionRuntime");
        } catch (ClassNotFoundException | LinkageError stale) {
            String message = "MMO Skill Tree needs EltavanCommon " + REQUIRED_ELTAVAN_COMMON
                    + " or newer, but the EltavanCommon jar in Mods/ is older. Download EltavanCommon-"
                    + REQUIRED_ELTAVAN_COMMON + ".jar (or newer), replace the old jar, and restart the server.";
            SafeLog.severe(message);
            // Runs before any backend or registry work, so a stale dependency aborts setup()
            // before it touches state.
            throw new IllegalStateException(message, stale);
        }
    }

    @Override
    protected void setup() {
        // This must stay first: each later step may load classes from the EltavanCommon jar.
        requireEltavanCommon();
        // Resolve the canonical player-data backend first, before the services that read player data.
        initPlayerDataBackend();
        SafeLog.info("Player data backend: " + players().getClass().getSimpleName());
        // Captured here and passed to registerSystems later, so both use the same bridge instance.
        equipStatBridge = EntityBootstrap.equipStatBridge();

        // School bonus + resist stats, registered before the content configs load.
        SchoolBonusStats.register();
        SchoolResistStats.register();

        ItemBootstrap.register();

        // Core configs load before the commerce, dialogue and progression registrations; content
        // configs load only after them.
        OwnerConfigBootstrap.loadCoreConfigs();

        CommerceBootstrap.install();

        DialogueBootstrap.register();
        ProgressionBootstrap.register();

        SkillRecordsSplit.register();

        OwnerConfigBootstrap.loadContentConfigs();

        AssetTypeBootstrap.register(this);

        // Pending rewards
        PendingRewards.init(Paths.get("mods", "mmoskilltree"));

        // Pending XP-reset persistence.
        try {
            Path pendingResetsPath = Paths.get("mods", "mmoskilltree", "pending-xp-resets.json");
            PendingXpResetStore.getInstance().setDataPath(pendingResetsPath);
            // Resolver: resolve stored keys to UUIDs on load via the player-data repository.
            PendingXpResetStore.getInstance().load(players()::resolveUuid);
        } catch (Exception e) {
            SafeLog.warn("Failed to load PendingXpResetStore: " + e.getMessage());
        }

        MmoPlacedBlockPolicy.install();

        // Boost config + integrations + abilities.
        BoostBootstrap.load();
        // Integrations are resolved before AbilityBootstrap.init() and then used again for parries
        // after it; keep these three steps in this order.
        IntegrationBootstrap.resolve();
        AbilityBootstrap.init();
        IntegrationBootstrap.reloadSkillTreeForParries();

        // Shutdown hook
        shutdownSaveHook = new Thread(() -> {
            SafeLog.info("Saving data on shutdown...");
            saveAllPersistentData();
        }, "MMOSkillTree-Shutdown");
        Runtime.getRuntime().addShutdownHook(shutdownSaveHook);

        // Component types (registered before SystemBootstrap.registerSystems)
        summonComponentType = SystemBootstrap.registerComponentTypes(this);

        // Translate each ability cast into the ABILITY_CAST objective.
        AbilityBootstrap.registerCastObservers();

        InteractionBootstrap.register(this);

        CommandBootstrap.registerAll(this);

        SystemBootstrap.registerSystems(this, equipStatBridge);

        // ========== Connection Handlers ==========
        PlayerConnectFlow.register(this, () -> denyLogins);
        PlayerReadyFlow.register(this);
        WorldLifecycleFlow.register(this);
        PlayerDisconnectFlow.register(this);

        // Pre-cache stat indices for RewardEffectRegistry lookups
        try {
            RewardEffectRegistry.getInstance().cacheStatIndices();
            SafeLog.info("RewardEffectRegistry initialized");
        } catch (Exception e) {
            SafeLog.warn("Failed to initialize RewardEffectRegistry: " + e.getMessage());
        }

        // Mark configs as changed
        SkillService.setConfigChanged(true);
        SkillService.setSkillTreeConfigChanged(true);
    }

    @Override
    protected void start() {
        // Drop cached world-scope rules so they are re-derived against the started server.
        WorldScope.invalidateAllRules();
        // Per-skill tooltip labels; a failure is logged as severe.
        try {
            StatTooltipLangGenerator.generateAndRegister(getManifest());
        } catch (Throwable t) {
            SafeLog.severe("Failed to generate/register per-skill tooltip labels: " + t.getMessage());
        }
        // Runs in start(), after setup() has fixed the canonical backend used to resolve UUIDs.
        LeaderboardCacheImport.run(players()::resolveUuid);
        CompanionPackCheck.warnIfStale();
        BootContentAudit.register(this);
    }

    private void saveAllPersistentData() {
        // Integrations shut down first, then the stores are saved, and the player-data flush comes
        // last.
        IntegrationRegistry.getInstance().shutdownAll();
        XpBoostService.getInstance().save();
        PendingXpResetStore.getInstance().save();
        PlayerDirectory.getInstance().save();
        // The returned future is not awaited here; shutdown() waits on a second flush, but only in
        // DB mode.
        players().flushAll();
    }

    @Override
    protected void shutdown() {
        // Tells the generator whether the whole server is stopping or only this plugin.
        StatTooltipLangGenerator.releaseOnPluginShutdown(ServerLifecycle.isServerStopping());
        SafeLog.info("Saving data on plugin shutdown...");
        // Wrapped so a save failure can't abort the rest of teardown.
        try {
            saveAllPersistentData();
        } catch (Throwable t) {
            SafeLog.severe("Persistent-data save on shutdown failed: " + t.getMessage(), t);
        }
        // Deregister the JVM shutdown hook so it doesn't save a second time.
        Thread hook = shutdownSaveHook;
        if (hook != null) {
            shutdownSaveHook = null;
            try {
                // removeShutdownHook throws IllegalStateException once JVM shutdown has begun,
                // which is the case caught below.
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException ignored) {
                // Already shutting down — the hook can no longer be removed.
            }
        }
        // DB backend (when active): await the final flush (bounded) and close it.
        DbPlayerDataRepository db = dbBackend;
        if (db != null) {
            try {
                // Bounded at 10 seconds so a hung database cannot stall plugin teardown; a timeout
                // is only logged.
                players().flushAll().get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                SafeLog.warn("Timed out awaiting DB player flushes on shutdown; some data may not persist: " + e.getMessage());
            }
            try {
                // Close comes only after the flush wait, so pending writes still have an open
                // backend.
                db.close();
            } catch (Exception e) {
                SafeLog.warn("Error closing DB backend on shutdown: " + e.getMessage());
            }
            // Clearing the field makes a repeated shutdown() skip the flush and close.
            dbBackend = null;
        }
        // Runs even when saving or closing failed, because those failures are caught above.
        super.shutdown();
    }
}
