package com.eltavan.mmoskilltree.integration.fishing.adapters;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.semver.SemverRange;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.eltavan.mmoskilltree.config.defaults.xp.FishMobPatterns;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationMeta;
import com.eltavan.mmoskilltree.integration.ReflectionUtil;
import com.eltavan.mmoskilltree.integration.fishing.FishingIntegration;
import com.eltavan.mmoskilltree.integration.fishing.FishingXp;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * HyFishing adapter. Binds to HyFishing entirely through reflection against its
 * Events API ({@code HyFishingEvents.onFishCaught}/{@code onFishRecord}), with every
 * class loaded from the HyFishing plugin's own classloader. Init degrades gracefully
 * (log + return false) if any piece of the API is missing.
 * <p>
 * Each caught fish awards fishing XP: the grid value when present, otherwise
 * {@link #DEFAULT_CATCH_XP}. Repeated events for the same fish instance id are
 * ignored when the API publishes one. Record events are only logged.
 * <p>
 * The subscription handles returned on subscribe are released in {@link #shutdown()}
 * via their {@code unsubscribe()} method.
 */
@IntegrationMeta(domain = IntegrationDomain.FISHING, priority = 1)
public class HyFishingAdapter implements FishingIntegration {

    /**
     * Also the plugin name in the PluginIdentifier and the tag passed to every ReflectionUtil call
     * and XP award, so changing it changes detection as well as logging.
     */
    private static final String MOD_NAME = "HyFishing";
    /**
     * Group half of the HyFishing PluginIdentifier; both parts must match for hasPlugin to find
     * the mod.
     */
    private static final String GROUP_NAME = "FishingModGroup";

    /** Flat XP per catch when the fishing grid has no entry for the fish. */
    private static final long DEFAULT_CATCH_XP = 10L;
    /** Size at which the duplicate-instance guard is reset. */
    private static final int MAX_SEEN_INSTANCE_IDS = 10_000;

    // Resolved reflective handles (see initialize()).
    private Method getPlayerUuidMethod;     // FishCaughtEvent.getPlayerUuid()
    private Method getFishItemIdMethod;      // FishCaughtEvent.getFishItemId()
    /**
     * Stays null when the caught event has no getFishInstanceId method, which turns off the
     * duplicate guard in handleFishCaught.
     */
    @Nullable
    private Method getFishInstanceIdMethod;  // FishCaughtEvent.getFishInstanceId()
    /**
     * Concurrent set because catch events may arrive on more than one thread; it only grows until
     * MAX_SEEN_INSTANCE_IDS is passed.
     */
    private final Set<String> seenInstanceIds = ConcurrentHashMap.newKeySet();
    private Method getScopeMethod;           // FishRecordEvent.getScope()
    private Method getMetricMethod;          // FishRecordEvent.getMetric()
    private Method getImprovementMethod;     // FishRecordEvent.getImprovement()
    private Method unsubscribeMethod;        // HyFishingEventSubscription.unsubscribe()

    // Subscription handles for shutdown cleanup (HyFishingEventSubscription objects).
    private Object caughtSub;
    private Object recordSub;

    @Override
    @Nonnull
    public String getModName() {
        return MOD_NAME;
    }

    @Override
    public boolean initialize() {
        try {
            PluginManager pm = PluginManager.get();

            // 1. Is HyFishing installed at all?
            PluginIdentifier hyId = new PluginIdentifier(GROUP_NAME, MOD_NAME);
            // WILDCARD accepts any installed version, so the reflective lookups below are what
            // actually confirm API compatibility.
            if (!pm.hasPlugin(hyId, SemverRange.WILDCARD)) {
                SafeLog.info("[Integrations] HyFishing not installed");
                return false;
            }

            // 2. Resolve the plugin instance; every reflected class is loaded from its
            //    classloader. The Events class is tried across candidate packages, and
            //    the related classes are looked up next to it first.
            Object hyPlugin = ReflectionUtil.resolvePluginInstance(pm, hyId);
            if (hyPlugin == null) {
                SafeLog.severe("[Integrations] HyFishing present but PluginManager could not return plugin instance");
                return false;
            }
            // Classes must come from the plugin's own loader; loading these names through this
            // plugin's loader would not find them.
            ClassLoader hyCl = hyPlugin.getClass().getClassLoader();
            SafeLog.info("[Integrations] HyFishing plugin class: " + hyPlugin.getClass().getName());
            SafeLog.info("[Integrations] HyFishing classloader: " + hyCl);
            Class<?> eventsClass = ReflectionUtil.tryLoadFirst(MOD_NAME, hyCl,
                    "com.hyfishing.api.HyFishingEvents",
                    "dev.hyfishing.api.HyFishingEvents",
                    "net.hyfishing.api.HyFishingEvents",
                    "hyfishing.api.HyFishingEvents");
            if (eventsClass == null) {
                SafeLog.info("[Integrations] HyFishing Events API class not found in HyFishing classloader");
                return false;
            }
            // Package of the Events class, e.g. "com.hyfishing.api" from
            // "com.hyfishing.api.HyFishingEvents", so related classes are tried next to it before
            // the fixed fallbacks.
            String eventsPkg = eventsClass.getName().substring(0, eventsClass.getName().lastIndexOf('.'));
            Class<?> caughtEventClass = ReflectionUtil.tryLoadFirst(MOD_NAME, hyCl,
                    eventsPkg + ".event.FishCaughtEvent",
                    eventsPkg + ".events.FishCaughtEvent",
                    "com.hyfishing.api.event.FishCaughtEvent",
                    "dev.hyfishing.api.event.FishCaughtEvent",
                    "net.hyfishing.api.event.FishCaughtEvent");
            Class<?> recordEventClass = ReflectionUtil.tryLoadFirst(MOD_NAME, hyCl,
                    eventsPkg + ".event.FishRecordEvent",
                    eventsPkg + ".events.FishRecordEvent",
                    "com.hyfishing.api.event.FishRecordEvent",
                    "dev.hyfishing.api.event.FishRecordEvent",
                    "net.hyfishing.api.event.FishRecordEvent");
            Class<?> subscriptionClass = ReflectionUtil.tryLoadFirst(MOD_NAME, hyCl,
                    eventsPkg + ".HyFishingEventSubscription",
                    "com.hyfishing.api.HyFishingEventSubscription",
                    "dev.hyfishing.api.HyFishingEventSubscription",
                    "net.hyfishing.api.HyFishingEventSubscription");
            // All three classes are required. Subscribing with only some of them would leave
            // handlers or shutdown without their reflective methods.
            if (caughtEventClass == null || recordEventClass == null || subscriptionClass == null) {
                SafeLog.warn("[Integrations] HyFishing found events=" + eventsClass.getName()
                        + " but missing related classes (caught=" + (caughtEventClass != null)
                        + ", record=" + (recordEventClass != null)
                        + ", sub=" + (subscriptionClass != null) + ")");
                return false;
            }

            // getMethod throws NoSuchMethodException when a required accessor is absent; the outer
            // catch turns that into a false return.
            getPlayerUuidMethod = caughtEventClass.getMethod("getPlayerUuid");
            getFishItemIdMethod = caughtEventClass.getMethod("getFishItemId");
            try {
                // Only this lookup may fail without aborting init.
                getFishInstanceIdMethod = caughtEventClass.getMethod("getFishInstanceId");
            } catch (NoSuchMethodException ignored) {
                // Optional: without an instance id, catches are not deduplicated.
            }
            getScopeMethod = recordEventClass.getMethod("getScope");
            getMetricMethod = recordEventClass.getMethod("getMetric");
            getImprovementMethod = recordEventClass.getMethod("getImprovement");
            unsubscribeMethod = subscriptionClass.getMethod("unsubscribe");

            // 3. Subscribe via the static onFishCaught/onFishRecord methods. Their single
            //    listener parameter is satisfied by a proxy; the returned subscription
            //    handle is kept so shutdown() can unsubscribe.
            Method onFishCaughtMethod = ReflectionUtil.findSingleParamMethod(eventsClass, "onFishCaught");
            Method onFishRecordMethod = ReflectionUtil.findSingleParamMethod(eventsClass, "onFishRecord");
            if (onFishCaughtMethod == null || onFishRecordMethod == null) {
                SafeLog.warn("[Integrations] HyFishing API missing onFishCaught/onFishRecord on "
                        + eventsClass.getName());
                return false;
            }
            // Listener type comes from the method's own parameter, so no listener interface name
            // has to be guessed.
            Class<?> caughtListenerType = onFishCaughtMethod.getParameterTypes()[0];
            Object caughtProxy = ReflectionUtil.createEventProxy(MOD_NAME, caughtListenerType, this::handleFishCaught);
            // Static method, hence the null receiver. The returned handle is kept for unsubscribe
            // in shutdown().
            caughtSub = onFishCaughtMethod.invoke(null, caughtProxy);

            Class<?> recordListenerType = onFishRecordMethod.getParameterTypes()[0];
            Object recordProxy = ReflectionUtil.createEventProxy(MOD_NAME, recordListenerType, this::handleFishRecord);
            // If this call throws after the caught subscription succeeded, init reports false
            // while caughtSub is already registered; shutdown() still releases it because
            // caughtSub is set.
            recordSub = onFishRecordMethod.invoke(null, recordProxy);

            SafeLog.info("[Integrations] HyFishing adapter initialized - subscribed to fish events");
            return true;
        } catch (Throwable t) {
            SafeLog.warn("[Integrations] HyFishing adapter init failed: " + t.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        // Release the HyFishing listeners so they don't outlive this plugin.
        invokeUnsubscribe(caughtSub);
        // Must run before unsubscribeMethod is nulled below, since invokeUnsubscribe returns early
        // without it.
        invokeUnsubscribe(recordSub);
        caughtSub = null;
        recordSub = null;

        getPlayerUuidMethod = null;
        getFishItemIdMethod = null;
        getFishInstanceIdMethod = null;
        // Clearing here means a restarted adapter starts with an empty duplicate guard.
        seenInstanceIds.clear();
        getScopeMethod = null;
        getMetricMethod = null;
        getImprovementMethod = null;
        unsubscribeMethod = null;
    }

    /** Reflectively invoke {@code unsubscribe()} on a HyFishing subscription handle. Null-safe. */
    private void invokeUnsubscribe(@Nullable Object subscription) {
        // Either null means init never got far enough to subscribe, so there is nothing to
        // release.
        if (subscription == null || unsubscribeMethod == null) {
            return;
        }
        try {
            unsubscribeMethod.invoke(subscription);
        } catch (Exception e) {
            SafeLog.warn("[Integrations] HyFishing unsubscribe failed: " + e.getMessage());
        }
    }

    /** FishCaughtEvent handler — award fishing XP for the catch. */
    private void handleFishCaught(Object event) {
        try {
            UUID playerUuid = (UUID) ReflectionUtil.invoke(getPlayerUuidMethod, event);
            String fishItemId = (String) ReflectionUtil.invoke(getFishItemIdMethod, event);
            // Both values are needed to award XP; an event missing either is dropped silently.
            if (playerUuid == null || fishItemId == null) return;

            if (getFishInstanceIdMethod != null) {
                String instanceId = (String) ReflectionUtil.invoke(getFishInstanceIdMethod, event);
                // Null or empty ids skip the guard, so such catches are always awarded.
                if (instanceId != null && !instanceId.isEmpty()) {
                    // add returns false when the id was already seen, which marks a repeated event
                    // for the same fish.
                    if (!seenInstanceIds.add(instanceId)) {
                        return;
                    }
                    // Bounds memory: after more than 10,000 ids the set is emptied and keeps only
                    // the current id, so a repeat of an older id after a reset is awarded again.
                    if (seenInstanceIds.size() > MAX_SEEN_INSTANCE_IDS) {
                        seenInstanceIds.clear();
                        seenInstanceIds.add(instanceId);
                    }
                }
            }

            // Use the grid entry when present, else a flat default.
            double fishXp = FishingXp.lookupXp(fishItemId);
            // Zero or negative grid values fall back to the flat 10 XP, so every accepted catch
            // awards something.
            if (fishXp <= 0.0) fishXp = DEFAULT_CATCH_XP;

            FishingXp.awardCatch(playerUuid, fishXp, fishItemId, MOD_NAME);
        } catch (Throwable t) {
            SafeLog.warn("[Integrations] HyFishing onFishCaught error: " + t.getMessage());
        }
    }

    /** FishRecordEvent handler — log the new record. No XP. */
    private void handleFishRecord(Object event) {
        try {
            // Values are logged through string concatenation only, so any return type and null
            // both work.
            Object scope = ReflectionUtil.invoke(getScopeMethod, event);
            Object metric = ReflectionUtil.invoke(getMetricMethod, event);
            Object improvement = ReflectionUtil.invoke(getImprovementMethod, event);
            SafeLog.info("[Integrations] HyFishing new " + scope + " record: "
                    + metric + " (+" + improvement + ")");
        } catch (Throwable t) {
            SafeLog.warn("[Integrations] HyFishing onFishCaught error: ".replace("onFishCaught", "onFishRecord") + t.getMessage());
        }
    }

    // ====================================================================
    // FishingIntegration interface passthroughs
    // ====================================================================

    @Override
    public void onFishCaught(@Nonnull String playerName, @Nullable String fishIdentifier, int rarity) {
        // No-op: catches arrive through the FishCaughtEvent listener registered in initialize().
    }

    @Override
    public boolean isFishItem(@Nonnull String itemIdentifier) {
        // Decided by this plugin's own fish patterns, independent of HyFishing.
        return FishMobPatterns.isFishMob(itemIdentifier);
    }

    @Override
    @Nullable
    public String getFishDisplayName(@Nonnull String fishIdentifier) {
        // HyFishing exposes no name lookup.
        return null;
    }
}
