/*
 * Gives this process an IMirrorManager whose calls go to a remote mirror service fetched from a
 * ShellManagerService broker. Each forwarded call reads the service getter, which returns the held
 * entry or drives acquisition: bind the broker when needed, ask it for the published service,
 * install that in a death-tracked slot and acknowledge with mirrorBinderAcquired, after which the
 * broker connection is unbound. Until then forwarded calls do nothing and Boolean ones return
 * false. A failed display request can clear the slot so the next call starts over, and prefetch
 * runs the same acquisition early on a background thread.
 */
package com.pelrotia.engine

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceControl
import com.pelrotia.app
import com.pelrotia.coreapi.KmLog
import com.pelrotia.service.IShellManager
import com.pelrotia.service.ShellManagerService
import java.io.Closeable
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

object MirrorManager : IMirrorManager {
    private const val TAG = "KM_MirrorManager"
    // Optional transaction code for touch-specific Home; older mirror services lack it.
    private const val TRANSACTION_HANDLE_HOME_FROM_TOUCH = IMirrorManager.Stub.TRANSACTION_handleHomeFromTouch
    // Delay between broker prefetch attempts.
    private const val PREFETCH_RETRY_MS: Long = 400
    /**
     * clientRetryAttempts(400): the window is 30000 + 5400 = 35400 ms, (35400 - 1 + 400) / 400 =
     * 89, plus one gives 90 attempts, about 36 s of 400 ms sleeps.
     */
    private val PREFETCH_MAX_ATTEMPTS = MirrorBrokerPolicy.clientRetryAttempts(PREFETCH_RETRY_MS)
    /**
     * One broker connection; broker is written by connection callbacks and read by whichever
     * thread asks for the service, hence volatile.
     */
    internal class BrokerBinding {
        // Assigned in ensureBrokerBinding before the binding enters its slot, so a later
        // releaseBrokerBinding finds it initialized.
        lateinit var connection: ServiceConnection

        @Volatile
        var broker: IShellManager? = null
    }

    /**
     * remote is the raw interface, proxy the logging wrapper every forwarded call goes through,
     * binder the identity used for the death link and for comparing entries.
     */
    internal data class AcquiredService(
        val remote: IMirrorManager,
        val proxy: IMirrorManager,
        val binder: IBinder,
    )

    /**
     * Only serializes the check-and-set of prefetching in prefetch.
     */
    private val serviceLock = Any()
    /**
     * The link callback registers a death recipient that calls invalidate and returns a Closeable
     * that unlinks it; two entries count as the same owner only when they share one binder object.
     */
    private val acquiredServices =
        DeathTrackedSlot<AcquiredService>(
            link = { service, invalidate ->
                val recipient = IBinder.DeathRecipient { invalidate() }
                service.binder.linkToDeath(
                    recipient,
                    0,
                )
                Closeable { runCatching { service.binder.unlinkToDeath(recipient, 0) } }
            },
            isAlive = { service -> service.binder.isBinderAlive },
            sameOwner = { left, right -> left.binder === right.binder },
            release = { _ ->
                brokerWaitingLogged = false
                KmLog.e(TAG, "Binder died")
            },
        )
    /**
     * No death link and always reported alive, so nothing here removes a broker binding except the
     * clear calls in releaseBrokerBinding and after a failed bindService.
     */
    private val brokerBindings =
        DeathTrackedSlot<BrokerBinding>(
            link = { _, _ -> Closeable {} },
            isAlive = { true },
        )

    /**
     * Set true under serviceLock by prefetch and reset by the prefetch thread as it ends, so at
     * most one prefetch thread runs at a time.
     */
    @Volatile
    private var prefetching = false

    /**
     * Limits the "no published service yet" message to once per wait; reset after an acquisition,
     * the slot's release callback, or a display failure that dropped the service.
     */
    @Volatile
    private var brokerWaitingLogged = false

    private fun createDisplayOn(
        width: Int,
        height: Int,
        densityDpi: Int,
        listener: IVirtualDisplayCreatedListener,
        service: AcquiredService,
    ) {
        // Goes through the logging proxy, so the remote call's own exception reaches
        // deliverExactly.
        service.proxy.onCreateDisplay(width, height, densityDpi, listener)
    }

    private fun handleDisplayFailure(
        service: AcquiredService,
        error: Throwable,
    ) {
        // The service is dropped only when shouldInvalidateMirrorService returns true for this
        // binder state and error and clear still finds this same entry; a service already replaced
        // by another acquisition stays.
        if (
            shouldInvalidateMirrorService(service.binder.isBinderAlive, error) &&
            acquiredServices.clear(service)
        ) {
            brokerWaitingLogged = false
            KmLog.w(
                TAG,
                "display request failed through the acquired mirror Binder; reconnecting",
                error,
            )
        } else {
            KmLog.w(
                TAG,
                "display request was rejected; the acquired mirror Binder remains live",
                error,
            )
        }
    }

    internal fun acquirePublishedService(
        manager: IShellManager,
        binding: BrokerBinding,
    ) {
        // Reading the published service can throw; the broker binding is then released so the next
        // request binds afresh.
        val remote =
            runCatching { manager.mirrorManager }
                .onFailure {
                    KmLog.w(
                        TAG,
                        "mirror broker acquisition failed; the next display request will retry",
                        it,
                    )
                    releaseBrokerBinding(binding)
                }.getOrNull()
        // Null means the broker is bound but nothing is published yet; the binding is kept so a
        // later request can ask again.
        if (remote == null) {
            if (!brokerWaitingLogged) {
                brokerWaitingLogged = true
                KmLog.i(
                    TAG,
                    "mirror broker has no published service yet; waiting for system publication",
                )
            }
            return
        }
        // The dynamic proxy routes every IMirrorManager call through ServiceProxy onto remote.
        val acquired =
            AcquiredService(
                remote = remote,
                proxy =
                    Proxy.newProxyInstance(
                        MirrorManager::class.java.classLoader,
                        arrayOf(IMirrorManager::class.java),
                        ServiceProxy(remote),
                    ) as IMirrorManager,
                binder = remote.asBinder(),
            )
        // If another thread already installed a service, the freshly fetched one is discarded and
        // the existing one is acknowledged instead.
        var active = acquiredServices.current()
        if (active == null) {
            // A throw from installIfEmpty counts as not installed, the same as a lost race.
            val installed =
                runCatching { acquiredServices.installIfEmpty(acquired) }
                    .onFailure {
                        KmLog.w(TAG, "published mirror binder died before it could be acquired", it)
                    }.getOrDefault(false)
            if (!installed) {
                return
            }
            active = acquired
        }
        brokerWaitingLogged = false
        // A throwing acknowledgement counts the same as a false one.
        val acknowledged =
            runCatching { active.remote.mirrorBinderAcquired() }
                .onFailure { KmLog.w(TAG, "mirror broker handoff acknowledgement failed", it) }
                .getOrDefault(false)
        // Only an acknowledged handoff releases the broker; otherwise the service is dropped and
        // the still-connected broker lets the next request try again.
        if (acknowledged) {
            KmLog.i(TAG, "Binder acquired from ShellManagerService broker")
            releaseBrokerBinding(binding)
        } else {
            acquiredServices.clear(active)
        }
    }

    private fun ensureBrokerBinding() {
        // Nothing to bind while a service is held or a broker binding already exists.
        if (acquiredServices.current() != null) {
            return
        }
        if (brokerBindings.current() != null) {
            return
        }
        val binding = BrokerBinding()
        binding.connection =
            object : ServiceConnection {
                override fun onServiceConnected(
                    name: ComponentName,
                    binder: IBinder,
                ) {
                    // Callbacks of a binding that is no longer current are ignored, so a released
                    // connection cannot act for a newer one.
                    if (brokerBindings.current() !== binding) {
                        return
                    }
                    binding.broker = IShellManager.Stub.asInterface(binder)
                    acquirePublishedService(binding.broker ?: return, binding)
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    if (brokerBindings.current() !== binding) {
                        return
                    }
                    // The binding stays installed so the system can reconnect it; only the broker
                    // reference is dropped.
                    binding.broker = null
                    KmLog.w(
                        TAG,
                        "mirror broker service disconnected; waiting for AMS reconnect",
                    )
                }

                override fun onBindingDied(name: ComponentName) {
                    KmLog.w(
                        TAG,
                        "mirror broker binding died; the next display request will rebind",
                    )
                    // releaseBrokerBinding ignores a binding that is no longer current, so a stale
                    // callback here is harmless.
                    releaseBrokerBinding(binding)
                }

                override fun onNullBinding(name: ComponentName) {
                    KmLog.w(
                        TAG,
                        "mirror broker returned a null binding; the next display request will rebind",
                    )
                    releaseBrokerBinding(binding)
                }
            }
        // Installed before bindService so onServiceConnected finds this binding current; losing
        // the race to another thread abandons this one before it is bound.
        if (!brokerBindings.installIfEmpty(binding)) {
            return
        }
        val intent =
            Intent(ShellManagerService::class.java.name).apply {
                setPackage("com.pelrotia.auto")
            }
        val bound =
            runCatching {
                app.applicationContext.bindService(
                    intent,
                    binding.connection,
                    Context.BIND_AUTO_CREATE,
                )
            }.onFailure { KmLog.w(TAG, "bindService(ShellManagerService broker) threw", it) }
                .getOrDefault(false)
        // A refused or throwing bind clears the slot so the next request retries.
        if (!bound) {
            brokerBindings.clear(binding)
            KmLog.w(
                TAG,
                "bindService(ShellManagerService broker) returned false; display request will retry",
            )
        }
    }

    /**
     * Returns the proxy of the acquired mirror service, acquiring it through
     * the ShellManagerService broker when none is current.
     */
    private val service: IMirrorManager?
        get() = getServiceEntry()?.proxy

    /**
     * Returns the held service, else tries to acquire from a connected broker, else starts a
     * broker binding. Binding is asynchronous, so a first call usually returns null and
     * onServiceConnected or a later call completes the acquisition.
     */
    private fun getServiceEntry(): AcquiredService? {
        acquiredServices.current()?.let { return it }
        brokerBindings.current()?.let { binding ->
            binding.broker?.let { acquirePublishedService(it, binding) }
        }
        if (acquiredServices.current() == null) {
            ensureBrokerBinding()
        }
        return acquiredServices.current()
    }

    /**
     * Unbinds the broker connection only if it is still the current binding,
     * so an already released connection cannot unbind a newer one.
     */
    internal fun releaseBrokerBinding(binding: BrokerBinding) {
        // clear succeeds only for the current binding, so each binding is unbound at most once.
        if (brokerBindings.clear(binding)) {
            binding.broker = null
            runCatching {
                app.applicationContext.unbindService(binding.connection)
            }.onFailure { KmLog.w(TAG, "mirror broker unbind failed", it) }
        }
    }

    /**
     * Returns true only when the transaction was executed; a RemoteException
     * yields false.
     */
    private fun android.os.IBinder?.transactOptionalHomeFromTouch(): Boolean {
        // A null binder counts as not executed.
        if (this == null) {
            return false
        }
        val request = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            request.writeInterfaceToken(IMirrorManager.DESCRIPTOR)
            // transact returns false when the remote does not handle this transaction code, which
            // is how an older service without it shows up.
            val executed =
                transact(
                    TRANSACTION_HANDLE_HOME_FROM_TOUCH,
                    request,
                    reply,
                    0,
                )
            if (executed) {
                // Rethrows an exception the remote wrote into the reply.
                reply.readException()
            }
            executed
        } catch (exception: RemoteException) {
            KmLog.w(
                TAG,
                "touch-specific Home transaction failed; using legacy Home until service reconnects",
            )
            false
        } finally {
            // Both parcels go back to the pool on every path.
            request.recycle()
            reply.recycle()
        }
    }

    class ServiceProxy(
        private val obj: IMirrorManager,
    ) : InvocationHandler {
        override fun invoke(
            proxy: Any,
            method: Method,
            args: Array<out Any?>?,
        ): Any? =
            try {
                // Reflection passes null args for no-argument methods; results are logged cut to
                // 20 characters.
                method(obj, *(args ?: arrayOf<Any?>())).also {
                    if (it == null) {
                        KmLog.v(TAG, "Call service method ${method.name}")
                    } else {
                        KmLog.v(
                            TAG,
                            "Call service method ${method.name} with result ${it.toString().take(
                                20,
                            )}",
                        )
                    }
                }
            } catch (e: InvocationTargetException) {
                // Unwraps the reflection wrapper so callers see the remote call's own exception,
                // such as RemoteException.
                throw e.targetException
            }
    }

    override fun addMirror(surfaceControl: SurfaceControl) {
        service?.addMirror(surfaceControl)
    }

    /**
     * Reports the held binder without starting an acquisition, unlike the forwarding methods.
     */
    override fun asBinder(): IBinder? = acquiredServices.current()?.binder

    override fun bringAppToFront(
        packageName: String,
        userId: Int,
    ) {
        service?.bringAppToFront(packageName, userId)
    }

    override fun bringShortcutAppToFront(
        packageName: String,
        userId: Int,
    ): Boolean = service?.bringShortcutAppToFront(packageName, userId) ?: false

    override fun handleBack() {
        service?.handleBack()
    }

    override fun handleHome() {
        service?.handleHome()
    }

    /**
     * Sends the optional touch-specific Home transaction; a service without it
     * only gets a log entry.
     */
    override fun handleHomeFromTouch() {
        val mirrorService = service ?: return
        // asBinder on the proxy returns the remote's binder; false means the code was not executed
        // or a RemoteException occurred.
        if (!mirrorService.asBinder().transactOptionalHomeFromTouch()) {
            KmLog.i(
                TAG,
                "old mirror service has no touch-specific transaction; touch Home ignored until reboot",
            )
        }
    }

    override fun injectKeyEvent(
        keyCode: Int,
        action: Int,
        metaState: Int,
        downTime: Long,
        eventTime: Long,
    ): Boolean = service?.injectKeyEvent(keyCode, action, metaState, downTime, eventTime) ?: false

    /**
     * Like asBinder, only looks at the slot and never starts an acquisition.
     */
    fun isConnected(): Boolean = acquiredServices.current() != null

    override fun isProjectionReady(): Boolean = service?.isProjectionReady() ?: false

    /**
     * Forwarded like any call; the handoff itself is acknowledged on the held remote inside
     * acquirePublishedService.
     */
    override fun mirrorBinderAcquired(): Boolean = service?.mirrorBinderAcquired() ?: false

    override fun moveSecondTaskToFront() {
        service?.moveSecondTaskToFront()
    }

    override fun moveTaskId(
        taskId: Int,
        isVirtualDisplay: Boolean,
    ) {
        service?.moveTaskId(taskId, isVirtualDisplay)
    }

    override fun moveTaskToFront(taskId: Int) {
        service?.moveTaskToFront(taskId)
    }

    override fun onCreateDisplay(
        width: Int,
        height: Int,
        densityDpi: Int,
        listener: IVirtualDisplayCreatedListener,
    ) {
        // The Boolean result of requestCreateDisplay is dropped here.
        requestCreateDisplay(width, height, densityDpi, listener)
    }

    override fun onDestroyDisplay() {
        service?.onDestroyDisplay()
    }

    override fun openShortcutApp(
        packageName: String,
        userId: Int,
    ): Boolean = service?.openShortcutApp(packageName, userId) ?: false

    /**
     * Starts one background thread that waits for the mirror service, unless a
     * service is already acquired or a prefetch is still running.
     */
    fun prefetch() {
        // The check and the flag are set together under serviceLock so two concurrent callers
        // cannot both start a thread.
        synchronized(serviceLock) {
            if (acquiredServices.current() != null || prefetching) {
                return
            }
            prefetching = true
        }
        // Daemon thread, so it never keeps the process alive.
        Thread(::awaitBrokerPrefetch).apply {
            name = "KmDisplay-broker-prefetch"
            isDaemon = true
            start()
        }
    }

    private fun awaitBrokerPrefetch() {
        try {
            repeat(PREFETCH_MAX_ATTEMPTS) {
                // Each service access can itself drive acquisition, so the loop both polls and
                // retries.
                if (service != null) return
                Thread.sleep(PREFETCH_RETRY_MS)
            }
            KmLog.w(
                TAG,
                "mirror broker prefetch timed out; display requests may continue retrying",
            )
        } catch (_: InterruptedException) {
            // Sets the interrupt flag again, since the exception cleared it.
            Thread.currentThread().interrupt()
        } finally {
            // Reset on every exit path so a later prefetch can start.
            prefetching = false
        }
    }

    override fun pressKey(action: Int) {
        service?.pressKey(action)
    }

    override fun removeMirror(surfaceControl: SurfaceControl) {
        service?.removeMirror(surfaceControl)
    }

    override fun removeTask(taskId: Int) {
        service?.removeTask(taskId)
    }

    /**
     * Delivers exactly one display-creation request through the currently
     * acquired service; a failure may invalidate that service.
     */
    fun requestCreateDisplay(
        width: Int,
        height: Int,
        densityDpi: Int,
        listener: IVirtualDisplayCreatedListener,
    ): Boolean =
        deliverExactly(
            target = getServiceEntry(),
            deliver = { createDisplayOn(width, height, densityDpi, listener, it) },
            onFailure = ::handleDisplayFailure,
        )

    override fun setDisplaySurface(surface: Surface?) {
        service?.setDisplaySurface(surface)
    }

    override fun showRecents() {
        service?.showRecents()
    }

    override fun startActivity(
        packageName: String,
        userId: Int,
    ) {
        service?.startActivity(packageName, userId)
    }

    override fun startLauncher() {
        service?.startLauncher()
    }

    override fun startTaskId(
        taskId: Int,
        packageName: String,
        userId: Int,
    ) {
        service?.startTaskId(taskId, packageName, userId)
    }

    override fun toast(msg: String) {
        service?.toast(msg)
    }

    override fun toggleDisplayPower() {
        service?.toggleDisplayPower()
    }

    override fun toggleRecents() {
        service?.toggleRecents()
    }

    override fun toggleRecentsForNavigation() {
        service?.toggleRecentsForNavigation()
    }

    override fun touch(motionEvent: MotionEvent) {
        service?.touch(motionEvent)
    }
}
