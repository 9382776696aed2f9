// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

/** A system registered on a store kind; ordered by its group and dependencies. */
public interface ISystem<ECS_TYPE> {

    default SystemGroup<ECS_TYPE> getGroup() {
        return null;
    }

    default Set<Dependency<ECS_TYPE>> getDependencies() {
        return Set.of();
    }
}
