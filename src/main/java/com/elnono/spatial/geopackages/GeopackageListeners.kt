/*
 * Keeps one process-wide pair of callbacks, a status listener and a completion listener, reached
 * through getInstance. Setting a listener replaces the previous one. Each notify method calls its
 * listener directly, so the matching setter must run first or the !! throws a
 * NullPointerException.
 */
package com.elnono.spatial.geopackages

class GeopackageListeners private constructor() {

    private var statusListener: OnStatusListener? = null

    private var completeListener: OnCompleteListener? = null

    interface OnStatusListener {
        fun onStatusChanged()
    }

    fun setStatusListener(listener: OnStatusListener) {
        this.statusListener = listener
    }

    interface OnCompleteListener {
        fun onComplete()
    }

    fun setCompleteListener(listener: OnCompleteListener) {
        this.completeListener = listener
    }

    fun notifyStatusChanged() {
        statusListener!!.onStatusChanged()
    }

    fun notifyComplete() {
        completeListener!!.onComplete()
    }

    companion object {

        private var instance: GeopackageListeners? = null

        fun getInstance(): GeopackageListeners {
            if (GeopackageListeners.instance == null)
                GeopackageListeners.instance = GeopackageListeners()
            return instance!!
        }
    }
}
