/*
 * Feeds companion XP events from an optional taming plugin into the TAMING skill and objective
 * progress, touching that plugin only through reflection. initialize finds the plugin instance,
 * obtains its API and event bus, checks a capability flag, caches the event's ownerUuid and source
 * accessors, and subscribes a dynamic proxy whose calls land in handleCompanionXp. For each event
 * the handler maps the source name to an objective type and to an XP amount from the TAMING XP
 * map. creditCompanionActivity then queues both awards on the owner's world thread. shutdown
 * closes the subscription when one was returned and clears the cached handles.
 */
package com.eltavan.mmoskilltree.integration.taming.adapters;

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
import com.eltavan.mmoskilltree.config.XpMapsConfig;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationMeta;
import com.eltavan.mmoskilltree.integration.ReflectionUtil;
import com.eltavan.mmoskilltree.integration.taming.TamingIntegration;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Soft-dep adapter for AlecsTamework (Tamework).
 *
 * <p>Subscribes to {@code CompanionXpAwardedEvent} through {@code api.events().subscribe(Class, listener)}
 * and credits the owning player's TAMING skill and matching objectives.
 *
 * <p>All Tamework symbols are resolved <b>reflectively</b> so this class never links against
 * Tamework; if anything fails to resolve, {@link #initialize()} returns {@code false}.
 */
@IntegrationMeta(domain = IntegrationDomain.TAMING, priority = 1)
public class AlecsTameworkAdapter implements TamingIntegration {

    /**
     * MOD_NAME is used for log text and class loading; TW_PACKAGE is the class-name prefix that
     * identifies the plugin's own objects during lookup.
     */
    private static final String MOD_NAME = "AlecsTamework";
    private static final String TW_PACKAGE = "com.alechilles.alecstamework";
    private static final String API_PACKAGE = "com.alechilles.alecstamework.api";
    private static final String SKILL_ID = "TAMING";

    /**
     * Map from {@code CompanionXpAwardedEvent.source()} value (upper-cased) to MMOSkillTree
     * {@link ObjectiveType}.
     */
    private static final Map<String, ObjectiveType> OBJECTIVE_BY_SOURCE = Map.of(
            "FEED", ObjectiveType.FEED_ANIMAL,
            "HARVEST", ObjectiveType.HARVEST_ANIMAL,
            "BREEDING", ObjectiveType.BREED_ANIMAL,
            "COMBAT_DAMAGE_DEALT", ObjectiveType.COMPANION_COMBAT
    );

    /** Cached reflective handles for the {@code CompanionXpAwardedEvent} accessors. */
    private Method ownerUuidMethod;
    private Method sourceMethod;

    /** Returned {@code AutoCloseable} from {@code events().subscribe(...)}; used at {@link #shutdown()}. */
    @Nullable
    private AutoCloseable subscription;

    @Override
    @Nonnull
    public String getModName() {
        return MOD_NAME;
    }

    @Override
    public boolean initialize() {
        try {
            PluginManager pm = PluginManager.get();
            Object tamework = resolveTameworkInstance(pm);
            if (tamework == null) {
                SafeLog.info("[Integrations] " + MOD_NAME + " not installed");
                return false;
            }

            // Taming API classes are loaded from the plugin instance's classloader, so the event
            // class and capability enum are the ones that plugin defines.
            ClassLoader cl = tamework.getClass().getClassLoader();
            SafeLog.info("[Integrations] " + MOD_NAME + " plugin class: "
                    + tamework.getClass().getName());

            Object api = invokeNoArg(tamework, "getApi");
            if (api == null) {
                SafeLog.warn("[Integrations] " + MOD_NAME
                        + " present but getApi() returned null");
                return false;
            }

            if (!hasCompanionXpCapability(api, cl)) {
                SafeLog.warn("[Integrations] " + MOD_NAME
                        + " API lacks COMPANION_XP_EVENTS capability - skipping");
                return false;
            }

            Object events = invokeNoArg(api, "events");
            if (events == null) {
                SafeLog.warn("[Integrations] " + MOD_NAME + " api.events() returned null");
                return false;
            }

            Class<?> eventClass = ReflectionUtil.tryLoadFirst(MOD_NAME, cl,
                    API_PACKAGE + ".CompanionXpAwardedEvent");
            if (eventClass == null) {
                SafeLog.warn("[Integrations] " + MOD_NAME
                        + " CompanionXpAwardedEvent class not found");
                return false;
            }

            // No-arg accessors on the event, resolved reflectively for the soft-dep.
            ownerUuidMethod = eventClass.getMethod("ownerUuid");
            sourceMethod = eventClass.getMethod("source");

            // The accessors are cached before subscribing, so handleCompanionXp already has them
            // when the first event is delivered.
            Method subscribeMethod = findSubscribeMethod(events.getClass());
            if (subscribeMethod == null) {
                SafeLog.warn("[Integrations] " + MOD_NAME
                        + " no subscribe(Class, listener) on "
                        + events.getClass().getName());
                return false;
            }

            // The listener interface is read from subscribe's second parameter, and the proxy
            // built for it forwards each delivered event to handleCompanionXp.
            Class<?> listenerType = subscribeMethod.getParameterTypes()[1];
            Object listenerProxy = ReflectionUtil.createEventProxy(
                    MOD_NAME, listenerType, this::handleCompanionXp);
            Object sub = subscribeMethod.invoke(events, eventClass, listenerProxy);
            // Only an AutoCloseable result is kept; any other return leaves subscription null, and
            // shutdown then has nothing to close.
            if (sub instanceof AutoCloseable ac) {
                subscription = ac;
            }

            SafeLog.info("[Integrations] " + MOD_NAME
                    + " adapter initialized - subscribed to CompanionXpAwardedEvent");
            return true;

        } catch (Throwable t) {
            SafeLog.warn("[Integrations] " + MOD_NAME + " adapter init failed: " + t.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        // Exceptions from close are swallowed so the remaining fields are still cleared.
        if (subscription != null) {
            try {
                subscription.close();
            } catch (Exception ignored) {
            }
        }
        subscription = null;
        ownerUuidMethod = null;
        sourceMethod = null;
    }

    // ===== Plugin lookup =====

    @Nullable
    private Object resolveTameworkInstance(PluginManager pm) {
        // (1) Scan the plugin registry for a Tamework instance exposing getApi().
        Object plugins = ReflectionUtil.tryInvoke(pm, "getPlugins", new Class<?>[0], new Object[0]);
        // Each registry entry is unwrapped to an object from the plugin's package, and the first
        // one with a public getApi method is returned. A non-Iterable result skips straight to the
        // identifier list.
        if (plugins instanceof Iterable<?> it) {
            for (Object entry : it) {
                Object inst = unwrapPluginInstance(entry);
                if (inst != null && hasMethod(inst.getClass(), "getApi")) {
                    return inst;
                }
            }
        }

        // (2) Fall back to candidate identifiers; identity-check by package prefix.
        String[][] candidates = {
                {"sampleauthor", "Tamework"},
                {"sampleauthor", "AlecsTamework"},
                {"Sampleauthor", "Tamework"},
                {"sampleauthor", "alecstamework"},
        };
        // Candidates are tried in order. One counts only when it is installed, resolves to an
        // instance and that instance's class name starts with the package prefix; any exception
        // moves on to the next candidate.
        for (String[] gn : candidates) {
            try {
                PluginIdentifier id = new PluginIdentifier(gn[0], gn[1]);
                if (!pm.hasPlugin(id, SemverRange.WILDCARD)) continue;
                Object inst = ReflectionUtil.resolvePluginInstance(pm, id);
                if (inst == null) continue;
                if (inst.getClass().getName().startsWith(TW_PACKAGE)) {
                    return inst;
                }
            } catch (Throwable ignored) {
            }
        }
        // Null here makes initialize log the plugin as not installed.
        return null;
    }

    /**
     * Returns the entry itself when its class is in the plugin's package. Otherwise it returns the
     * first result of the listed no-arg accessors, tried in order, whose class is in that package.
     * An entry that matches none gives null.
     */
    @Nullable
    private static Object unwrapPluginInstance(@Nullable Object entry) {
        if (entry == null) return null;
        if (entry.getClass().getName().startsWith(TW_PACKAGE)) return entry;
        for (String accessor : new String[]{"getPlugin", "getInstance", "getJavaPlugin", "plugin", "getHandle"}) {
            Object inner = ReflectionUtil.tryInvoke(entry, accessor, new Class<?>[0], new Object[0]);
            if (inner != null && inner.getClass().getName().startsWith(TW_PACKAGE)) return inner;
        }
        return null;
    }

    // Assumes the capability is present unless the API explicitly reports otherwise.
    private boolean hasCompanionXpCapability(Object api, ClassLoader cl) {
        // The answer can be false only when getCapabilities returns a Collection, the capability
        // enum loads and holds COMPANION_XP_EVENTS, and that constant is not in the collection.
        Object caps = invokeNoArg(api, "getCapabilities");
        if (caps instanceof Collection<?> capSet) {
            Class<?> capEnum = ReflectionUtil.tryLoadFirst(MOD_NAME, cl,
                    API_PACKAGE + ".TameworkApiCapability");
            if (capEnum != null && capEnum.isEnum()) {
                try {
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    Object companionXp = Enum.valueOf(
                            (Class<? extends Enum>) capEnum.asSubclass(Enum.class),
                            "COMPANION_XP_EVENTS");
                    return capSet.contains(companionXp);
                } catch (Throwable t) {
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Calls a public no-arg method by name and folds every failure, including a missing method or
     * an exception it throws, into null, so callers only test for null.
     */
    @Nullable
    private static Object invokeNoArg(Object target, String name) {
        try {
            Method m = target.getClass().getMethod(name);
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Matches by name only, over public methods including inherited ones, whatever their
     * parameters.
     */
    private static boolean hasMethod(Class<?> c, String name) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name)) return true;
        }
        return false;
    }

    /**
     * Returns the first public two-parameter subscribe whose first parameter is exactly Class.
     * getMethods has no fixed order, so with several such overloads the one chosen is not
     * determined.
     */
    @Nullable
    private static Method findSubscribeMethod(Class<?> eventsClass) {
        for (Method m : eventsClass.getMethods()) {
            if (m.getName().equals("subscribe")
                    && m.getParameterCount() == 2
                    && m.getParameterTypes()[0] == Class.class) {
                return m;
            }
        }
        return null;
    }

    // ===== Event handling =====

    /**
     * Companion-XP receiver. Invoked via dynamic-proxy dispatch for every
     * {@code CompanionXpAwardedEvent} that Tamework routes to us.
     *
     * <p>For each event:
     * <ol>
     *   <li>Look up {@link ObjectiveType} via {@link #OBJECTIVE_BY_SOURCE}; if
     *       found, fire one unit of progress for it.</li>
     *   <li>Look up the source's mapped XP amount from the TAMING XP map and credit
     *       the player's skill via {@code SkillService.addXpByName}.</li>
     * </ol>
     */
    private void handleCompanionXp(Object event) {
        try {
            // Events without a UUID owner are dropped before any lookup.
            Object uuidObj = ReflectionUtil.invoke(ownerUuidMethod, event);
            if (!(uuidObj instanceof UUID ownerUuid)) return;

            Object srcObj = ReflectionUtil.invoke(sourceMethod, event);
            // An enum source contributes its constant name; anything else goes through
            // String.valueOf, so a null source becomes the text null.
            String sourceName = srcObj instanceof Enum<?> e ? e.name() : String.valueOf(srcObj);

            // The objective lookup upper-cases the name, while the XP lookup gets the raw name and
            // matches case-insensitively itself.
            ObjectiveType objective = OBJECTIVE_BY_SOURCE.get(sourceName.toUpperCase(Locale.ROOT));
            double xp = lookupTamingXp(sourceName);

            // Work is queued only if at least one award applies: an XP amount above zero or a
            // mapped objective.
            if (xp <= 0.0 && objective == null) return;

            // Credit both progress + skill XP on the player's world thread.
            creditCompanionActivity(ownerUuid, xp, objective);
        } catch (Throwable t) {
            SafeLog.warn("[Integrations] " + MOD_NAME
                    + " CompanionXpAwardedEvent error: " + t.getMessage());
        }
    }

    /**
     * Tries an exact key first, then the first key that is equal ignoring case, and returns 0.0
     * when none matches. For example, a FEED source with a map holding Feed=5.0 misses the exact
     * lookup and returns 5.0 from the scan.
     */
    private double lookupTamingXp(@Nonnull String sourceName) {
        Map<String, Double> xpMap = XpMapsConfig.getInstance().getXpMapByName(SKILL_ID);
        Double v = xpMap.get(sourceName);
        if (v == null) {
            // Case-insensitive fallback.
            for (Map.Entry<String, Double> entry : xpMap.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(sourceName)) {
                    v = entry.getValue();
                    break;
                }
            }
        }
        return v != null ? v : 0.0;
    }

    private void creditCompanionActivity(@Nonnull UUID playerUuid,
                                          double xp,
                                          @Nullable ObjectiveType objective) {
        // Each lookup step bails out silently: an offline player, a player with no world, or a
        // missing or dead world means neither award is given.
        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) return;
        UUID worldUuid = playerRef.getWorldUuid();
        if (worldUuid == null) return;
        World world = Universe.get().getWorld(worldUuid);
        if (world == null || !world.isAlive()) return;

        // Component reads and skill changes run inside world.execute on the world's thread, not on
        // the thread that delivered the event.
        world.execute(() -> {
            try {
                Ref<EntityStore> ref = playerRef.getReference();
                if (ref == null) return;
                Store<EntityStore> store = ref.getStore();

                // Objective progress is one unit per event and fires before the XP checks, so it
                // still counts when XP is zero or the player may not gain TAMING XP. With FEED and
                // 5.0 XP, the player gets one FEED_ANIMAL unit and 5.0 TAMING XP.
                if (objective != null) {
                    ProgressEvents.fire(store, null, ref,
                            objective, "", null, 1L);
                }

                if (xp <= 0.0) return;
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player == null) return;
                // XP needs the Player component, permission to gain TAMING XP and a
                // SkillComponent; if any is missing, only the XP is skipped.
                if (!PermissionUtil.canGainSkillXpByName(player, SKILL_ID)) return;

                SkillComponent skills = store.getComponent(ref, SkillComponent.TYPE);
                if (skills == null) return;
                SkillService.addXpByName(store, ref, skills, SKILL_ID, xp);
            } catch (Throwable t) {
                SafeLog.warn("[Integrations] " + MOD_NAME + " XP award error: " + t.getMessage());
            }
        });
    }
}
