// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.physics.component;

/** How a velocity change is blended in by the client's physics; the stand-in only carries it. */
public class VelocityConfig {
}
