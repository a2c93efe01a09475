/*
 * A lazily created singleton that forwards a captured Point to at most one listener;
 * PositionAverager calls dispatch when averaging ends.
 */
package com.elnono.spatial.gps.capture;

import com.elnono.spatial.geo.Point;

public class PositionNotifier {
    private static PositionNotifier instance =null;
    private PositionNotifier() {
    }
    public static PositionNotifier getInstance() {
        if(instance==null)
            instance=new PositionNotifier();
        return instance;
    }

    private Listener listener;

    public interface Listener {
        void onPointCaptured(Point point);
    }

    /**
     * Without a listener the point is silently dropped.
     */
    public void dispatch(Point point) {
        if(listener!=null)
            listener.onPointCaptured(point);
    }

    /**
     * Replaces any earlier listener; passing null stops delivery.
     */
    public void setListener(Listener listener) {
        this.listener=listener;
    }
}
