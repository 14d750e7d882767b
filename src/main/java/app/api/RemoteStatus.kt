/*
 * Status fields parsed by fetchStatus; null means the value was absent or null.
 */
package app.api

data class RemoteStatus(
    val overall: String,
    val nickname: String,
    val minutesSinceHeartbeat: Int?,
    val batteryLevel: Int?,
    val networkType: String?,
    val openCritical: Int,
    val openHigh: Int,
    val recentCount: Int)
