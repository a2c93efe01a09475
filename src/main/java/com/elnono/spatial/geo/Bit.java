package com.elnono.spatial.geo;

import org.jetbrains.annotations.NotNull;

/**
 * Singleton holding the constants 0 and 1; use INSTANCE, since the constructor is private.
 */
public final class Bit {
    @NotNull
    static public final Bit INSTANCE = new Bit();
    private Bit(){};


    private static final int ZERO = 0;


    public final int getZero() {
        return ZERO;
    }


    private static final int ONE = 1;


    public final int getOne() {
        return ONE;
    }
}
