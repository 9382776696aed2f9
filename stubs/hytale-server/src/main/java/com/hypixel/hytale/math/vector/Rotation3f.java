// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.math.vector;

import org.joml.Vector3f;

/** A rotation as pitch, yaw and roll (radians). */
public class Rotation3f {
    private float pitch;
    private float yaw;
    private float roll;

    public Rotation3f() {
    }

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    /** From a vector holding pitch, yaw and roll in x, y and z. */
    public Rotation3f(Vector3f rotation) {
        this(rotation.x, rotation.y, rotation.z);
    }

    public Vector3f toVector() {
        return new Vector3f(pitch, yaw, roll);
    }

    @Override
    public String toString() {
        return "Rotation3f[pitch=" + pitch + ", yaw=" + yaw + ", roll=" + roll + "]";
    }
}
