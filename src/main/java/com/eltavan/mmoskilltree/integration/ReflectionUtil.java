package com.eltavan.mmoskilltree.integration;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Shared reflection helpers for integration adapters. Bridges into other mods' code are
 * resolved at runtime via reflection.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {}

    /**
     * Resolve a loaded plugin's instance via the PluginManager, trying {@code getPlugin},
     * {@code getJavaPlugin} and then a scan of {@code getPlugins} in order.
     *
     * @return the resolved plugin instance, or null if none could be found
     */
    @Nullable
    public static Object resolvePluginInstance(PluginManager pm, PluginIdentifier id) {
        Object plugin = tryInvoke(pm, "getPlugin", new Class<?>[]{PluginIdentifier.class}, new Object[]{id});
        if (plugin != null) return plugin;
        plugin = tryInvoke(pm, "getJavaPlugin", new Class<?>[]{PluginIdentifier.class}, new Object[]{id});
        if (plugin != null) return plugin;
        Object plugins = tryInvoke(pm, "getPlugins", new Class<?>[]{}, new Object[]{});
        // Plugin identifiers are compared by their string form, ignoring case, as a last resort
        // when neither direct lookup method exists or both return null.
        if (plugins instanceof Iterable<?> it) {
            for (Object p : it) {
                Object pid = tryInvoke(p, "getIdentifier", new Class<?>[]{}, new Object[]{});
                if (pid != null && id.toString().equalsIgnoreCase(pid.toString())) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Reflectively invoke a method by name on an object, trying public then declared access.
     * Returns the result, or null on any failure (missing method, reflection error, etc.).
     */
    @Nullable
    public static Object tryInvoke(Object target, String name, Class<?>[] sig, Object[] args) {
        // getMethod only finds public methods, including inherited ones. The declared-method
        // fallback reaches non-public methods on the exact runtime class only, not its
        // superclasses.
        try {
            Method m = target.getClass().getMethod(name, sig);
            // A method that exists but returns null is indistinguishable from a failed call; both
            // yield null, and the declared-method lookup is still attempted.
            return m.invoke(target, args);
        } catch (Throwable ignored) {
        }
        try {
            Method m = target.getClass().getDeclaredMethod(name, sig);
            try {
                m.setAccessible(true);
            } catch (Throwable ignored) { /* no-op */ }
            return m.invoke(target, args);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Try loading the first of candidate class names. Logs each resolved class for diagnostics.
     *
     * @return the first resolved class, or null if none could be loaded
     */
    @Nullable
    public static Class<?> tryLoadFirst(String modName, ClassLoader cl, String... candidates) {
        for (String cn : candidates) {
            try {
                // The class is loaded with initialize=false, so static initializers of the other
                // mod do not run just from probing for it.
                Class<?> c = Class.forName(cn, false, cl);
                SafeLog.info("[Integrations] " + modName + " resolved class: " + cn);
                return c;
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable t) {
                SafeLog.warn("[Integrations] " + modName + " error loading " + cn + ": " + t.getMessage());
            }
        }
        return null;
    }

    /**
     * Find a single-parameter method by name on a class (any overload). Scans public then
     * declared methods; for declared ones it sets accessible. Returns null if not found.
     */
    @Nullable
    public static Method findSingleParamMethod(Class<?> cls, String name) {
        // The first single-parameter overload matching the name wins, regardless of parameter
        // type, so overloaded names can bind to an arbitrary match.
        for (Method m : cls.getMethods()) {
            if (name.equals(m.getName()) && m.getParameterCount() == 1) {
                return m;
            }
        }
        for (Method m : cls.getDeclaredMethods()) {
            if (name.equals(m.getName()) && m.getParameterCount() == 1) {
                try {
                    m.setAccessible(true);
                } catch (Throwable ignored) { /* no-op */ }
                return m;
            }
        }
        return null;
    }

    /**
     * Resolve the first available no-arg method from a list of candidate names, returning the
     * first {@link Method} found via {@link Class#getMethod}. Returns null if none match.
     */
    @Nullable
    public static Method findFirstMethod(Class<?> cls, String... names) {
        for (String n : names) {
            try {
                // Only public no-arg methods are found; candidates that take arguments or are
                // non-public are skipped.
                return cls.getMethod(n);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * Invoke a previously-resolved method reflectively, swallowing any failure. Returns the
     * result, or null if the method is null, doesn't match the call, or throws.
     */
    @Nullable
    public static Object invoke(@Nullable Method m, Object target, Object... args) {
        if (m == null) {
            return null;
        }
        try {
            // Wrong argument counts or types, access errors, and exceptions thrown by the target
            // all collapse to null.
            return m.invoke(target, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Create a JVM {@link Proxy} implementing {@code listenerInterface} that forwards each
     * invocation to {@code handler} with the first argument, returning null. Object methods
     * (equals/hashCode/toString) are handled by identity so the proxy registers/unregisters and
     * logs cleanly.
     *
     * <p>{@code proxyLabel} prefixes the proxy's toString for log disambiguation.
     */
    public static Object createEventProxy(String proxyLabel,
                                          Class<?> listenerInterface,
                                          Consumer<Object> handler) {
        return Proxy.newProxyInstance(
            listenerInterface.getClassLoader(),
            new Class<?>[]{listenerInterface},
            (proxy, method, args) -> {
                // Object methods are answered locally so that listener collections relying on
                // equals and hashCode can find and remove this exact proxy.
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> args != null && args.length > 0 && proxy == args[0];
                        case "toString" -> proxyLabel + "EventProxy(" + listenerInterface.getSimpleName() + ")";
                        default -> null;
                    };
                }
                // Only the first argument reaches the handler. Calls with no arguments are
                // ignored, and every call returns null, so listener methods must return void or a
                // reference type.
                if (args != null && args.length > 0) {
                    handler.accept(args[0]);
                }
                return null;
            }
        );
    }
}
