/*
 * Holds a device's uuid, nickname and token as plain values.
 */
package app.api

data class Paired(val deviceUuid: String, val nickname: String, val token: String)
