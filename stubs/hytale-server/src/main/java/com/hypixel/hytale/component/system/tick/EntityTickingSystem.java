// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;

/** Called once per tick for each entity its query matches. */
public abstract class EntityTickingSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {

    public abstract Query<ECS_TYPE> getQuery();

    public abstract void tick(float dt, int index, ArchetypeChunk<ECS_TYPE> chunk, Store<ECS_TYPE> store,
                              CommandBuffer<ECS_TYPE> commandBuffer);
}
