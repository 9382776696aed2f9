// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.ISystem;

/** Run before or after every registered system of the given class. */
public class SystemDependency<ECS_TYPE, T extends ISystem<ECS_TYPE>> extends Dependency<ECS_TYPE> {
    private final Class<? super T> systemClass;

    public SystemDependency(Order order, Class<? super T> systemClass) {
        super(order);
        this.systemClass = systemClass;
    }

    public Class<? super T> getSystemClass() {
        return systemClass;
    }
}
