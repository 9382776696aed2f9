/*
 * Awards fishing XP for Angler's Almanac catches by hooking its loot-caught event through
 * reflection. initialize checks that the plugin is installed, loads the event class through that
 * plugin's classloader, and caches the getter handles plus a UUID accessor. Only when every handle
 * resolves does it register a global handler and set the shared active flag. Each event then goes
 * through handleLootCaught, which sums rating XP, item-table XP and bonus XP and passes a positive
 * total to FishingXp.awardCatch.
 */
package com.eltavan.mmoskilltree.integration.fishing.adapters;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.semver.SemverRange;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.defaults.xp.FishMobPatterns;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationMeta;
import com.eltavan.mmoskilltree.integration.ReflectionUtil;
import com.eltavan.mmoskilltree.integration.fishing.FishingIntegration;
import com.eltavan.mmoskilltree.integration.fishing.FishingXp;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Angler's Almanac integration. Subscribes to {@code LootCaughtEvent} and
 * awards fishing XP plus per-catch bonuses:
 *
 * <ul>
 *   <li><b>Performance XP</b> - derived from {@code event.getPRating()} (perfect/great/good).</li>
 *   <li><b>New-species XP</b> - flat bonus when {@code event.isNewDiscovery()} is true.</li>
 *   <li><b>Legendary-catch XP</b> - flat bonus when {@code event.isLegendary()} is true.</li>
 *   <li><b>Item-XP table</b> - looked up by {@code event.getLootID()} via
 *       {@link FishingXp#lookupXp(String)}.</li>
 * </ul>
 *
 * Reads its plugin classes via reflection. No-op if Angler's Almanac is absent.
 */
@IntegrationMeta(domain = IntegrationDomain.FISHING, priority = 1)
public class AnglersAlmanacAdapter implements FishingIntegration {

    private static final String MOD_NAME = "AnglersAlmanac";
    private static final String GROUP_NAME = "dev.rm20";

    /**
     * Bonus keys looked up with FishingXp.bonusValue: performanceXpForRating chooses among the
     * three rating keys, and the last two are flat additions when the event flags a discovery or a
     * legendary catch.
     */
    private static final String XP_KEY_PERFECT = "_AA_Perfect";
    private static final String XP_KEY_GREAT = "_AA_Great";
    private static final String XP_KEY_GOOD = "_AA_Good";
    private static final String XP_KEY_NEW_DISCOVERY = "_AA_NewDiscovery";
    private static final String XP_KEY_LEGENDARY = "_AA_Legendary";

    // Reflection handles resolved at init.
    private Method getPlayerMethod;
    private Method getLootIDMethod;
    private Method isNewDiscoveryMethod;
    private Method isLegendaryMethod;
    private Method getPRatingMethod;
    /**
     * Found on getPlayer's declared return type and invoked on the player object to get the UUID
     * that receives the XP.
     */
    private Method getPlayerUuidMethod;

    /**
     * Static and volatile, so a write by initialize or shutdown is seen by the global handler on
     * whichever thread dispatches events; the handler checks this flag before doing any work.
     */
    private static volatile boolean active = false;
    /**
     * Lets registerGlobal run at most once for this class; a later initialize after shutdown only
     * sets active again, and events keep going to the instance that first registered.
     */
    private static boolean handlerRegistered = false;

    @Override
    @Nonnull
    public String getModName() {
        return MOD_NAME;
    }

    @Override
    public boolean initialize() {
        try {
            PluginManager pm = PluginManager.get();
            PluginIdentifier aaId = new PluginIdentifier(GROUP_NAME, MOD_NAME);
            if (!pm.hasPlugin(aaId, SemverRange.WILDCARD)) {
                SafeLog.info("[Integrations] AnglersAlmanac not installed");
                return false;
            }

            Object aaPlugin = ReflectionUtil.resolvePluginInstance(pm, aaId);
            if (aaPlugin == null) {
                SafeLog.severe("[Integrations] AnglersAlmanac present but PluginManager could not return plugin instance");
                return false;
            }

            // The event classes live in the other plugin's classloader, so they are loaded through
            // the loader of its plugin instance.
            ClassLoader aaCl = aaPlugin.getClass().getClassLoader();

            SafeLog.info("[Integrations] AnglersAlmanac plugin class: " + aaPlugin.getClass().getName());
            SafeLog.info("[Integrations] AnglersAlmanac classloader: " + aaCl);

            // Three candidate fully qualified names are passed; a null result means none loaded
            // and the adapter stays inactive.
            Class<?> lootCaughtEventClass = ReflectionUtil.tryLoadFirst(MOD_NAME, aaCl,
                "dev.rm20.anglersalmanac.IEvents.LootCaughtEvent",
                "dev.rm20.anglersalmanac.events.LootCaughtEvent",
                "dev.rm20.anglersalmanac.event.LootCaughtEvent");
            if (lootCaughtEventClass == null) {
                SafeLog.warn("[Integrations] AnglersAlmanac LootCaughtEvent class not found in AA classloader");
                return false;
            }

            // getMethod throws NoSuchMethodException when a getter is absent, and the catch below
            // turns that into a false return.
            getPlayerMethod = lootCaughtEventClass.getMethod("getPlayer");
            getLootIDMethod = lootCaughtEventClass.getMethod("getLootID");
            isNewDiscoveryMethod = lootCaughtEventClass.getMethod("isNewDiscovery");
            isLegendaryMethod = lootCaughtEventClass.getMethod("isLegendary");
            getPRatingMethod = lootCaughtEventClass.getMethod("getPRating");

            // The search uses the declared return type, not the runtime class of the player
            // object, so an accessor declared only on a subclass is not found.
            Class<?> playerType = getPlayerMethod.getReturnType();
            getPlayerUuidMethod = ReflectionUtil.findFirstMethod(playerType,
                "getUuid", "getUUID", "getId", "getPlayerUuid");
            if (getPlayerUuidMethod == null) {
                SafeLog.warn("[Integrations] AnglersAlmanac no UUID accessor on " + playerType.getName());
                return false;
            }

            // Reached only after every handle has resolved; active is set last, so events are
            // ignored until setup finishes.
            if (!handlerRegistered) {
                registerHandler(lootCaughtEventClass);
                handlerRegistered = true;
            }
            active = true;

            SafeLog.info("[Integrations] AnglersAlmanac adapter initialized - subscribed to LootCaughtEvent");
            return true;

        } catch (Throwable t) {
            SafeLog.warn("[Integrations] AnglersAlmanac adapter init failed: " + t.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        // The handler stays registered; with the flag cleared it returns at once on every later
        // event.
        active = false;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void registerHandler(Class eventClass) {
        MMOSkillTreePlugin.getInstance().getEventRegistry().registerGlobal(eventClass, event -> {
            if (!active) return;
            handleLootCaught(event);
        });
        SafeLog.info("[Integrations] AnglersAlmanac registered LootCaughtEvent handler");
    }

    private void handleLootCaught(Object event) {
        try {
            Object playerObj = invokeNoisy("getPlayer", getPlayerMethod, event);
            // invokeNoisy returns null both when getPlayer returns null and when the call fails,
            // so this log adds the class and classloader details needed to tell a loader mismatch
            // apart.
            if (playerObj == null) {
                SafeLog.warn("[Integrations] AnglersAlmanac getPlayer() returned null"
                    + " | event class=" + event.getClass().getName()
                    + " | event cl=" + event.getClass().getClassLoader()
                    + " | method declaring class=" + getPlayerMethod.getDeclaringClass().getName()
                    + " | method declaring cl=" + getPlayerMethod.getDeclaringClass().getClassLoader());
                return;
            }

            Object uuidObj = invokeNoisy("getUuid", getPlayerUuidMethod, playerObj);
            if (!(uuidObj instanceof UUID playerUuid)) {
                SafeLog.warn("[Integrations] AnglersAlmanac UUID accessor returned non-UUID: " + uuidObj
                    + " | player class=" + playerObj.getClass().getName());
                return;
            }

            // These String casts throw ClassCastException for a non-String result, and the outer
            // catch logs it and drops the event; a null result from a failed call passes the cast.
            String lootId = (String) invokeNoisy("getLootID", getLootIDMethod, event);
            String rating = (String) invokeNoisy("getPRating", getPRatingMethod, event);
            Object discoveryObj = invokeNoisy("isNewDiscovery", isNewDiscoveryMethod, event);
            Object legendaryObj = invokeNoisy("isLegendary", isLegendaryMethod, event);

            // A null or non-Boolean result counts as false, so a failed flag read only removes
            // that one bonus.
            boolean isDiscovery = (discoveryObj instanceof Boolean discoveryFlag) && discoveryFlag;
            boolean isLegendary = (legendaryObj instanceof Boolean legendaryFlag) && legendaryFlag;

            double performanceXp = performanceXpForRating(rating);
            // A missing loot id adds nothing from the item table, but the other parts are still
            // summed. For example, if bonusValue gave 5 for _AA_Great and 20 for _AA_NewDiscovery,
            // a great-rated new discovery with no loot id totals 25.
            double mapXp = lootId != null ? FishingXp.lookupXp(lootId) : 0.0;
            double discoveryBonus = isDiscovery ? FishingXp.bonusValue(XP_KEY_NEW_DISCOVERY) : 0.0;
            double legendaryBonus = isLegendary ? FishingXp.bonusValue(XP_KEY_LEGENDARY) : 0.0;
            double totalXp = performanceXp + mapXp + discoveryBonus + legendaryBonus;

            // A total of zero or less, for example when all four parts are zero, awards nothing.
            if (totalXp <= 0) return;

            FishingXp.awardCatch(playerUuid, totalXp, lootId, MOD_NAME);

        } catch (Throwable t) {
            SafeLog.warn("[Integrations] AnglersAlmanac onLootCaught error: " + t.getMessage());
        }
    }

    /** Invoke {@code method} on {@code target}, logging the underlying
     *  cause on {@link InvocationTargetException} and class/classloader
     *  details on access failures. Returns null on any failure. */
    @Nullable
    private Object invokeNoisy(@Nonnull String label, @Nullable Method method, @Nullable Object target, Object... args) {
        if (method == null) {
            SafeLog.warn("[Integrations] AnglersAlmanac " + label + ": method handle is null");
            return null;
        }
        if (target == null) {
            SafeLog.warn("[Integrations] AnglersAlmanac " + label + ": target is null");
            return null;
        }
        try {
            // The callers here pass no args, which matches the no-argument getters.
            return method.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            SafeLog.warn("[Integrations] AnglersAlmanac " + label + "() threw "
                + (cause != null ? cause.getClass().getName() + ": " + cause.getMessage() : ite.getMessage()));
            return null;
        } catch (IllegalAccessException | IllegalArgumentException e) {
            SafeLog.warn("[Integrations] AnglersAlmanac " + label + " invoke failed: " + e
                + " | target class=" + target.getClass().getName()
                + " | target cl=" + target.getClass().getClassLoader()
                + " | method declaring class=" + method.getDeclaringClass().getName()
                + " | method declaring cl=" + method.getDeclaringClass().getClassLoader());
            return null;
        } catch (Throwable t) {
            SafeLog.warn("[Integrations] AnglersAlmanac " + label + " unexpected: " + t);
            return null;
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Perfect", an unknown rating or null all yield 0.
     */
    private double performanceXpForRating(@Nullable String rating) {
        if (rating == null) return 0.0;
        return switch (rating) {
            case "perfect" -> FishingXp.bonusValue(XP_KEY_PERFECT);
            case "great"   -> FishingXp.bonusValue(XP_KEY_GREAT);
            case "good"    -> FishingXp.bonusValue(XP_KEY_GOOD);
            default        -> 0.0;
        };
    }

    @Override
    public void onFishCaught(@Nonnull String playerName, @Nullable String fishIdentifier, int rarity) {
        // AA fires via event, not direct API.
    }

    @Override
    public boolean isFishItem(@Nonnull String itemIdentifier) {
        // Angler's Almanac is not asked here; the answer comes from the shared fish-mob patterns.
        return FishMobPatterns.isFishMob(itemIdentifier);
    }

    @Override
    @Nullable
    public String getFishDisplayName(@Nonnull String fishIdentifier) {
        return null;
    }
}
