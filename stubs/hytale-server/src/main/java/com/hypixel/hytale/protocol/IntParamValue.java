// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

public class IntParamValue extends ParamValue {
    public int value;

    public IntParamValue() {
    }

    public IntParamValue(int value) {
        this.value = value;
    }
}
