/*
 * Success outcome of a PairingSession, carrying the returned value.
 */
package app.api

data class Ok<T>(val value: T) : PairingSession<T>()
