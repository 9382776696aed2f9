// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

/** A system told when an entity its query matches is added to a store, while its components are still a holder. */
public abstract class HolderSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {

    public abstract void onEntityAdd(Holder<ECS_TYPE> holder, AddReason reason, Store<ECS_TYPE> store);

    public abstract void onEntityRemoved(Holder<ECS_TYPE> holder, RemoveReason reason, Store<ECS_TYPE> store);

    public abstract Query<ECS_TYPE> getQuery();
}
