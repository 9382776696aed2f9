// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity;

import org.joml.Vector3d;

/** Where an entity was at one moment (e.g. when an interaction started). */
public class EntitySnapshot {
    private final Vector3d position;

    public EntitySnapshot(Vector3d position) {
        this.position = new Vector3d(position);
    }

    public Vector3d getPosition() {
        return position;
    }
}
