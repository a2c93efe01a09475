/*
 * Keeps one shared list of ServiceObserver objects for the whole process, created lazily by
 * getInstance under the class lock; observers join and leave through addObserver and
 * removeObserver.
 */
package com.elnono.spatial.geo.observers;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of the screens that observe the stored online services.
 */
public class ServiceObserverRegistry {
    private static ServiceObserverRegistry instance;

    private final List<ServiceObserver> observers = new ArrayList<>();

    private ServiceObserverRegistry() {
    }

    public static synchronized ServiceObserverRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceObserverRegistry();
        }
        return instance;
    }

    public void addObserver(ServiceObserver observer) {
        // Adding an observer already present, by equals, leaves the list unchanged.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ServiceObserver observer) {
        observers.remove(observer);
    }

    public interface ServiceObserver {
    }
}
