/*
 * Keeps a WorkManager log tag built with the library's tag prefix.
 */
package app.work

import androidx.work.Logger

internal object WorkerTags {
    @JvmField
    val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")
}
