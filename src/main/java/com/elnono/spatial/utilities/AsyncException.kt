/*
 * Wraps an exception as a RuntimeException carrying a caller-supplied stack trace.
 */
package com.elnono.spatial.utilities

class AsyncException(e: Exception, stackTrace: Array<out StackTraceElement>): RuntimeException(e) {
    init { setStackTrace(stackTrace)}
}
