/*
 * Awards fishing XP for CozyTalesFishing catches by registering a listener on the mod's static
 * fish-caught dispatcher, which is reached through the mod's own classloader. initialize requires
 * addFishCaughtListener but treats the remove, isFishItem and display-name methods as optional,
 * storing null for any that are absent. Each payload goes to handleFishCaught, which reads fields
 * from a record or from getters, sums table, rarity and new-species XP, and passes a positive
 * total to FishingXp.awardCatch. The instance-level active flag gates the listener and both query
 * methods; shutdown clears it and unsubscribes using the stored listener object.
 */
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
import java.lang.reflect.RecordComponent;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * CozyTalesFishing integration.
 * Subscribes to the static fish-caught dispatcher on {@code CozyTalesFishingIntegration},
 * loaded reflectively from the mod's plugin classloader.
 *
 * Payload fields handled reflectively: {@code playerUuid}, {@code fishItemId},
 * {@code rarityOrdinal} (clamped to 0-4), {@code newSpecies}.
 */
@IntegrationMeta(domain = IntegrationDomain.FISHING, priority = 5)
public class CozyTalesFishingAdapter implements FishingIntegration {

    private static final String MOD_NAME = "CozyTalesFishing";
    private static final String GROUP_NAME = "Hexvane";

    /**
     * rarityKey appends a clamped rarity ordinal to this prefix, giving keys _Cozy_Rarity0 through
     * _Cozy_Rarity4.
     */
    private static final String XP_KEY_RARITY_PREFIX = "_Cozy_Rarity";
    private static final String XP_KEY_NEW_SPECIES = "_Cozy_NewSpecies";

    @Nullable private Method removeListenerMethod;
    @Nullable private Method isFishItemMethod;
    @Nullable private Method getFishDisplayNameMethod;
    /**
     * Holds the exact object passed to addFishCaughtListener so shutdown can hand the same
     * instance to removeFishCaughtListener; evaluating this::handleFishCaught again need not give
     * the same object.
     */
    @Nullable private Consumer<Object> fishCaughtListener;
    private volatile boolean active = false;

    @Override
    @Nonnull
    public String getModName() {
        // Returns a display string with a space; the unspaced MOD_NAME identifies the plugin and
        // is what gets passed to awardCatch.
        return "CozyTales Fishing";
    }

    @Override
    public boolean initialize() {
        try {
            PluginManager pm = PluginManager.get();
            PluginIdentifier cozyId = new PluginIdentifier(GROUP_NAME, MOD_NAME);

            if (!pm.hasPlugin(cozyId, SemverRange.WILDCARD)) {
                SafeLog.info("[Integrations] CozyTalesFishing not installed");
                return false;
            }

            Object cozyPlugin = ReflectionUtil.resolvePluginInstance(pm, cozyId);
            if (cozyPlugin == null) {
                SafeLog.severe("[Integrations] CozyTalesFishing present but PluginManager could not return plugin instance");
                return false;
            }

            ClassLoader cozyCl = cozyPlugin.getClass().getClassLoader();
            SafeLog.info("[Integrations] CozyTalesFishing plugin class: " + cozyPlugin.getClass().getName());

            Class<?> integrationClass = ReflectionUtil.tryLoadFirst(MOD_NAME, cozyCl,
                "com.hexvane.cozytalefishing.integration.CozyTalesFishingIntegration",
                "com.hexvane.cozytalesfishing.integration.CozyTalesFishingIntegration",
                "com.hexvane.cozytalefishing.api.CozyTalesFishingIntegration");
            if (integrationClass == null) {
                SafeLog.warn("[Integrations] CozyTalesFishing integration class not found in CozyTales classloader");
                return false;
            }

            // findStatic returns null instead of throwing, so none of these three lookups can
            // abort initialization.
            removeListenerMethod = findStatic(integrationClass, "removeFishCaughtListener", Consumer.class);
            isFishItemMethod = findStatic(integrationClass, "isFishItem", String.class);
            getFishDisplayNameMethod = findStatic(integrationClass, "getFishDisplayName", String.class);

            // Unlike the optional lookups, getMethod here throws when the add method is missing,
            // and initialization then ends with false.
            Method addListener = integrationClass.getMethod("addFishCaughtListener", Consumer.class);
            Consumer<Object> listener = this::handleFishCaught;
            addListener.invoke(null, listener);
            // The listener is stored and the adapter activated only after invoke returns; if
            // registration throws, nothing is kept and the adapter stays inactive.
            fishCaughtListener = listener;
            active = true;

            SafeLog.info("[Integrations] CozyTalesFishing adapter initialized - subscribed to fish-caught events");
            return true;

        } catch (Throwable t) {
            SafeLog.warn("[Integrations] CozyTalesFishing adapter init failed: " + t.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        active = false;
        // Unsubscribing is skipped when the remove method was not found; events can still arrive
        // then, but the cleared active flag makes the listener ignore them.
        if (fishCaughtListener != null && removeListenerMethod != null) {
            try {
                removeListenerMethod.invoke(null, fishCaughtListener);
            } catch (Throwable t) {
                SafeLog.warn("[Integrations] CozyTalesFishing unsubscribe failed: " + t.getMessage());
            }
        }
        fishCaughtListener = null;
    }

    private void handleFishCaught(@Nonnull Object event) {
        // This check comes before any reflection, so a listener left subscribed after shutdown
        // does no work.
        if (!active) return;
        try {
            UUID playerUuid = readEventField(event, "playerUuid", UUID.class);
            String fishItemId = readEventField(event, "fishItemId", String.class);
            // Method.invoke boxes primitive results, so an int or boolean component still matches
            // Integer.class or Boolean.class; a value of any other type reads as null.
            Integer rarityOrdinal = readEventField(event, "rarityOrdinal", Integer.class);
            Boolean newSpecies = readEventField(event, "newSpecies", Boolean.class);

            // A catch with no player or with a blank item id awards nothing; a missing rarity or
            // species flag only drops that one part.
            if (playerUuid == null || fishItemId == null || fishItemId.isBlank()) return;

            double mapXp = FishingXp.lookupXp(fishItemId);
            // Example: rarityOrdinal 2 with newSpecies true sums lookupXp(fishItemId),
            // bonusValue("_Cozy_Rarity2") and bonusValue("_Cozy_NewSpecies"); a null ordinal falls
            // back to _Cozy_Rarity0.
            double rarityXp = FishingXp.bonusValue(rarityKey(rarityOrdinal != null ? rarityOrdinal : 0));
            double speciesBonus = Boolean.TRUE.equals(newSpecies)
                ? FishingXp.bonusValue(XP_KEY_NEW_SPECIES) : 0.0;

            double totalXp = mapXp + rarityXp + speciesBonus;
            if (totalXp <= 0) return;

            FishingXp.awardCatch(playerUuid, totalXp, fishItemId, MOD_NAME);

        } catch (Throwable t) {
            SafeLog.warn("[Integrations] CozyTalesFishing fish-caught handler error: " + t.getMessage());
        }
    }

    @Nonnull
    private static String rarityKey(int rarityOrdinal) {
        // Clamps the ordinal into 0-4 so out-of-range values reuse the nearest key: 7 gives
        // _Cozy_Rarity4 and -1 gives _Cozy_Rarity0.
        return XP_KEY_RARITY_PREFIX + Math.max(0, Math.min(4, rarityOrdinal));
    }

    @Nullable
    private static <T> T readEventField(@Nonnull Object event, @Nonnull String name, @Nonnull Class<T> type) {
        try {
            // Record components are matched by exact name first. For other classes, or for a
            // record without that component, ReflectionUtil.findFirstMethod is asked for the field
            // name or its get-prefixed form, for example fishItemId, then getFishItemId.
            if (event instanceof Record) {
                for (RecordComponent component : event.getClass().getRecordComponents()) {
                    if (component.getName().equals(name)) {
                        return castOrNull(component.getAccessor().invoke(event), type);
                    }
                }
            }
            Method accessor = ReflectionUtil.findFirstMethod(event.getClass(),
                name, "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
            if (accessor == null) return null;
            return castOrNull(accessor.invoke(event), type);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Nullable
    private static <T> T castOrNull(@Nullable Object value, @Nonnull Class<T> type) {
        return type.isInstance(value) ? type.cast(value) : null;
    }

    @Nullable
    private static Method findStatic(@Nonnull Class<?> cls, @Nonnull String name, @Nonnull Class<?>... params) {
        try {
            return cls.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public void onFishCaught(@Nonnull String playerName, @Nullable String fishIdentifier, int rarity) {
        // CozyTalesFishing fires via the fish-caught listener.
    }

    @Override
    public boolean isFishItem(@Nonnull String itemIdentifier) {
        // The mod's answer is used only when it is a Boolean. An inactive adapter, a missing
        // method, a failed call or any other result falls back to the shared fish-mob patterns.
        if (active && isFishItemMethod != null) {
            try {
                Object result = isFishItemMethod.invoke(null, itemIdentifier);
                if (result instanceof Boolean b) return b;
            } catch (Throwable t) {
                SafeLog.warn("[Integrations] CozyTalesFishing isFishItem error: " + t.getMessage());
            }
        }
        return FishMobPatterns.isFishMob(itemIdentifier);
    }

    @Override
    @Nullable
    public String getFishDisplayName(@Nonnull String fishIdentifier) {
        // There is no fallback: an inactive adapter, a missing method, a failed call or a
        // non-String result all give null.
        if (active && getFishDisplayNameMethod != null) {
            try {
                Object result = getFishDisplayNameMethod.invoke(null, fishIdentifier);
                return result instanceof String s ? s : null;
            } catch (Throwable t) {
                SafeLog.warn("[Integrations] CozyTalesFishing getFishDisplayName error: " + t.getMessage());
                return null;
            }
        }
        return null;
    }
}
