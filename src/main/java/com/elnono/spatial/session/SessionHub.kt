/*
 * Singleton that forwards a session-close request to one registered close listener, reached
 * through accessor.instance. Setters replace any earlier listener. closeSession asserts the close
 * listener is non-null, so setCloseListener must be called first.
 */
package com.elnono.spatial.session

class SessionHub private constructor() {
    private var sessionListener: SessionListener? = null
    private var closeListener: SessionCloseListener? = null

    fun setSessionListener(listener: SessionListener) {
        sessionListener = listener
    }

    fun setCloseListener(listener: SessionCloseListener) {
        this.closeListener = listener
    }

    fun closeSession() {
        // Throws if no close listener has been set; otherwise the single registered listener
        // handles the close.
        closeListener!!.onSessionClose()
    }

    interface SessionListener
    interface SessionCloseListener {
        fun onSessionClose()
    }

    class SessionHubAccessor {
        val instance: SessionHub
            get() {
                // Built lazily on the first access and shared after that.
                if (sInstance == null) {
                    sInstance = SessionHub()
                }
                return sInstance!!
            }
    }

    companion object {
        private var sInstance: SessionHub? = null

        @JvmField
        val accessor = SessionHubAccessor()
    }
}
