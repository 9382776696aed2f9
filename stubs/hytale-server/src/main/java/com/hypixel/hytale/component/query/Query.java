// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

/** Which entities a system applies to, tested on an entity's archetype. */
public interface Query<ECS_TYPE> {

    boolean test(Archetype<ECS_TYPE> archetype);

    static <ECS_TYPE> Query<ECS_TYPE> any() {
        return archetype -> true;
    }

    @SafeVarargs
    static <ECS_TYPE> Query<ECS_TYPE> and(Query<ECS_TYPE>... queries) {
        return archetype -> {
            for (Query<ECS_TYPE> q : queries) if (!q.test(archetype)) return false;
            return true;
        };
    }

}
