/*
 * Failure outcome of a PairingSession: a message and an optional HTTP status.
 */
package app.api

data class Err(val message: String, val httpCode: Int = 0) : PairingSession<Nothing>()
