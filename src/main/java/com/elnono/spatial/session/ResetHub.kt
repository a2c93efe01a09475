/*
 * Singleton that passes a reset request to one registered ResetListener, reached through
 * accessor.instance; setResetListener must run before reset, which asserts the listener is
 * non-null.
 */
package com.elnono.spatial.session

class ResetHub private constructor() {
    private var resetListener: ResetListener? = null

    fun reset() {
        resetListener!!.onReset()
    }

    fun setResetListener(listener: ResetListener) {
        resetListener = listener
    }

    interface ResetListener {
        fun onReset()
    }

    class ResetHubAccessor {
        val instance: ResetHub
            get() {
                // Created on first access, and the same instance is returned afterwards.
                if (sInstance == null) {
                    sInstance = ResetHub()
                }
                return sInstance!!
            }
    }

    companion object {
        private var sInstance: ResetHub? = null

        @JvmField
        val accessor = ResetHubAccessor()
    }
}
