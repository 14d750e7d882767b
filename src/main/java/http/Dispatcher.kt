package http

import android.content.Context
import android.util.Log
import connection.RealCall
import factory.Provider
import inject.InstanceProvider
import keyset.KeyInfo
import keyset.KeyStatus
import keyset.OutputPrefixType
import mac.HashType
import mac.HkdfParams
import persistence.StoreSource
import primitives.OutputPrefix
import primitives.PrimitiveEntry
import primitives.PrimitiveKey
import scheduling.Builder
import scheduling.Client
import serialization.KeyFormat
import serialization.ProtoRegistry
import support.StringFormatter
import time.Manager
import util.ThreadFactory
import util.Util
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The four slots are untyped, and each method casts them to the type it needs. A slot must hold
 * that type before the method runs, or the cast throws ClassCastException.
 */
class Dispatcher : Provider<Any> {
  @JvmField
  var executorService: Any? = null
  @JvmField
  var runningAsyncCalls: Any? = null
  @JvmField
  var runningSyncCalls: Any? = null
  @JvmField
  var readyAsyncCalls: Any? = null

  constructor()

  // Mode 4 sets up the three call queues; any other mode clears the slots and keeps only a queue.
  constructor(mode: Int) {
    when (mode) {
      4 -> {
        readyAsyncCalls = ArrayDeque<Any?>()
        runningAsyncCalls = ArrayDeque<Any?>()
        runningSyncCalls = ArrayDeque<Any?>()
      }
      else -> {
        executorService = null
        runningAsyncCalls = null
        runningSyncCalls = null
        readyAsyncCalls = ArrayDeque<Any?>()
      }
    }
  }

  @Throws(GeneralSecurityException::class)
  fun addPrimitive(fullPrimitive: Any?, primitive: Any?, key: KeyInfo, isPrimary: Boolean) {
    @Suppress("UNCHECKED_CAST")
    val primitives = runningAsyncCalls as ConcurrentHashMap<PrimitiveKey, List<PrimitiveEntry>>?
    if (primitives == null) {
      // A null map in runningAsyncCalls means primitives can no longer be added.
      throw IllegalStateException("addPrimitive cannot be called after build")
    }
    if (fullPrimitive == null && primitive == null) {
      throw GeneralSecurityException("at least one of the `fullPrimitive` or `primitive` must be set")
    }
    if (key.status() != KeyStatus.ENABLED) {
      throw GeneralSecurityException("only ENABLED key is allowed")
    }
    val keyId: Int? = key.keyId()
    // RAW keys carry no id requirement. All other prefix types require the key id.
    val idRequirement = if (key.outputPrefixType() == OutputPrefixType.RAW) null else keyId
    val parsedKey = ProtoRegistry.globalInstance.parseKey(
      KeyFormat.create(
        key.keyData().typeUrl(), key.keyData().value(), key.keyData().keyMaterialType(),
        key.outputPrefixType(), idRequirement
      )
    )
    // Prefix chosen by the output prefix type's ordinal.
    val prefix: ByteArray = when (key.outputPrefixType().ordinal) {
      // The prefix is 5 bytes: a marker byte followed by the key id in big-endian order. For
      // example, id 0x01020304 gives 01 01 02 03 04.
      1 -> ByteBuffer.allocate(5).put(1.toByte()).putInt(key.keyId()).array()
      2 -> ByteBuffer.allocate(5).put(0.toByte()).putInt(key.keyId()).array()
      // This prefix type adds no bytes.
      3 -> OutputPrefix.EMPTY
      4 -> ByteBuffer.allocate(5).put(0.toByte()).putInt(key.keyId()).array()
      else -> throw GeneralSecurityException("unknown output prefix type")
    }
    val entry = PrimitiveEntry(
      fullPrimitive, primitive, prefix, key.status(), key.outputPrefixType(),
      key.keyId(), key.keyData().typeUrl(), parsedKey
    )
    val entries = ArrayList<PrimitiveEntry>()
    entries.add(entry)
    val identifier = entry.identifier
    // The identifier is copied so that later changes to the entry's array cannot alter the map
    // key.
    val primitiveKey = PrimitiveKey(if (identifier != null) Arrays.copyOf(identifier, identifier.size) else null)
    val previous = primitives.put(primitiveKey, Collections.unmodifiableList(entries))
    // Entries with the same prefix are kept together in insertion order. Each stored list is
    // unmodifiable, so a merged list replaces the old one instead of changing it.
    if (previous != null) {
      val merged = ArrayList<PrimitiveEntry>()
      merged.addAll(previous)
      merged.add(entry)
      primitives.put(primitiveKey, Collections.unmodifiableList(merged))
    }
    if (isPrimary) {
      // Only one primary is allowed, and a second one throws.
      if ((runningSyncCalls as PrimitiveEntry?) != null) {
        throw IllegalStateException("you cannot set two primary primitives")
      }
      runningSyncCalls = entry
    }
  }

  @Throws(GeneralSecurityException::class)
  fun build(): HkdfParams {
    val keySize = executorService as Int?
    if (keySize == null) {
      throw GeneralSecurityException("key size is not set")
    }
    // All four parameters must be set before any range is checked.
    if ((runningAsyncCalls as Int?) == null) {
      throw GeneralSecurityException("tag size is not set")
    }
    if ((runningSyncCalls as HashType?) == null) {
      throw GeneralSecurityException("hash type is not set")
    }
    if ((readyAsyncCalls as HashType?) == null) {
      throw GeneralSecurityException("variant is not set")
    }
    // The key must be at least 16 bytes.
    if (keySize < 16) {
      throw InvalidAlgorithmParameterException(
        String.format("Invalid key size in bytes %d; must be at least 16 bytes", executorService as Int?)
      )
    }
    val tagSize = runningAsyncCalls as Int
    val hashType = runningSyncCalls as HashType?
    if (tagSize < 10) {
      throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; must be at least 10 bytes", tagSize))
    }
    if (hashType === HashType.SHA1) {
      if (tagSize > 20) {
        throw GeneralSecurityException(
          String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSize)
        )
      }
    } else if (hashType === HashType.SHA224) {
      if (tagSize > 28) {
        throw GeneralSecurityException(
          String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSize)
        )
      }
    } else if (hashType === HashType.SHA256) {
      if (tagSize > 32) {
        throw GeneralSecurityException(
          String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSize)
        )
      }
    } else if (hashType === HashType.SHA384) {
      if (tagSize > 48) {
        throw GeneralSecurityException(
          String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSize)
        )
      }
    } else {
      if (hashType !== HashType.SHA512) {
        throw GeneralSecurityException("unknown hash type; must be SHA256, SHA384 or SHA512")
      }
      if (tagSize > 64) {
        throw GeneralSecurityException(
          String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSize)
        )
      }
    }
    return HkdfParams(
      executorService as Int?, runningAsyncCalls as Int?,
      readyAsyncCalls as HashType?, runningSyncCalls as HashType?
    )
  }

  fun finished(call: RealCall) {
    @Suppress("UNCHECKED_CAST")
    val calls = runningSyncCalls as ArrayDeque<Any?>
    synchronized(this) {
      // Finishing a call that is not in the running deque throws AssertionError.
      if (!calls.remove(call)) {
        throw AssertionError("Call wasn't in-flight!")
      }
    }

    val readyCalls = ArrayList<Any?>()
    synchronized(this) {
      val i = (readyAsyncCalls as ArrayDeque<*>).iterator()
      if (i.hasNext()) {
        StringFormatter.verify(i.next())
        if ((runningAsyncCalls as ArrayDeque<*>).size < 64) {
          throw NullPointerException()
        }
      }
      synchronized(this) {
        (runningAsyncCalls as ArrayDeque<*>).size
        (runningSyncCalls as ArrayDeque<*>).size
      }
    }

    if (readyCalls.size > 0) {
      StringFormatter.verify(readyCalls[0])
      synchronized(this) {
        if ((executorService as ThreadPoolExecutor?) == null) {
          // The executor is created once, under the lock. It has no core threads and no upper
          // thread limit, and idle threads end after 60 s. The SynchronousQueue hands each task
          // directly to a thread.
          executorService = ThreadPoolExecutor(
            0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS,
            SynchronousQueue<Runnable>(), ThreadFactory("${Util.clientName} Dispatcher", false)
          )
        }
      }
      throw NullPointerException()
    }
  }

  fun hasAccessNetworkStatePermission(context: Context): Boolean {
    // The permission check runs once, and the result is cached in this slot. Here 0 means granted.
    if ((runningSyncCalls as Boolean?) == null) {
      runningSyncCalls = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == 0
    }
    if (!(runningAsyncCalls as Boolean)) {
      Log.isLoggable("FirebaseMessaging", 3)
    }
    return runningSyncCalls as Boolean
  }

  fun hasWakeLockPermission(context: Context): Boolean {
    // The wake-lock result is cached in runningAsyncCalls after the first check.
    if ((runningAsyncCalls as Boolean?) == null) {
      runningAsyncCalls = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == 0
    }
    if (!(runningAsyncCalls as Boolean)) {
      Log.isLoggable("FirebaseMessaging", 3)
    }
    return runningAsyncCalls as Boolean
  }

  /**
   * Each call resolves all four providers and returns a new Client.
   */
  override fun get(): Any {
    val context = (executorService as InstanceProvider<*>).get() as Context
    val store = (runningAsyncCalls as InstanceProvider<*>).get() as StoreSource
    val builder = (runningSyncCalls as InstanceProvider<*>).get() as Builder
    @Suppress("UNUSED_VARIABLE")
    val manager = (readyAsyncCalls as InstanceProvider<*>).get() as Manager
    return Client(context, store, builder)
  }

  companion object {
    @JvmField
    var instance: Dispatcher? = null

    @JvmStatic
    fun getInstance(): Dispatcher = synchronized(Dispatcher::class.java) {
      var current = instance
      if (current == null) {
        // The shared instance uses mode 0, so only readyAsyncCalls holds a queue.
        current = Dispatcher(0)
        instance = current
      }
      current
    }
  }

}
