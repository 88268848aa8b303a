/*
 * Holds two values in public final fields, and create infers the type arguments. The getters
 * return those same fields, and neither value is checked for null.
 */
package com.nortafen.sdk.common;

/**
 * Two values carried together.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> create(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
