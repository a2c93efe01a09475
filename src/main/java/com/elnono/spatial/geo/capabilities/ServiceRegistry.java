/*
 * Lazily created singleton that passes capabilities notifications to one main listener and to a
 * list of extra listeners. The main listener is called first, then each extra one.
 */
package com.elnono.spatial.geo.capabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide hub that hands a loaded WMS service (its extent in WmsService.getUrl()) to the
 * overlay lists. setListener replaces the one main listener, addListener adds further ones.
 */
public class ServiceRegistry {
    private static ServiceRegistry instance;

    private OverlayListener listener;
    private final List<OverlayListener> listeners = new ArrayList<>();

    private ServiceRegistry() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    public void addListener(OverlayListener listener) {
        // A listener already in the list, by equals, is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OverlayListener listener) {
        listeners.remove(listener);
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void notifyCapabilitiesLoaded(WmsService service) {
        if (listener != null) {
            listener.onCapabilitiesLoaded(service);
        }
        // Iterates over a copy so that a callback which adds or removes listeners does not disturb
        // the loop.
        for (OverlayListener l : new ArrayList<>(listeners)) {
            // A listener that is also the main one is not called twice.
            if (l != listener) {
                l.onCapabilitiesLoaded(service);
            }
        }
    }

    public interface OverlayListener {
        default void onCapabilitiesLoaded(WmsService service) {
        }

        default void onZoomToExtent(WmsService service) {
        }
    }
}
