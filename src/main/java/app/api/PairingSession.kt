package app.api

/**
 * Result of a backend call: [Ok] carries the parsed value, [Err] the failure.
 */
sealed class PairingSession<out T>
