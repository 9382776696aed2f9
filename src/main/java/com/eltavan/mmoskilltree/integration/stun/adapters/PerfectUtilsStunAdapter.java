/*
 * Bridges the stun interface to an optional provider plugin found at run time, with no
 * compile-time link to it. initialize checks that the plugin is installed, loads its stun API
 * class from the plugin's own classloader, fetches the singleton through the static get() and
 * caches four Method handles. The four interface methods then invoke those handles on that
 * instance. Until initialize succeeds, or after shutdown clears the fields, every call returns at
 * once and isStunned reports false. Reflection failures during a call are caught and logged at
 * fine level, so the caller never sees an exception from the provider.
 */
package com.eltavan.mmoskilltree.integration.stun.adapters;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.semver.SemverRange;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationMeta;
import com.eltavan.mmoskilltree.integration.ReflectionUtil;
import com.eltavan.mmoskilltree.integration.stun.StunIntegration;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Soft-dep adapter for Perfect Utils.
 *
 * <p>Resolved reflectively from the plugin's classloader:
 * <pre>{@code
 *   StunMobAPI.get()
 *   applyStun(Store, Ref, long durationMs, Ref source)
 *   applyStagger(Store, Ref, long durationMs, Ref source)
 *   isStunned(Store, Ref)
 *   wakeUp(Store, Ref)
 * }</pre>
 * Any failure to resolve or invoke degrades to a no-op / {@code false}.
 */
@IntegrationMeta(domain = IntegrationDomain.STUN, priority = 1)
public class PerfectUtilsStunAdapter implements StunIntegration {

    /**
     * Group and name build the PluginIdentifier looked up in the PluginManager; API_CLASS is the
     * fully qualified class name loaded from the plugin's classloader.
     */
    private static final String MOD_NAME = "Perfect Utils";
    private static final String GROUP_NAME = "narwhals";
    private static final String API_CLASS = "com.narwhals.perfectutils.api.StunMobAPI";

    /**
     * Singleton returned by the API's static get(). Together with the Method fields below it is
     * the state every call depends on, and a null value marks the adapter as inactive.
     */
    private Object apiInstance;
    private Method applyStunMethod;
    private Method applyStaggerMethod;
    private Method wakeUpMethod;
    private Method isStunnedMethod;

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

            // The wildcard range accepts any installed version, so only presence is checked here.
            if (!pm.hasPlugin(id, SemverRange.WILDCARD)) {
                SafeLog.info("[Integrations] Perfect Utils not installed");
                return false;
            }

            Object plugin = ReflectionUtil.resolvePluginInstance(pm, id);
            if (plugin == null) {
                SafeLog.severe("[Integrations] Perfect Utils present but PluginManager could not return plugin instance");
                return false;
            }
            // Loading through the plugin instance's own classloader gives the API class as that
            // plugin defines it, which the getMethod and invoke calls below then work against.
            ClassLoader cl = plugin.getClass().getClassLoader();
            Class<?> apiClass = ReflectionUtil.tryLoadFirst(MOD_NAME, cl, API_CLASS);
            if (apiClass == null) {
                SafeLog.warn("[Integrations] Perfect Utils StunMobAPI class not found in classloader");
                return false;
            }

            Method getMethod = apiClass.getMethod("get");
            // get() is static, so invoke takes a null receiver; a null result means the API object
            // does not exist yet, and initialization stops.
            apiInstance = getMethod.invoke(null);
            if (apiInstance == null) {
                SafeLog.warn("[Integrations] Perfect Utils StunMobAPI.get() returned null - plugin not yet initialized");
                return false;
            }

            // The lookups need the exact parameter types, including primitive long for the
            // duration. A missing or differently typed method throws NoSuchMethodException, which
            // the catch below turns into a false return.
            applyStunMethod = apiClass.getMethod("applyStun",
                    Store.class, Ref.class, long.class, Ref.class);
            applyStaggerMethod = apiClass.getMethod("applyStagger",
                    Store.class, Ref.class, long.class, Ref.class);
            wakeUpMethod = apiClass.getMethod("wakeUp", Store.class, Ref.class);
            isStunnedMethod = apiClass.getMethod("isStunned", Store.class, Ref.class);

            SafeLog.info("[Integrations] Perfect Utils stun adapter initialized");
            return true;
        } catch (Throwable t) {
            SafeLog.warn("[Integrations] Perfect Utils stun adapter init failed: " + t.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        apiInstance = null;
        applyStunMethod = null;
        applyStaggerMethod = null;
        wakeUpMethod = null;
        isStunnedMethod = null;
    }

    @Override
    public void applyStun(@Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> targetRef,
                          long durationMs,
                          @Nullable Ref<EntityStore> sourceRef) {
        // Each call checks both the instance and its own handle, because initialize can leave the
        // instance set when a later method lookup threw.
        if (apiInstance == null || applyStunMethod == null) return;
        try {
            // The long duration is boxed for invoke and unboxed again to match the primitive
            // parameter.
            applyStunMethod.invoke(apiInstance, store, targetRef, durationMs, sourceRef);
        } catch (Throwable t) {
            SafeLog.fine("[Integrations] Perfect Utils applyStun failed: " + t.getMessage());
        }
    }

    @Override
    public void applyStagger(@Nonnull Store<EntityStore> store,
                             @Nonnull Ref<EntityStore> targetRef,
                             long durationMs,
                             @Nullable Ref<EntityStore> sourceRef) {
        if (apiInstance == null || applyStaggerMethod == null) return;
        try {
            applyStaggerMethod.invoke(apiInstance, store, targetRef, durationMs, sourceRef);
        } catch (Throwable t) {
            SafeLog.fine("[Integrations] Perfect Utils applyStagger failed: " + t.getMessage());
        }
    }

    @Override
    public void wakeUp(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> targetRef) {
        if (apiInstance == null || wakeUpMethod == null) return;
        try {
            wakeUpMethod.invoke(apiInstance, store, targetRef);
        } catch (Throwable t) {
            SafeLog.fine("[Integrations] Perfect Utils wakeUp failed: " + t.getMessage());
        }
    }

    @Override
    public boolean isStunned(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> targetRef) {
        if (apiInstance == null || isStunnedMethod == null) return false;
        try {
            Object result = isStunnedMethod.invoke(apiInstance, store, targetRef);
            // Only a Boolean true counts; null or any other type yields false, as does any
            // exception from the call.
            return result instanceof Boolean b && b;
        } catch (Throwable t) {
            return false;
        }
    }
}
