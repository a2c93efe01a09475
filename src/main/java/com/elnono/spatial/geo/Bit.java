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

    /**
     * Marker symbol shapes of point layers (0 circle, 1 square; see views.MarkerIcon).
     */
    public static final class MarkerShapeType {
        public static final int CIRCLE = ZERO;
        public static final int SQUARE = ONE;

        private MarkerShapeType() {
        }

        /** The shape of a new point layer. */
        public static int defaultShape() {
            return CIRCLE;
        }

        /** The shape passed for label markers, whose symbol colour is transparent. */
        public static int labelShape() {
            return CIRCLE;
        }
    }
}
