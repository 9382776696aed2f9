// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

public class LongParamValue extends ParamValue {
    public long value;

    public LongParamValue() {
    }

    public LongParamValue(long value) {
        this.value = value;
    }
}
