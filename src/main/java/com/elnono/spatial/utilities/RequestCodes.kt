/*
 * Holds two fixed request codes, 10000 for started and 10001 for finished, exposed through
 * getters.
 */
package com.elnono.spatial.utilities

class RequestCodes {
    companion object {
        private val CODE_STARTED: Int = 10000
        private val CODE_FINISHED: Int = 10001

        fun getCodeFinished(): Int {
            return CODE_FINISHED
        }

        fun getCodeStarted(): Int {
            return CODE_STARTED
        }
    }
}
