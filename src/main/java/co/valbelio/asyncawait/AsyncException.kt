/*
 * Declares an unchecked exception type with no message or cause.
 */
package co.valbelio.asyncawait

class AsyncException : RuntimeException()
