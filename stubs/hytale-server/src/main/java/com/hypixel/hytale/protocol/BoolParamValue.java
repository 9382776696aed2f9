// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

public class BoolParamValue extends ParamValue {
    public boolean value;

    public BoolParamValue() {
    }

    public BoolParamValue(boolean value) {
        this.value = value;
    }
}
