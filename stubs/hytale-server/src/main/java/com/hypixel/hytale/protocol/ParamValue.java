// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

/** A typed parameter value carried by an interaction packet. */
public abstract class ParamValue {
}
