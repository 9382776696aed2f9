// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

public class DoubleParamValue extends ParamValue {
    public double value;

    public DoubleParamValue() {
    }

    public DoubleParamValue(double value) {
        this.value = value;
    }
}
