// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.function.consumer;

/** A consumer of three values. */
@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
