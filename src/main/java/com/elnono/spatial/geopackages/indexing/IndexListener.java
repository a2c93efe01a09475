/*
 * Callbacks a feature index task makes when it ends or is cancelled.
 */
package com.elnono.spatial.geopackages.indexing;

public interface IndexListener {
    /**
     * The task passes null when indexing succeeded.
     */
    void onIndexFinished(String errorMessage);

    void onIndexCancelled(String errorMessage);
}
