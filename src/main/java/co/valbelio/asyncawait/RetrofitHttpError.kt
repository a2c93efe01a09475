/*
 * Declares an unchecked exception type with no fields, message or cause.
 */
package co.valbelio.asyncawait

class RetrofitHttpError : RuntimeException()
