// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

public class StringParamValue extends ParamValue {
    public String value;

    public StringParamValue() {
    }

    public StringParamValue(String value) {
        this.value = value;
    }
}
