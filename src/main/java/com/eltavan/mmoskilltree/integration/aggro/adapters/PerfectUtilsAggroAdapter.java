/*
 * Connects the AggroIntegration contract to an aggro mod whose API class is reached only through
 * reflection, so this code needs no compile-time link to that mod. Initialize checks the plugin
 * manager for the mod and loads the API class through the class loader of the mod's plugin
 * instance. It then takes the object returned by the static get() and caches it with seven Method
 * handles, which the action and query methods invoke on that object. After shutdown, or if
 * initialize never succeeded, each method returns at once with its empty result. Errors inside
 * calls are logged or turned into false or zero and are not rethrown.
 */
package com.eltavan.mmoskilltree.integration.aggro.adapters;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.semver.SemverRange;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationMeta;
import com.eltavan.mmoskilltree.integration.ReflectionUtil;
import com.eltavan.mmoskilltree.integration.aggro.AggroIntegration;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;

/**
 * Adapter for the Perfect Utils aggro/threat API.
 * Uses reflection to call AggroAPI methods for manipulating mob aggro targeting.
 *
 * Calls AggroAPI.get() and then .dropAggro(), .suppress(), .taunt(),
 * .clear(), .getRemainingMs(), .isSuppressed() and .isTaunting() on the result.
 */
@IntegrationMeta(domain = IntegrationDomain.AGGRO, priority = 1)
public class PerfectUtilsAggroAdapter implements AggroIntegration {

    private static final String MOD_NAME = "Perfect Utils";
    private static final String GROUP_NAME = "narwhals";
    private static final String API_CLASS = "com.narwhals.perfectutils.api.AggroAPI";

    /**
     * Set once in initialize and null before then and after shutdown; every call method checks it
     * before invoking.
     */
    private Object apiInstance;
    /**
     * The handles are looked up after apiInstance is set, so a failed lookup can leave apiInstance
     * set while some handles stay null. This is why each method checks its own handle as well as
     * apiInstance.
     */
    private Method dropAggroMethod;
    private Method suppressMethod;
    private Method tauntMethod;
    private Method clearMethod;
    private Method isSuppressedMethod;
    private Method isTauntingMethod;
    private Method getRemainingMsMethod;

    @Override
    @Nonnull
    public String getModName() {
        return MOD_NAME;
    }

    @Override
    public boolean initialize() {
        try {
            PluginManager pm = PluginManager.get();
            PluginIdentifier id = new PluginIdentifier(GROUP_NAME, MOD_NAME);

            // SemverRange.WILDCARD accepts any installed version, so only presence is tested here;
            // signatures are tested later by getMethod.
            if (!pm.hasPlugin(id, SemverRange.WILDCARD)) {
                SafeLog.info("[Integrations] " + MOD_NAME + " not installed (aggro)");
                return false;
            }

            Object plugin = ReflectionUtil.resolvePluginInstance(pm, id);
            if (plugin == null) {
                SafeLog.severe("[Integrations] " + MOD_NAME
                        + " present but PluginManager could not return plugin instance");
                return false;
            }

            // The API class is loaded through the mod's own class loader rather than this
            // plugin's, which is why the plugin instance has to be resolved first.
            ClassLoader cl = plugin.getClass().getClassLoader();
            Class<?> apiClass = ReflectionUtil.tryLoadFirst(MOD_NAME, cl, API_CLASS);
            if (apiClass == null) {
                SafeLog.warn("[Integrations] " + MOD_NAME + " AggroAPI class not found in classloader");
                return false;
            }

            // Cache get() and method references
            Method getMethod = apiClass.getMethod("get");
            // A null target is passed because get is expected to be static. If it is not, invoke
            // throws and the catch below returns false. A null result fails initialization rather
            // than caching null.
            apiInstance = getMethod.invoke(null);
            if (apiInstance == null) {
                SafeLog.warn("[Integrations] " + MOD_NAME + " AggroAPI.get() returned null - plugin not yet initialized");
                return false;
            }

            // The parameter types must match exactly, so radius is looked up as double.class and
            // not Double.class. At call time, Method.invoke unboxes the boxed arguments back to
            // these primitives.
            dropAggroMethod = apiClass.getMethod("dropAggro", Store.class, Ref.class, double.class);
            suppressMethod = apiClass.getMethod("suppress", Store.class, Ref.class, long.class, double.class);
            tauntMethod = apiClass.getMethod("taunt", Store.class, Ref.class, long.class, double.class);
            clearMethod = apiClass.getMethod("clear", Store.class, Ref.class);
            isSuppressedMethod = apiClass.getMethod("isSuppressed", Store.class, Ref.class);
            isTauntingMethod = apiClass.getMethod("isTaunting", Store.class, Ref.class);
            getRemainingMsMethod = apiClass.getMethod("getRemainingMs", Store.class, Ref.class);

            SafeLog.info("[Integrations] " + MOD_NAME + " aggro adapter initialized");
            return true;

        } catch (Throwable t) {
            // Catching Throwable also covers linkage errors and an InvocationTargetException
            // thrown out of get(); only the message is logged.
            SafeLog.warn("[Integrations] " + MOD_NAME + " aggro adapter init failed: " + t.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        // Clearing every field makes all later calls return their empty results until initialize
        // succeeds again.
        apiInstance = null;
        dropAggroMethod = null;
        suppressMethod = null;
        tauntMethod = null;
        clearMethod = null;
        isSuppressedMethod = null;
        isTauntingMethod = null;
        getRemainingMsMethod = null;
    }

    @Override
    public void dropAggro(@Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> playerRef,
                          double radius) {
        if (apiInstance == null || dropAggroMethod == null) return;
        try {
            dropAggroMethod.invoke(apiInstance, store, playerRef, radius);
        } catch (Throwable t) {
            // Failures are logged only at fine level, and the caller never sees an exception.
            SafeLog.fine("[Integrations] " + MOD_NAME + " dropAggro failed: " + t.getMessage());
        }
    }

    @Override
    public void suppress(@Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> playerRef,
                         long durationMs,
                         double radius) {
        if (apiInstance == null || suppressMethod == null) return;
        try {
            // durationMs and radius are boxed to Long and Double, which match the long and double
            // parameters resolved in initialize.
            suppressMethod.invoke(apiInstance, store, playerRef, durationMs, radius);
        } catch (Throwable t) {
            SafeLog.fine("[Integrations] " + MOD_NAME + " suppress failed: " + t.getMessage());
        }
    }

    @Override
    public void taunt(@Nonnull Store<EntityStore> store,
                      @Nonnull Ref<EntityStore> tauntRef,
                      long durationMs,
                      double radius) {
        if (apiInstance == null || tauntMethod == null) return;
        try {
            tauntMethod.invoke(apiInstance, store, tauntRef, durationMs, radius);
        } catch (Throwable t) {
            SafeLog.fine("[Integrations] " + MOD_NAME + " taunt failed: " + t.getMessage());
        }
    }

    @Override
    public void clear(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef) {
        if (apiInstance == null || clearMethod == null) return;
        try {
            clearMethod.invoke(apiInstance, store, playerRef);
        } catch (Throwable t) {
            SafeLog.fine("[Integrations] " + MOD_NAME + " clear failed: " + t.getMessage());
        }
    }

    @Override
    public boolean isSuppressed(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef) {
        if (apiInstance == null || isSuppressedMethod == null) return false;
        try {
            Object result = isSuppressedMethod.invoke(apiInstance, store, playerRef);
            // Only a Boolean TRUE gives true; null, FALSE or any other type gives false.
            return result instanceof Boolean b && b;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean isTaunting(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef) {
        if (apiInstance == null || isTauntingMethod == null) return false;
        try {
            Object result = isTauntingMethod.invoke(apiInstance, store, playerRef);
            return result instanceof Boolean b && b;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public long getRemainingMs(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef) {
        if (apiInstance == null || getRemainingMsMethod == null) return 0L;
        try {
            Object result = getRemainingMsMethod.invoke(apiInstance, store, playerRef);
            // Only a boxed Long is accepted, so an Integer or any other Number result falls
            // through to 0.
            return result instanceof Long l ? l : 0L;
        } catch (Throwable t) {
            return 0L;
        }
    }
}
