package com.eltavan.mmoskilltree.integration;

import com.eltavan.mmoskilltree.config.IntegrationsConfig;
import com.eltavan.mmoskilltree.integration.aggro.AggroIntegration;
import com.eltavan.mmoskilltree.integration.aggro.NoOpAggroIntegration;
import com.eltavan.mmoskilltree.integration.aggro.adapters.PerfectUtilsAggroAdapter;
import com.eltavan.mmoskilltree.integration.citizens.adapters.HyCitizensAdapter;
import com.eltavan.mmoskilltree.integration.enchanting.adapters.SimpleEnchantmentsAdapter;
import com.eltavan.mmoskilltree.integration.fishing.adapters.AnglersAlmanacAdapter;
import com.eltavan.mmoskilltree.integration.fishing.adapters.CozyTalesFishingAdapter;
import com.eltavan.mmoskilltree.integration.fishing.adapters.HyFishingAdapter;
import com.eltavan.mmoskilltree.integration.parries.adapters.PerfectParriesAdapter;
import com.eltavan.mmoskilltree.integration.stun.NoOpStunIntegration;
import com.eltavan.mmoskilltree.integration.stun.StunIntegration;
import com.eltavan.mmoskilltree.integration.stun.adapters.PerfectUtilsStunAdapter;
import com.eltavan.mmoskilltree.integration.taming.adapters.AlecsTameworkAdapter;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Runtime registry for optional integrations. Registers all known integration adapters
 * explicitly, sorts them by {@link IntegrationDomain} + priority, and activates one adapter per
 * domain. Stun and aggro fall back to no-op implementations when no adapter is active.
 */
public class IntegrationRegistry {

    /**
     * The singleton is created lazily without synchronization, so the first call to getInstance()
     * must not race with another thread.
     */
    private static IntegrationRegistry instance;

    /**
     * This holds at most one adapter per domain. A domain that is absent here means no adapter is
     * active, and the stun and aggro getters fall back to no-ops.
     */
    private final Map<IntegrationDomain, OptionalIntegration> active = new EnumMap<>(IntegrationDomain.class);
    private final Map<IntegrationDomain, String> resolutionLog = new EnumMap<>(IntegrationDomain.class);
    private static final NoOpStunIntegration NO_OP_STUN = new NoOpStunIntegration();
    private static final NoOpAggroIntegration NO_OP_AGGRO = new NoOpAggroIntegration();

    private boolean deferredResolved = false;

    private IntegrationRegistry() {}

    public static IntegrationRegistry getInstance() {
        if (instance == null) {
            instance = new IntegrationRegistry();
        }
        return instance;
    }

    /**
     * Re-runs the full resolve() once, to catch integrations that became available after the
     * initial resolution.
     * <p>Subsequent calls are no-ops.
     */
    public void resolveDeferredIfNeeded() {
        if (deferredResolved) {
            return;
        }
        // The flag is set before resolving, so a resolve that throws is still never retried.
        deferredResolved = true;

        SafeLog.info("[Integrations] Deferred re-resolution: re-checking all adapters on first player connect...");

        resolve();
        logDebugDump();
    }

    /**
     * Discover and resolve all integrations. Shuts down any previously active integrations
     * first, then registers the known adapters and activates one per domain.
     */
    public void resolve() {
        // Shut down any previously resolved integrations before re-resolving.
        shutdownAll();
        resolutionLog.clear();

        IntegrationsConfig config = IntegrationsConfig.getInstance();

        // The adapter classes are registered explicitly here rather than by classpath scanning.
        List<DiscoveredAdapter> discovered = new ArrayList<>();
        // New adapter instances are built on every resolve, so state held by a previous instance
        // is never reused.
        register(discovered, new HyFishingAdapter(), config);
        register(discovered, new AnglersAlmanacAdapter(), config);
        register(discovered, new CozyTalesFishingAdapter(), config);
        register(discovered, new PerfectParriesAdapter(), config);
        register(discovered, new HyCitizensAdapter(), config);
        register(discovered, new SimpleEnchantmentsAdapter(), config);
        register(discovered, new PerfectUtilsStunAdapter(), config);
        register(discovered, new PerfectUtilsAggroAdapter(), config);
        register(discovered, new AlecsTameworkAdapter(), config);
        // When adding a new integration, register its adapter class here and ensure the
        // adapter carries @IntegrationMeta (the sole source of domain + priority).

        SafeLog.info("[Integrations] Discovered " + discovered.size() + " adapter(s) (explicit registry)");

        // Group by domain, sort by priority, activate first available.
        Map<IntegrationDomain, List<DiscoveredAdapter>> byDomain = new EnumMap<>(IntegrationDomain.class);
        for (DiscoveredAdapter a : discovered) {
            // Registration order is kept within a domain. The sort below is stable, so adapters
            // with equal priority are tried in the order they were registered.
            byDomain.computeIfAbsent(a.domain, k -> new ArrayList<>()).add(a);
        }

        for (IntegrationDomain domain : IntegrationDomain.values()) {
            List<DiscoveredAdapter> domainAdapters = byDomain.get(domain);
            // Domains with no adapters still get a log entry, so the debug dump shows that case
            // explicitly rather than falling back to its default text.
            if (domainAdapters == null || domainAdapters.isEmpty()) {
                resolutionLog.put(domain, "No adapters registered");
                SafeLog.info("[Integrations] " + domain.getDisplayName() + ": no adapters registered");
                continue;
            }

            // Sort by effective priority (lower wins).
            domainAdapters.sort(Comparator.comparingInt(a -> a.effectivePriority));

            resolveDomain(domain, domainAdapters);
        }
    }

    /**
     * Registers a single adapter with the discovered list. Extracts metadata from
     * annotation/class info and checks config for overrides/enable state.
     */
    private void register(List<DiscoveredAdapter> out,
                          OptionalIntegration adapter,
                          IntegrationsConfig config) {
        Class<?> adapterClass = adapter.getClass();
        String className = adapterClass.getName();

        IntegrationMeta meta = adapterClass.getAnnotation(IntegrationMeta.class);
        // An adapter without the annotation has no domain, so it cannot be grouped and is dropped,
        // with a warning.
        if (meta == null) {
            SafeLog.warn("[Integrations] Adapter " + className + " missing @IntegrationMeta, skipping");
            return;
        }

        IntegrationDomain domain = meta.domain();
        int basePriority = meta.priority();

        // Config is keyed by the fully qualified class name. For example, if integrations.json
        // overrides a priority-100 adapter to 5, that adapter is tried before others at 10.
        boolean enabled = config.isEnabled(className);
        int effectivePriority = config.getPriorityOverride(className, basePriority);

        DiscoveredAdapter discovered = new DiscoveredAdapter(adapter, domain, className, effectivePriority, enabled);
        SafeLog.info("[Integrations] Found: " + className + " [" + domain + ", priority=" + effectivePriority
            + ", mod=" + adapter.getModName() + ", enabled=" + enabled + "]");
        out.add(discovered);
    }

    private void resolveDomain(@Nonnull IntegrationDomain domain,
                               @Nonnull List<DiscoveredAdapter> adapters) {
        StringBuilder log = new StringBuilder();

        // The list arrives sorted by ascending effective priority, so the first adapter that
        // initializes successfully wins and the rest are never initialized.
        for (DiscoveredAdapter adapter : adapters) {
            String className = adapter.className;

            // Check enable state
            if (!adapter.enabled) {
                log.append(className).append(" -> disabled in config; ");
                SafeLog.info("[Integrations] " + domain.getDisplayName() + ": " + className + " skipped (disabled in config)");
                continue;
            }

            // Try to initialize
            try {
                // Both a false return and an exception simply fall through to the next candidate.
                // Errors (as opposed to Exceptions) are not caught here and abort resolve() for
                // the remaining domains.
                if (!adapter.instance.initialize()) {
                    log.append(className).append(" -> initialize() returned false; ");
                    SafeLog.fine("[Integrations] " + domain.getDisplayName() + ": " + className
                        + " initialize() returned false");
                    continue;
                }
            } catch (Exception e) {
                log.append(className).append(" -> initialize() threw ").append(e.getMessage()).append("; ");
                SafeLog.warn("[Integrations] " + domain.getDisplayName() + ": " + className
                    + " initialize() threw: " + e.getMessage());
                continue;
            }

            // Success - activate this adapter
            active.put(domain, adapter.instance);
            String successMsg = className + " -> ACTIVE (" + adapter.instance.getModName() + ")";
            log.append(successMsg);
            resolutionLog.put(domain, log.toString());
            SafeLog.info("[Integrations] " + domain.getDisplayName() + ": activated "
                + adapter.instance.getModName() + " via " + className);
            return;
        }

        // No adapter succeeded - use no-op for this domain
        log.append("-> none active");
        resolutionLog.put(domain, log.toString());
        SafeLog.info("[Integrations] " + domain.getDisplayName() + ": no active integration (tried "
            + adapters.size() + " adapter(s))");
    }

    /**
     * Get the resolved StunIntegration, or a no-op if none is active.
     */
    @Nonnull
    public StunIntegration getStunIntegration() {
        OptionalIntegration integration = active.get(IntegrationDomain.STUN);
        // The instanceof check also guards against an adapter annotated as STUN that does not
        // implement StunIntegration; such an adapter is treated as absent.
        if (integration instanceof StunIntegration) {
            return (StunIntegration) integration;
        }
        return NO_OP_STUN;
    }

    /**
     * Get the resolved AggroIntegration, or a no-op if none is active.
     */
    @Nonnull
    public AggroIntegration getAggroIntegration() {
        OptionalIntegration integration = active.get(IntegrationDomain.AGGRO);
        if (integration instanceof AggroIntegration) {
            return (AggroIntegration) integration;
        }
        return NO_OP_AGGRO;
    }

    /**
     * Check if any integration is active for the given domain.
     */
    public boolean hasActiveIntegration(@Nonnull IntegrationDomain domain) {
        return active.containsKey(domain);
    }

    /**
     * Log a debug dump of all resolved integrations.
     */
    public void logDebugDump() {
        SafeLog.info("[Integrations] === Integration Resolution Summary ===");
        for (IntegrationDomain domain : IntegrationDomain.values()) {
            OptionalIntegration integration = active.get(domain);
            String status = integration != null
                ? "ACTIVE - " + integration.getModName()
                : "INACTIVE (using no-op)";
            // The default text is only reached if resolve() has never run, because resolve()
            // writes an entry for every domain.
            String log = resolutionLog.getOrDefault(domain, "no adapters");
            SafeLog.info("[Integrations] " + domain.getDisplayName() + ": " + status + " | " + log);
        }
        SafeLog.info("[Integrations] ========================================");
    }

    /**
     * Shut down all active integrations.
     */
    public void shutdownAll() {
        for (Map.Entry<IntegrationDomain, OptionalIntegration> entry : active.entrySet()) {
            // Each shutdown is isolated, so one failing adapter does not prevent the others from
            // shutting down. The map is cleared afterward regardless.
            try {
                entry.getValue().shutdown();
                SafeLog.info("[Integrations] Shut down " + entry.getKey().getDisplayName()
                    + " integration: " + entry.getValue().getModName());
            } catch (Exception e) {
                SafeLog.severe("[Integrations] Error shutting down " + entry.getKey().getDisplayName()
                    + " integration: " + e.getMessage());
            }
        }
        active.clear();
    }

    /**
     * Internal helper class for tracking discovered adapters.
     */
    private static class DiscoveredAdapter {
        final OptionalIntegration instance;
        final IntegrationDomain domain;
        final String className;
        final int effectivePriority;
        final boolean enabled;

        DiscoveredAdapter(OptionalIntegration instance,
                         IntegrationDomain domain,
                         String className,
                         int effectivePriority,
                         boolean enabled) {
            this.instance = instance;
            this.domain = domain;
            this.className = className;
            this.effectivePriority = effectivePriority;
            this.enabled = enabled;
        }
    }
}
