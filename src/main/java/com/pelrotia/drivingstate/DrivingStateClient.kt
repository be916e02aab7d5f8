package com.pelrotia.drivingstate

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Parcel

import com.pelrotia.coreapi.input.DrivingState
import com.pelrotia.engine.log
import com.pelrotia.engine.logw

/**
 * Listens for Android Auto's driving state through its `IAppDecorService` binder
 * (`com.google.android.gms.car.IAppDecorService`).
 *
 * Connection flow:
 *
 *  1. `bindService(Intent(gearhead-pkg, gearhead appdecor.AppDecorService))`.
 *  2. `onServiceConnected` gives an `IAppDecorServiceProvider`. Call its transaction **1**
 *     (oneway) with our [readyCallback] binder,
 *     descriptor `com.google.android.gms.car.IAppDecorServiceProvider`.
 *  3. Android Auto delivers an `IAppDecorService` binder to our `readyCallback.onTransact` txn 1.
 *     With that binder, call its transaction **3** (register) with our [callback] binder,
 *     descriptor `com.google.android.gms.car.IAppDecorService`. Transaction **4** unregisters it.
 *  4. Android Auto pushes driving-status updates into [callback]'s `onTransact` txn codes:
 *       - txn 1: int (0 = parked, nonzero = driving)
 *       - txn 2: boolean (meaning unknown, logged and ignored)
 *       - txn 3: boolean (true = parked, false = driving)
 *
 * All transactions below catch `Throwable` -- failures are logged and reported as `false`.
 */
object DrivingStateClient {
    private const val TAG = "KM_DrivingState"
    private const val GEARHEAD_PKG = "com.google.android.projection.gearhead"
    private const val APP_DECOR_SERVICE = "com.google.android.gearhead.appdecor.AppDecorService"
    private const val SERVICE_DESCRIPTOR = "com.google.android.gms.car.IAppDecorService"
    private const val PROVIDER_DESCRIPTOR = "com.google.android.gms.car.IAppDecorServiceProvider"
    private const val READY_DESCRIPTOR = "com.google.android.gms.car.IAppDecorServiceReadyCallback"
    private const val CALLBACK_DESCRIPTOR = "com.google.android.gms.car.IDrivingStatusCallback"

    /**
     * These codes only mean something per descriptor: code 1 is a different call on the provider,
     * the ready callback and the status callback.
     */
    private const val TX_PROVIDER_SET_READY_CALLBACK = 1
    private const val TX_READY_ON_SERVICE = 1
    private const val TX_REGISTER = 3
    private const val TX_UNREGISTER = 4
    private const val TX_ON_STATUS_INT = 1
    private const val TX_ON_FLAG_B = 2   // boolean second signal (purpose unknown)
    private const val TX_ON_FLAG_C = 3   // boolean third factor (true = parked)

    // All the mutable binder state below is touched from binder-thread callbacks and the caller's thread.
    private val lock = Any()
    /**
     * Volatile because binder threads read it outside the lock.
     */
    @Volatile private var listener: ((DrivingState) -> Unit)? = null
    private var connection: ServiceConnection? = null
    private var provider: IBinder? = null
    private var service: IBinder? = null

    private val callback = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                // Answers descriptor queries so the remote side can check which interface this
                // binder implements.
                IBinder.INTERFACE_TRANSACTION -> {
                    reply?.writeString(CALLBACK_DESCRIPTOR)
                    return true
                }
                TX_ON_STATUS_INT -> {
                    // Throws if the interface token does not match, so a wrong caller never
                    // reaches the listener.
                    data.enforceInterface(CALLBACK_DESCRIPTOR)
                    val status = data.readInt()
                    // 0 == parked (not driving); any other value == driving.
                    val state = if (status == 0) DrivingState.PARKED else DrivingState.DRIVING
                    log(TAG, "onDrivingStatus int=$status (0x${Integer.toHexString(status)}) -> $state")
                    // Runs on a binder thread, so onState must not assume the main thread.
                    listener?.invoke(state)
                    return true
                }
                // Purpose unknown: logged only, not acted on.
                TX_ON_FLAG_B -> {
                    data.enforceInterface(CALLBACK_DESCRIPTOR)
                    log(TAG, "onCallbackB bool=${data.readInt() != 0} (meaning unknown, ignored)")
                    return true
                }
                TX_ON_FLAG_C -> {
                    data.enforceInterface(CALLBACK_DESCRIPTOR)
                    // The boolean arrives as an int, and any nonzero value counts as true.
                    val flag = data.readInt() != 0
                    // true is treated as parked, false as driving.
                    log(TAG, "onCallbackC bool=$flag -> ${if (flag) DrivingState.PARKED else DrivingState.DRIVING}")
                    listener?.invoke(if (flag) DrivingState.PARKED else DrivingState.DRIVING)
                    return true
                }
                else -> logw(TAG, "unhandled callback transaction code=$code")
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags)
        }
    }

    // Android Auto calls this when the decor service is ready and hands us an IAppDecorService binder.
    private val readyCallback = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                IBinder.INTERFACE_TRANSACTION -> {
                    reply?.writeString(READY_DESCRIPTOR)
                    return true
                }
                TX_READY_ON_SERVICE -> {
                    data.enforceInterface(READY_DESCRIPTOR)
                    val svc = data.readStrongBinder()
                    // The reply is written before the null check, so the caller gets a normal
                    // reply even when no service arrives.
                    reply?.writeNoException()
                    if (svc == null) {
                        logw(TAG, "ready callback delivered a null decor service")
                        return true
                    }
                    // The binder is kept even if registering fails, so stop() will still try to
                    // unregister it.
                    synchronized(lock) {
                        service = svc
                        if (transactCallback(svc, SERVICE_DESCRIPTOR, TX_REGISTER)) {
                            log(TAG, "registered driving-status callback")
                        }
                    }
                    return true
                }
                else -> logw(TAG, "unhandled ready-callback transaction code=$code")
            }
            return super.onTransact(code, data, reply, flags)
        }
    }

    /** Issues a transaction carrying [payload] as a strong binder. Failures are logged and return false. */
    private fun transactCallback(binder: IBinder, descriptor: String, code: Int, payload: IBinder = callback, oneway: Boolean = false): Boolean {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        // Both parcels are recycled in finally on every path. The reply is obtained even for
        // oneway calls.
        try {
            data.writeInterfaceToken(descriptor)
            data.writeStrongBinder(payload)
            // Oneway calls have no reply to read. Two-way calls rethrow the remote exception
            // through readException, and it is caught here and returned as false.
            if (oneway) binder.transact(code, data, null, IBinder.FLAG_ONEWAY) else { binder.transact(code, data, reply, 0); reply.readException() }
            return true
        } catch (t: Throwable) {
            logw(TAG, "transaction $code failed", t)
            return false
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Binds Android Auto's decor service and starts delivering driving state to [onState].
     * Returns false if the service could not be bound (e.g. Android Auto's decor service isn't up).
     */
    fun start(context: Context, onState: (DrivingState) -> Unit): Boolean {
        synchronized(lock) {
            // A second start keeps the first listener and ignores the new onState.
            if (connection != null) return true
            listener = onState
            val conn = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    synchronized(lock) {
                        provider = binder
                        // A null binder is still stored, and then nothing is sent.
                        if (binder == null) return
                        // Oneway, so the connection callback does not wait for Android Auto.
                        if (transactCallback(binder, PROVIDER_DESCRIPTOR, TX_PROVIDER_SET_READY_CALLBACK, readyCallback, oneway = true)) {
                            log(TAG, "provider bound, waiting for decor service")
                        }
                    }
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    synchronized(lock) {
                        provider = null
                        // The connection and listener are kept, so start() still returns early and
                        // updates resume once Android Auto reconnects and sends a new service.
                        service = null
                    }
                    log(TAG, "service disconnected")
                }
            }
            val bound = try {
                // Flags 0 do not create the service, so binding only succeeds if Android Auto is
                // already running it.
                context.applicationContext.bindService(
                    Intent().setComponent(android.content.ComponentName(GEARHEAD_PKG, APP_DECOR_SERVICE)),
                    conn, 0
                )
            } catch (t: Throwable) {
                logw(TAG, "bindService threw", t); false
            }
            if (!bound) {
                log(TAG, "not bound (Android Auto's decor service not up yet?)")
                listener = null
                // A failed bind is still unbound. Errors here are ignored.
                runCatching { context.applicationContext.unbindService(conn) }
                return false
            }
            // Recorded only on success, so a later start() can try again.
            connection = conn
            return true
        }
    }

    /** Unregister and unbind. Safe to call repeatedly. */
    fun stop(context: Context) {
        synchronized(lock) {
            val conn = connection ?: return
            // Unregistering happens only once a decor service was delivered. A failure is logged
            // and cleanup continues.
            service?.let { transactCallback(it, SERVICE_DESCRIPTOR, TX_UNREGISTER) }
            runCatching { context.applicationContext.unbindService(conn) }
                .onFailure { logw(TAG, "unbindService failed", it) }
            connection = null
            provider = null
            service = null
            // Callbacks that arrive after stop see a null listener and are dropped.
            listener = null
            log(TAG, "stopped")
        }
    }
}
