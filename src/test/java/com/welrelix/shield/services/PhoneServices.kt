package com.welrelix.shield.services

import android.content.Context
import android.os.Binder
import android.os.IBinder
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import java.util.UUID
import org.robolectric.shadows.ShadowServiceManager

/**
 * A phone's SMS service ("isms"), which Robolectric lacks: SmsManager.divideMessage asks it for the
 * preferred subscription. The texts themselves are recorded by Robolectric's ShadowSmsManager.
 */
internal fun phoneCanSendSms() {
    val binder = Binder()
    // Answers every ISms call by return type: ints 1, such as the subscription id, booleans false,
    // the binder for asBinder.
    val isms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
        when (m.returnType) {
            Int::class.javaPrimitiveType -> 1
            Boolean::class.javaPrimitiveType -> false
            IBinder::class.java -> binder
            else -> null
        }
    } as ISms
    // Attached so queryLocalInterface on the binder returns this proxy rather than a remote stub.
    binder.attachInterface(isms, ISms::class.java.name)
    ShadowServiceManager.addBinderService("isms", ISms::class.java, isms)
}

/** The parameters WorkManager hands a worker it runs, made from the app's own WorkManager. */
internal fun workerParams(ctx: Context): WorkerParameters {
    val wm = WorkManagerImpl.getInstance(ctx)
    // A first run attempt (0) with empty input and no tags, on the executors and factory the app's
    // WorkManager uses.
    return WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
        wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
        WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
        WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
}
