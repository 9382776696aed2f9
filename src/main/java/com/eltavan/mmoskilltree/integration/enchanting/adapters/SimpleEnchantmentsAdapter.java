/*
 * Awards Enchanting XP when SimpleEnchantments reports that an item was enchanted, without linking
 * against that mod at compile time. initialize confirms the plugin is installed and finds its
 * event classes through the plugin's own classloader. It caches the accessor Methods and registers
 * handlers on this plugin's event registry, at most once per class load. A static active flag
 * gates every handler, so shutdown disables them without unregistering anything. The enchanted
 * handler reads the player, enchantment name and level, computes the XP, then queues the component
 * lookups and the XP grant onto the player's world.
 */
package com.eltavan.mmoskilltree.integration.enchanting.adapters;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.semver.SemverRange;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.XpMapsConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationMeta;
import com.eltavan.mmoskilltree.integration.ReflectionUtil;
import com.eltavan.mmoskilltree.integration.enchanting.EnchantingIntegration;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Integration with SimpleEnchantments mod via Hytale EventRegistry.
 *
 * Listens for ItemEnchantedEvent from SimpleEnchantments to award Enchanting
 * XP. The enchantment name is matched against XP map pattern keys at runtime.
 *
 * Uses reflection to avoid hard compile-time dependency on SimpleEnchantments
 * classes, which are loaded by the SimpleEnchantments plugin's own classloader.
 */
@IntegrationMeta(domain = IntegrationDomain.ENCHANTING, priority = 1)
public class SimpleEnchantmentsAdapter implements EnchantingIntegration {

    private static final String MOD_NAME = "SimpleEnchantments";
    private static final String GROUP_NAME = "org.herolias";
    /**
     * Used when no configured pattern matches the enchantment name, because the lookup then
     * returns 0; it is multiplied by level, so an unmatched level-3 enchantment gives 60 XP.
     */
    private static final long DEFAULT_ENCHANT_XP = 20L;

    // Cached reflection references for ItemEnchantedEvent
    private Method getPlayerRefMethod;
    private Method getEnchantmentMethod;
    /**
     * Resolved on the enchantment type that getEnchantment returns, not on the event, and reused
     * by the activated handler to name enchantments.
     */
    private Method getEnchantmentNameMethod;
    private Method getLevelMethod;

    // Cached reflection references for EnchantmentActivatedEvent
    private Method activatedGetPlayerRefMethod;
    private Method activatedGetEnchantmentMethod;
    private Method activatedGetLevelMethod;

    /**
     * Shared by every instance and read inside the registered handlers; since handlers are never
     * unregistered, this flag is what switches them off after shutdown.
     */
    private static volatile boolean active = false;
    /**
     * Static guards so a repeated initialize, on this or another instance, does not register a
     * second handler and grant XP twice per event.
     */
    private static boolean enchantedHandlerRegistered = false;
    private static boolean activatedHandlerRegistered = false;

    @Nonnull
    @Override
    public String getModName() {
        return MOD_NAME;
    }

    @Override
    public boolean initialize() {
        try {
            PluginManager pm = PluginManager.get();
            PluginIdentifier hyId = new PluginIdentifier(GROUP_NAME, MOD_NAME);

            // The wildcard range accepts any installed version; absence is a normal case, logged
            // at info and reported as not initialized.
            if (!pm.hasPlugin(hyId, SemverRange.WILDCARD)) {
                SafeLog.info("[Integrations] " + MOD_NAME + " not installed");
                return false;
            }

            Object pluginInstance = ReflectionUtil.resolvePluginInstance(pm, hyId);
            if (pluginInstance == null) {
                SafeLog.severe("[Integrations] " + MOD_NAME + " present but could not resolve plugin instance");
                return false;
            }

            // SimpleEnchantments classes are loaded by its own classloader, not ours
            ClassLoader cl = pluginInstance.getClass().getClassLoader();

            // Derive base package from plugin class name
            String pluginClassName = pluginInstance.getClass().getName();
            // Strips the simple class name, so a plugin class a.b.Plugin gives the base package
            // a.b, which prefixes both candidate event class names.
            String pluginPkg = pluginClassName.substring(0, pluginClassName.lastIndexOf('.'));

            SafeLog.info("[Integrations] " + MOD_NAME + " plugin class: " + pluginClassName);

            // Load ItemEnchantedEvent
            Class<?> enchantedEventClass = ReflectionUtil.tryLoadFirst(MOD_NAME, cl,
                    pluginPkg + ".api.event.ItemEnchantedEvent",
                    pluginPkg + ".event.ItemEnchantedEvent");
            // This event is required; without it the adapter does not initialize.
            if (enchantedEventClass == null) {
                SafeLog.warn("[Integrations] " + MOD_NAME + " ItemEnchantedEvent class not found");
                return false;
            }

            // Resolve public accessors on the event class
            getPlayerRefMethod = enchantedEventClass.getMethod("getPlayerRef");
            // getMethod throws NoSuchMethodException when an accessor is absent, which the catch
            // below turns into a false result.
            getEnchantmentMethod = enchantedEventClass.getMethod("getEnchantment");

            // Name accessor on the enchantment type returned by the event
            getEnchantmentNameMethod = ReflectionUtil.findFirstMethod(getEnchantmentMethod.getReturnType(),
                    "name", "getName", "getId");
            // The candidate accessor names are passed to ReflectionUtil.findFirstMethod; a null
            // result means none was usable, and initialize fails.
            if (getEnchantmentNameMethod == null) {
                SafeLog.warn("[Integrations] " + MOD_NAME + " no name accessor on enchantment type");
                return false;
            }

            getLevelMethod = enchantedEventClass.getMethod("getLevel");

            // Registration happens before the optional activated-event lookup, so if a later step
            // throws, this handler stays registered while active stays false.
            if (!enchantedHandlerRegistered) {
                registerEnchantedHandler(enchantedEventClass);
                enchantedHandlerRegistered = true;
            }

            // Load EnchantmentActivatedEvent (optional)
            Class<?> activatedEventClass = ReflectionUtil.tryLoadFirst(MOD_NAME, cl,
                    pluginPkg + ".api.event.EnchantmentActivatedEvent",
                    pluginPkg + ".event.EnchantmentActivatedEvent");
            // The activated event is optional: if its class is missing, initialization still
            // succeeds. Each of its accessors may resolve to null on its own, and the handler
            // checks each one.
            if (activatedEventClass != null && !activatedHandlerRegistered) {
                activatedGetPlayerRefMethod = ReflectionUtil.findFirstMethod(activatedEventClass, "getPlayerRef");
                activatedGetEnchantmentMethod = ReflectionUtil.findFirstMethod(activatedEventClass, "getEnchantment");
                activatedGetLevelMethod = ReflectionUtil.findFirstMethod(activatedEventClass, "getLevel");

                registerActivatedHandler(activatedEventClass);
                activatedHandlerRegistered = true;
                SafeLog.info("[Integrations] " + MOD_NAME + " registered EnchantmentActivatedEvent handler");
            }

            // Set last, so handlers act only once every required accessor has been cached.
            active = true;
            SafeLog.info("[Integrations] " + MOD_NAME + " adapter initialized - event bus handlers registered");
            return true;

        } catch (Throwable t) {
            // Any failure, including a missing accessor or a class-loading error, ends here with
            // false, and active is left unchanged.
            SafeLog.warn("[Integrations] " + MOD_NAME + " adapter init failed: " + t.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        // The handlers stay registered; they return at once while this is false.
        active = false;
    }

    // ========== EVENT HANDLER REGISTRATION ==========

    @SuppressWarnings("unchecked")
    private void registerEnchantedHandler(Class eventClass) {
        // A raw Class is passed because the event type is known only at runtime, hence the
        // unchecked suppression.
        MMOSkillTreePlugin.getInstance().getEventRegistry().register(eventClass, event -> {
            if (!active)
                return;
            handleItemEnchanted(event);
        });
        SafeLog.info("[Integrations] " + MOD_NAME + " registered ItemEnchantedEvent handler");
    }

    @SuppressWarnings("unchecked")
    private void registerActivatedHandler(Class eventClass) {
        MMOSkillTreePlugin.getInstance().getEventRegistry().register(eventClass, event -> {
            if (!active)
                return;
            handleEnchantmentActivated(event);
        });
    }

    // ========== EVENT HANDLERS ==========

    private void handleItemEnchanted(Object event) {
        try {
            // The reflective reads run in the event callback itself; only the XP grant is deferred
            // to the world.
            PlayerRef playerRef = (PlayerRef) ReflectionUtil.invoke(getPlayerRefMethod, event);
            if (playerRef == null)
                return;

            UUID worldUuid = playerRef.getWorldUuid();
            if (worldUuid == null)
                return;
            World world = Universe.get().getWorld(worldUuid);
            // A player who is not in a live world is dropped silently.
            if (world == null || !world.isAlive())
                return;

            Object enchantment = ReflectionUtil.invoke(getEnchantmentMethod, event);
            // String.valueOf turns a null name into the text "null", so enchantmentName is null
            // only when the enchantment itself is null.
            String enchantmentName = enchantment != null
                    ? String.valueOf(ReflectionUtil.invoke(getEnchantmentNameMethod, enchantment))
                    : null;
            Object levelObj = ReflectionUtil.invoke(getLevelMethod, event);
            // A null or non-numeric level counts as 1, and a level of 0 yields 0 XP.
            int level = levelObj instanceof Number n ? n.intValue() : 1;
            if (enchantmentName == null)
                return;

            // For example, with keys Sharp=10 and Sharpness=25, the name Sharpness gets 25, and at
            // level 2 the player receives 50.
            double baseXp = lookupEnchantingXp(enchantmentName);
            if (baseXp <= 0.0) {
                baseXp = DEFAULT_ENCHANT_XP;
            }
            double xp = baseXp * level;

            // The reference, player and skill lookups run inside the queued task and are checked
            // again there, since the player may be gone by the time it runs.
            world.execute(() -> {
                try {
                    Ref<EntityStore> ref = playerRef.getReference();
                    if (ref == null) {
                        return;
                    }

                    Store<EntityStore> store = ref.getStore();

                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (player == null) {
                        return;
                    }

                    // The permission check comes before the SkillComponent lookup, so players
                    // without permission get nothing.
                    if (!PermissionUtil.canGainSkillXpByName(player, "ENCHANTING")) {
                        return;
                    }

                    SkillComponent skills = store.getComponent(ref, SkillComponent.TYPE);
                    if (skills == null) {
                        return;
                    }

                    SkillService.addXpByName(store, ref, skills, "ENCHANTING", xp);

                } catch (Throwable t) {
                    // Errors in the queued task are caught here, because the outer try has already
                    // returned by the time it runs.
                    SafeLog.warn("[Integrations] " + MOD_NAME + " world.execute error: " + t.getMessage());
                }
            });

        } catch (Throwable t) {
            SafeLog.warn("[Integrations] " + MOD_NAME + " onItemEnchanted error: " + t.getMessage());
        }
    }

    private void handleEnchantmentActivated(Object event) {
        try {
            PlayerRef playerRef = activatedGetPlayerRefMethod != null
                    ? (PlayerRef) ReflectionUtil.invoke(activatedGetPlayerRefMethod, event)
                    : null;
            // This handler only logs; every accessor may be null, so each read is guarded and
            // falls back to "Unknown" or level 0.
            String playerName = playerRef != null ? playerRef.getUsername() : "Unknown";

            Object enchantment = activatedGetEnchantmentMethod != null
                    ? ReflectionUtil.invoke(activatedGetEnchantmentMethod, event)
                    : null;
            // Reuses the enchanted event's name accessor, which only works if the activated
            // event's enchantment is the same type.
            String enchantmentName = enchantment != null && getEnchantmentNameMethod != null
                    ? String.valueOf(ReflectionUtil.invoke(getEnchantmentNameMethod, enchantment))
                    : "Unknown";
            Object levelObj = activatedGetLevelMethod != null
                    ? ReflectionUtil.invoke(activatedGetLevelMethod, event)
                    : null;
            int level = levelObj instanceof Number n ? n.intValue() : 0;

            SafeLog.fine("[Integrations] " + MOD_NAME + " enchantment activated: player=" + playerName
                    + " enchantment=" + enchantmentName + " level=" + level);

        } catch (Throwable t) {
            SafeLog.warn("[Integrations] " + MOD_NAME + " onEnchantmentActivated error: " + t.getMessage());
        }
    }

    private double lookupEnchantingXp(@Nonnull String enchantmentName) {
        Map<String, Double> xpMap = XpMapsConfig.getInstance().getXpMapByName("ENCHANTING");

        String bestPattern = null;
        double bestXp = 0.0;

        // Entries with non-positive values are skipped so they never win. A key matches as a
        // substring, and the longest matching key wins; for a tie in length, the first key in the
        // map's iteration order is kept. For example, fire=5 and fire_aspect=12 give 12 for
        // fire_aspect.
        for (Map.Entry<String, Double> entry : xpMap.entrySet()) {
            if (entry.getValue() <= 0.0)
                continue;
            String key = entry.getKey();
            if (enchantmentName.contains(key)) {
                if (bestPattern == null || key.length() > bestPattern.length()) {
                    bestPattern = key;
                    bestXp = entry.getValue();
                }
            }
        }

        // Returns 0 when nothing matches, and the caller replaces that with the default.
        return bestXp;
    }
}
