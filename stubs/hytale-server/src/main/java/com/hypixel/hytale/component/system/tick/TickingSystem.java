// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

/** Called once per tick for the whole store (not per entity), in system order. */
public abstract class TickingSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {

    public abstract void tick(float dt, Store<ECS_TYPE> store);
}
