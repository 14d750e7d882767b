/*
 * Pairs a code string with an expiry given in seconds.
 */
package app.api

data class PairCode(val code: String, val expiresInSeconds: Int)
