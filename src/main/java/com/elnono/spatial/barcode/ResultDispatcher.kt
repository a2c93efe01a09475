package com.elnono.spatial.barcode

import me.dm7.barcodescanner.zbar.Result

//singleton implementation, java-style.
// Singleton class for dispatching scan results to a listener when the barcode scanner finishes.
class ResultDispatcher{
    private var listener: ResultListener? = null

    interface ResultListener {
        fun onResult(rawResult: Result, formFieldId: Int)
    }

    fun dispatchResult(rawResult: Result, formFieldId: Int) {
        // Throws NullPointerException unless setListener was called first.
        listener!!.onResult(rawResult, formFieldId)
    }

    /**
     * Only one listener is held, and setting a new one replaces the previous one.
     */
    fun setListener(listener: ResultListener) {
        this.listener = listener
    }

    companion object {
        private var instance: ResultDispatcher? = null

        /**
         * The instance is created on the first call, and every later call returns that same
         * instance.
         */
        fun getInstance(): ResultDispatcher {
            if (instance == null)
                instance = ResultDispatcher()

            return instance!!
        }
    }
}
