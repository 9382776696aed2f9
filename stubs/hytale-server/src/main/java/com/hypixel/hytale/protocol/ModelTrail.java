// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

/** A trail attached to a model part while an interaction runs. */
public class ModelTrail {
    public String trailId;
    public String targetNodeName;
}
