package com.eltavan.mmoskilltree.ability.cast;

import com.eltavan.common.cast.ObserverRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Singleton fan-out for {@link PlayerAbilityUsedEvent}, backed by a common-lib
 * {@code ObserverRegistry}. Each observer is wrapped in a try/catch so one throw doesn't break
 * the others.
 */
public final class AbilityCastObserverRegistry {

    private static final AbilityCastObserverRegistry INSTANCE = new AbilityCastObserverRegistry();

    private final ObserverRegistry<PlayerAbilityUsedEvent> delegate =
            new ObserverRegistry<>("AbilityCastObserver");

    private AbilityCastObserverRegistry() {}

    @Nonnull
    public static AbilityCastObserverRegistry getInstance() { return INSTANCE; }

    /**
     * Registers an observer; any throw from it is logged with the ability id and swallowed.
     */
    public void register(@Nonnull Consumer<PlayerAbilityUsedEvent> observer) {
        // The delegate only ever sees the wrapping lambda, so a throwing observer is contained
        // here whatever the delegate does on a throw.
        delegate.register(event -> {
            try {
                observer.accept(event);
            } catch (Throwable t) {
                // Subscriber isolation — log and continue. A broken observer must not
                // break the others.
                SafeLog.warn("AbilityCastObserver threw for ability '"
                    + event.spec.id() + "': " + t.getMessage());
            }
        });
    }

    public void fire(@Nonnull PlayerAbilityUsedEvent event) {
        // Delivery order and threading are whatever the delegate provides; throws from registered
        // observers never reach the caller.
        delegate.fire(event);
    }
}
