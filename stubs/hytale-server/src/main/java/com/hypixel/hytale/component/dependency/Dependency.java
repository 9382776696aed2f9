// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.dependency;

/** An ordering constraint of a system. */
public abstract class Dependency<ECS_TYPE> {
    private final Order order;

    protected Dependency(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
