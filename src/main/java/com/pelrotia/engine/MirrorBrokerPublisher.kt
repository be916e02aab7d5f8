/*
 * Runs in a process that holds the system context and hands the MirrorService binder to the
 * projection app. It does this by binding that app's ShellManagerService and calling
 * publishMirrorManager on it. start launches a thread that waits for the package service, and
 * initialize resolves the app uid before another thread waits for boot and starts the gate. The
 * gate runs pollRound repeatedly under a supervisor: each round scans /proc for the projection
 * process running as that uid, asks MirrorBrokerPolicy whether to bind or release, and idles while
 * a served or incompatible client stays alive. Each binding carries a generation in
 * MirrorBrokerBindingState, so late connection callbacks, watchdogs and publication results check
 * it before acting. onHandoffComplete, called with the pid that acknowledged the binder, completes
 * the handoff and unbinds.
 */
package com.pelrotia.engine

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.IPackageManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.os.ServiceManager
import android.os.SystemProperties
import android.os.UserHandle
import com.pelrotia.BuildConfig
import com.pelrotia.config.KmInjectConst
import com.pelrotia.service.IShellManager
import com.pelrotia.service.ShellManagerService
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Publishes the MirrorService binder to the projection client from the system context,
 * by binding the app's ShellManagerService broker and calling publishMirrorManager on it.
 */
object MirrorBrokerPublisher {
    private const val TAG = "KM_Broker"
    /**
     * Passed to BrokerGateLoop as its limit on consecutive failing rounds.
     */
    private const val MAX_CONSECUTIVE_ROUND_FAILURES = 30
    /**
     * The supervisor's restart limit; onGateStopped prints it as the denominator of the restart
     * count.
     */
    private const val MAX_GATE_RESTARTS = 5
    private const val GATE_RESTART_BACKOFF_MS = 2_000L

    /**
     * Holds the active binding with its generation and client, plus the served and incompatible
     * clients that pollRound and onHandoffComplete consult.
     */
    private val state = MirrorBrokerBindingState<ServiceConnection>()
    /**
     * submit returns an attempt to start at once or null; complete, called from runPublication's
     * finally, may return another attempt to start.
     */
    private val publicationCalls = LatestSingleFlight<PublicationAttempt>()
    /**
     * Latch so a missing system context is logged once per streak; bindBroker re-arms it once the
     * context is available.
     */
    private val systemContextMissingLogged = AtomicBoolean(false)
    // Last resolved app uid, used to detect a reinstall after boot.
    private val lastResolvedAppUid = AtomicInteger(-1)
    // Latches so that repeated failures are logged once until the next success.
    private val uidFailureLogged = AtomicBoolean(false)
    private val uidMismatchLogged = AtomicBoolean(false)

    /** One publication request for a bound broker generation. */
    data class PublicationAttempt(
        val generation: Long,
        val client: ClientIdentity,
        val manager: IShellManager
    )

    /**
     * Watchdog body. cancelBindWatchdog interrupts the sleep, which ends the thread without
     * releasing anything. Otherwise, after BIND_CONNECT_TIMEOUT_MS it releases the generation, but
     * only if the state still reports its handoff as timed out.
     */
    private fun awaitHandoffTimeout(generation: Long, client: ClientIdentity) {
        try {
            Thread.sleep(MirrorBrokerPolicy.BIND_CONNECT_TIMEOUT_MS)
        } catch (_: InterruptedException) {
            // A successful handoff cancels this timeout.
            return
        }
        if (state.isHandoffTimedOut(generation)) {
            logw(TAG, "mirror broker handoff did not complete within " +
                "30000ms for $client; rebinding")
            releaseBinding(generation, "handoff timeout")
        }
    }

    /**
     * Runs on its own thread. A false result marks the generation incompatible and unbinds it,
     * after which pollRound idles until that client process is gone. A true result marks it
     * published, and a throw releases the generation so a later round binds again.
     */
    private fun runPublication(attempt: PublicationAttempt) {
        try {
            // Drops an attempt whose generation was released while it waited to run.
            if (!state.isActive(attempt.generation)) return
            if (!attempt.manager.publishMirrorManager(MirrorService.instance)) {
                val current = state.markIncompatible(attempt.generation)
                if (current != null) {
                    logw(TAG, "app broker does not support acknowledged mirror publication " +
                        "for ${attempt.client}; waiting for process replacement")
                    unbind(current, "incompatible app broker")
                }
            } else if (state.markPublished(attempt.generation)) {
                log(TAG, "mirror manager published for projection client ${attempt.client}")
            } else {
                log(TAG, "mirror manager publication completed after generation " +
                    attempt.generation + " was released")
            }
        } catch (t: Throwable) {
            logw(TAG, "mirror manager publication failed for ${attempt.client}; broker will retry", t)
            releaseBinding(attempt.generation, "publication failed")
        } finally {
            // Run the latest attempt submitted while this one was in flight.
            publicationCalls.complete()?.let(::startPublication)
        }
    }

    /**
     * Runs the binder call on a daemon thread rather than on the thread that delivered
     * onServiceConnected.
     */
    private fun startPublication(attempt: PublicationAttempt) {
        Thread { runPublication(attempt) }.apply {
            isDaemon = true; name = "KmDisplay-broker-publish"
        }.start()
    }

    /**
     * Written by the discovery thread and read by gate rounds and onHandoffComplete; null until
     * initialize succeeds, and reset to null when initialize fails.
     */
    @Volatile
    private var packageManager: IPackageManager? = null
    /**
     * Set only after boot settles; startGate refuses to start before that.
     */
    @Volatile
    private var bootReady: Boolean = false

    /**
     * Generation paired with its watchdog thread, guarded by watchdogLock; starting a new watchdog
     * interrupts the previous one, so at most one is recorded.
     */
    private var bindWatchdog: Pair<Long, Thread>? = null
    private val watchdogLock = Any()
    private val lifecycleLock = Any()
    /**
     * True while a gate poll thread runs; set under lifecycleLock in startGate and cleared in
     * runGatePoll's finally.
     */
    @Volatile
    private var polling = false
    /**
     * Read and set under lifecycleLock so start launches discovery only once.
     */
    private var started = false


    /**
     * systemContext can throw while it is not ready; that case becomes null here.
     */
    private fun getSystemContext(): Context? = kotlin.runCatching { MirrorService.systemContext }.getOrNull()

    /** Uid of the installed projection package, or -1 if it cannot be resolved. */
    @Suppress("DEPRECATION")
    private fun projectionUid(): Int {
        // Before initialize stores a package manager, or after a failed one, the uid is -1 and no
        // process can match.
        val pm = packageManager ?: return -1
        // Query as the system, not as the current binder caller.
        val token = Binder.clearCallingIdentity()
        // From SDK 33 the flags argument is a long, so the overload is picked by version; both
        // pass flags 0 and user 0.
        return try {
            (if (Build.VERSION.SDK_INT >= 33) pm.getPackageUid("com.pelrotia.auto", 0L, 0)
            else pm.getPackageUid("com.pelrotia.auto", 0, 0)).also { uid ->
                // A successful resolution re-arms the failure log and checks for a reinstall.
                if (uid >= 0) {
                    uidFailureLogged.set(false)
                    // For example, previous 10123 and new 10145 logs the change once; every later
                    // round resolves the uid afresh, so the new install is the one matched.
                    val previous = lastResolvedAppUid.getAndSet(uid)
                    if (previous >= 0 && previous != uid) {
                        logw(
                            TAG, "projection client uid changed $previous -> $uid; the app was " +
                                "reinstalled after this boot, serving the new install"
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            // Logged once per failure streak; a successful resolution re-arms it.
            if (uidFailureLogged.compareAndSet(false, true)) {
                logw(
                    TAG, "resolve app uid failed; " +
                        "the gate will ask again each round until it succeeds", t
                )
            }
            -1
        } finally {
            // Runs on success and on a throw, so the binder identity is always restored.
            Binder.restoreCallingIdentity(token)
        }
    }

    /** Scans /proc for the projection process running as [expectedUid]. */
    private fun currentClient(expectedUid: Int): ClientIdentity? {
        // Returns the first matching pid in listing order; null when /proc cannot be listed or
        // nothing matches.
        val proc = File("/proc")
        proc.listFiles()?.forEach { entry ->
            if (entry.name.firstOrNull()?.isDigit() != true) return@forEach
            val pid = entry.name.toIntOrNull() ?: return@forEach
            readClientIdentity(pid, expectedUid)?.let { return it }
        }
        return null
    }

    /**
     * Identity of [pid] if it is the projection process and runs as exactly [expectedUid].
     */
    private fun readClientIdentity(pid: Int, expectedUid: Int): ClientIdentity? {
        // A negative uid means the package was not resolved, so no pid can count as the client.
        if (expectedUid < 0) return null
        // A process that exited or cannot be read yields null rather than an error.
        val cmdline = runCatching { File("/proc/$pid/cmdline").readBytes() }.getOrNull() ?: return null
        // The process name ends at the first NUL byte.
        val cmdlineLength = cmdline.indexOfFirst { it == 0.toByte() }.let { if (it < 0) cmdline.size else it }
        // An empty cmdline, as kernel threads have, gives length 0 and is skipped.
        if (cmdlineLength == 0) return null
        val processName = String(cmdline, 0, cmdlineLength, Charsets.UTF_8)
        // The cheap name check runs before reading status, so most pids cost one file read.
        if (processName != KmInjectConst.PROJECTION_PROCESS) return null
        val uid = readProcUid(pid) ?: return null
        if (!MirrorBrokerPolicy.isProjectionClient(
                processName, uid, KmInjectConst.PROJECTION_PROCESS, expectedUid
            )
        ) {
            // A same-named process under another uid is logged once until a matching process is
            // seen again.
            if (uidMismatchLogged.compareAndSet(false, true)) {
                logw(
                    TAG, "process $pid is named ${KmInjectConst.PROJECTION_PROCESS} but runs " +
                        "as uid $uid, not our $expectedUid; not serving it"
                )
            }
            return null
        }
        uidMismatchLogged.set(false)
        // The start time lets isClientAlive tell this process from a later one that reuses the
        // pid.
        val startTime = readProcStartTime(pid) ?: return null
        return ClientIdentity(pid, startTime)
    }

    /**
     * The Uid line holds real, effective, saved and filesystem uids separated by whitespace runs.
     */
    private val PROC_STATUS_FIELD_SEPARATOR = "\\s+".toRegex()

    /** Real uid: the first value of the `Uid:` line in `/proc/<pid>/status`. */
    private fun readProcUid(pid: Int): Int? = runCatching {
        // For example, "Uid:\t10123\t10123\t10123\t10123" yields 10123; a missing line or
        // unparsable value gives null.
        File("/proc/$pid/status").useLines { lines ->
            lines.firstOrNull { it.startsWith("Uid:") }
                ?.substringAfter("Uid:")?.trim()
                ?.split(PROC_STATUS_FIELD_SEPARATOR)?.firstOrNull()?.toInt()
        }
    }.getOrNull()

    // Process start time: field 22 of /proc/<pid>/stat, index 19 after the command name.
    private fun readProcStartTime(pid: Int): Long? = runCatching {
        // Splitting after the last ')' keeps a command name with spaces or parentheses from
        // shifting fields. Field 3 is then index 0, so field 22 is index 19. Any read or parse
        // failure gives null.
        File("/proc/$pid/stat").readText()
            .substringAfterLast(')')
            .trim()
            .split(' ')[19]
            .toLong()
    }.getOrNull()

    /**
     * Unbinds only when state.release returns a binding for expectedGeneration; a null result does
     * nothing.
     */
    private fun releaseBinding(expectedGeneration: Long, reason: String) {
        state.release(expectedGeneration)?.let { unbind(it, reason) }
    }

    private fun unbind(
        binding: MirrorBrokerBinding<ServiceConnection>,
        reason: String
    ) {
        // The watchdog is cancelled first so it cannot fire for a generation that is already gone.
        cancelBindWatchdog(binding.generation)
        // Without a system context nothing can be unbound, so only the watchdog is cancelled.
        val ctx = getSystemContext() ?: return
        // An unbind failure is logged, not thrown, so callers continue.
        kotlin.runCatching { ctx.unbindService(binding.connection) }
            .onFailure { logw(TAG, "broker unbind failed ($reason)", it) }
        log(TAG, "broker binding generation ${binding.generation} released ($reason)")
    }

    private fun bindBroker(client: ClientIdentity) {
        val ctxResult = kotlin.runCatching { MirrorService.systemContext }
        val ctxFailure = ctxResult.exceptionOrNull()
        // A missing context is logged once per streak; later calls return quietly until the
        // context appears.
        if (ctxFailure != null && systemContextMissingLogged.compareAndSet(false, true))
            logw(TAG, "system context is not ready; delaying broker bind for $client", ctxFailure)
        val ctx = ctxResult.getOrNull() ?: return
        systemContextMissingLogged.set(false)
        // The connection is built before reserve assigns the generation, so callbacks read it from
        // this holder, which stays -1 until set below.
        val generationHolder = AtomicLong(-1L)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val generation = generationHolder.get()
                // Callbacks for a released or older generation are ignored.
                val current = state.snapshot().active ?: return
                if (current.generation != generation) return
                // A null result from submit means no thread is started here for this attempt.
                publicationCalls.submit(
                    PublicationAttempt(generation, client, IShellManager.Stub.asInterface(service))
                )?.let(::startPublication)
            }
            // Each loss releases only this connection's generation; the gate binds again on a
            // later round.
            override fun onServiceDisconnected(name: ComponentName) {
                logw(TAG, "mirror broker service disconnected for $client; rebinding")
                releaseBinding(generationHolder.get(), "service disconnected")
            }
            override fun onBindingDied(name: ComponentName) {
                logw(TAG, "mirror broker binding died for $client; rebinding")
                releaseBinding(generationHolder.get(), "binding died")
            }
            override fun onNullBinding(name: ComponentName) {
                logw(TAG, "mirror broker returned a null binding for $client; rebinding")
                releaseBinding(generationHolder.get(), "null binding")
            }
        }

        // A null reservation ends the call with nothing bound.
        val binding = state.reserve(client, connection) ?: return
        generationHolder.set(binding.generation)
        // The action is the broker service's class name; the package pins it to the projection app.
        val intent = Intent(ShellManagerService::class.java.name).apply {
            `package` = "com.pelrotia.auto"
        }
        // A throw from bindService is logged and treated like a false result.
        val bindResult = runCatching {
            bindServiceForSystemUser(ctx, intent, connection)
        }.onFailure {
            logw(TAG, "bindService(ShellManagerService) threw for $client", it)
        }.getOrDefault(false)
        if (!bindResult) {
            logw(TAG, "bindService(ShellManagerService) returned false for $client; broker will retry")
            // The reservation is dropped and the connection unregistered, since the system context
            // may still hold it. No watchdog has started yet.
            state.release(binding.generation)
            kotlin.runCatching { ctx.unbindService(connection) }
            return
        }
        log(TAG, "projection client $client detected; broker binding started")
        // The watchdog starts only after bindService accepted the request.
        startBindWatchdog(client, binding.generation)
    }

    /**
     * Binds as the current process user. `bindServiceAsUser` is hidden API, so it is
     * looked up by reflection; plain `bindService` is the fallback when that fails.
     */
    private fun bindServiceForSystemUser(
        context: Context,
        intent: Intent,
        connection: ServiceConnection
    ): Boolean = runCatching {
        // The hidden method takes intent, connection, flags and a UserHandle. Any reflection
        // failure, or a result that is not a Boolean, falls back to plain bindService with the
        // same flags.
        Context::class.java
            .getMethod("bindServiceAsUser", Intent::class.java, ServiceConnection::class.java,
                Int::class.javaPrimitiveType, UserHandle::class.java)
            .invoke(context, intent, connection, Context.BIND_AUTO_CREATE, Process.myUserHandle()) as Boolean
    }.getOrElse {
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /** Cancels the watchdog of the given generation, if it is the current one. */
    private fun cancelBindWatchdog(generation: Long) {
        // The thread is taken out under the lock and interrupted outside it. A missing or
        // other-generation watchdog returns from the method without interrupting anything.
        val watchdog = synchronized(watchdogLock) {
            val current = bindWatchdog ?: return
            if (current.first != generation) return
            bindWatchdog = null
            current.second
        }
        watchdog.interrupt()
    }

    private fun startBindWatchdog(client: ClientIdentity, generation: Long) {
        // The thread is created outside the lock and started only inside it, after the generation
        // check.
        val watchdog = Thread { awaitHandoffTimeout(generation, client) }.apply {
            isDaemon = true
            name = "KmDisplay-broker-watchdog"
        }
        synchronized(watchdogLock) {
            // If the generation was released before the lock was taken, the thread is never
            // started.
            if (!state.isActive(generation)) return
            bindWatchdog?.second?.interrupt()
            bindWatchdog = generation to watchdog
            watchdog.start()
        }
    }

    /** Called by the gate supervisor when the gate stops; releases any active binding. */
    private fun onGateStopped(t: Throwable, consecutive: Int, exhausted: Boolean) {
        // Any active binding is released so a restarted gate begins from a clean binding state.
        state.snapshot().active?.let { releaseBinding(it.generation, "broker gate stopped") }
        // When not exhausted and consecutive is 0, the message reads "(1/5)".
        if (exhausted) loge(
            TAG, "broker gate stopped $consecutive time(s) and will not be restarted; " +
                "projection bootstrap is unavailable until the next boot", t
        )
        else loge(
            TAG, "broker gate stopped; restarting it " +
                "(${consecutive + 1}/${MAX_GATE_RESTARTS})", t
        )
    }
    private fun logGateRoundFailure(t: Throwable, consecutive: Int, firstConsecutiveFailure: Boolean) {
        // The first failure of a streak gets a full stack trace; later ones log only the count and
        // exception class.
        if (firstConsecutiveFailure) {
            loge(TAG, "broker gate round failed; the gate keeps polling", t)
        } else {
            loge(
                TAG, "broker gate round still failing ($consecutive consecutive): " +
                    t.javaClass.name
            )
        }
    }
    private fun startGate() {
        synchronized(lifecycleLock) {
            // Keeps a single gate thread, and none before boot has settled.
            if (polling || !bootReady) return
            polling = true
        }
        Thread { runGatePoll() }.apply {
            isDaemon = true; name = "KmDisplay-broker-gate-poll"
        }.start()
    }

    /** Runs the gate under a supervisor that restarts it a limited number of times. */
    private fun runGatePoll() {
        log(TAG, "broker gate poll started")
        try {
            BrokerGateSupervisor(
                maxGateRestarts = MAX_GATE_RESTARTS,
                gateRestartBackoffMs = GATE_RESTART_BACKOFF_MS,
                runGate = { runGate() },
                onFailure = ::onGateStopped,
                sleepMs = { delayMs -> Thread.sleep(delayMs) },
            ).run()
        } finally {
            // Cleared even if the supervisor throws, so a later startGate call is not blocked.
            polling = false
        }
    }
    private fun runGate() {
        // Rounds are two seconds apart by default; each round gets the previous round's dormant
        // flag and returns the next one with its delay.
        BrokerGateLoop(
            pollDelayMs = 2_000L,
            maxConsecutiveFailures = MAX_CONSECUTIVE_ROUND_FAILURES,
            runRound = { wasDormant -> pollRound(wasDormant) },
            sleepMs = { delayMs -> Thread.sleep(delayMs) },
            onFailure = ::logGateRoundFailure,
        ).run()
    }

    /**
     * One gate round: idles while the owning client is alive, clears dead clients,
     * then scans /proc and binds or releases as the policy decides.
     */
    private fun pollRound(wasDormant: Boolean): GateRound {
        val endpoints = state.snapshot()
        val servedClient = endpoints.servedClient
        val incompatibleClient = endpoints.incompatibleClient
        // A served client takes precedence over an incompatible one as the owner.
        val ownedClient = servedClient ?: incompatibleClient
        val ownedClientAlive = ownedClient != null && isClientAlive(ownedClient)
        val activeClient = endpoints.active?.client
        if (MirrorBrokerPolicy.canSkipScan(ownedClient, ownedClientAlive, activeClient)) {
            // Only log when entering the idle state.
            if (!wasDormant) {
                if (servedClient != null) {
                    log(TAG, "projection client $servedClient already holds the mirror binder; broker gate idling")
                } else {
                    log(TAG, "projection client $incompatibleClient uses an incompatible app broker; waiting for process replacement")
                }
            }
            // Returning dormant true makes the next round skip the idle log.
            return GateRound(true, MirrorBrokerPolicy.IDLE_POLL_INTERVAL_MS)
        }
        // A dead served client is cleared before scanning, so the policy can bind its replacement.
        if (servedClient != null && !isClientAlive(servedClient)) {
            state.clearServed(servedClient)
            if (wasDormant)
                log(TAG, "served projection client is gone; broker gate resumed scanning")
        }
        if (incompatibleClient != null && !isClientAlive(incompatibleClient)) {
            state.clearIncompatible(incompatibleClient)
            if (wasDormant)
                log(TAG, "incompatible projection client is gone; broker gate resumed scanning")
        }
        // The uid is resolved each round; on failure the dormant flag is kept and the delay comes
        // from the policy.
        val uid = projectionUid()
        if (uid < 0) {
            return GateRound(wasDormant, MirrorBrokerPolicy.nextPollDelayMs(state.snapshot().active?.client))
        }
        val scanClient = currentClient(uid)
        // A fresh snapshot is taken because the clears above may have changed the state.
        val currentEndpoints = state.snapshot()
        val currentServedClient = currentEndpoints.servedClient
        val currentActiveClient = currentEndpoints.active?.client
        val currentIncompatibleClient = currentEndpoints.incompatibleClient
        val pollOutcome = MirrorBrokerPolicy.step(
            scanClient,
            currentServedClient,
            currentActiveClient,
            currentIncompatibleClient
        )
        when (pollOutcome.action) {
            MirrorBrokerAction.NONE -> Unit
            // A BIND decision with no scanned client does nothing.
            MirrorBrokerAction.BIND -> if (scanClient != null) bindBroker(scanClient)
            MirrorBrokerAction.RELEASE ->
                currentEndpoints.active?.let {
                    releaseBinding(it.generation, "projection client changed")
                }
        }
        // A scanning round always reports not dormant.
        return GateRound(false, MirrorBrokerPolicy.nextPollDelayMs(state.snapshot().active?.client))
    }

    /** A client is alive while its pid still has the recorded start time. */
    private fun isClientAlive(client: ClientIdentity): Boolean = readProcStartTime(client.pid) == client.startTime

    // Waits for boot to complete, then starts the gate.
    private fun bootAndStartGate() {
        kotlin.runCatching {
            // Polls the boot property every 500 ms, then waits the settle delay.
            while (SystemProperties.get("sys.boot_completed", "0") != "1") Thread.sleep(500)
            Thread.sleep(MirrorBrokerPolicy.BOOT_SETTLE_DELAY_MS)
            bootReady = true
            log(TAG, "boot settled; starting exact projection-client broker gate")
            startGate()
        }.onFailure {
            // Any failure, including an interrupted sleep, leaves the gate unstarted.
            loge(TAG, "broker gate bootstrap failed; the gate never started and projection is unavailable until the next boot", it)
        }
    }

    /** Polls until the package service is available and initialization succeeds. */
    private fun discoverPackageService() {
        // Retries every two seconds until initialize succeeds; the return inside runCatching
        // leaves the function.
        while (true) {
            kotlin.runCatching {
                // The package service may not be registered yet early in boot, giving a null
                // service.
                val service = IPackageManager.Stub.asInterface(ServiceManager.getService("package"))
                if (service != null && initialize(service)) return
            }.onFailure { logw(TAG, "package service discovery failed; broker will retry", it) }
            Thread.sleep(2_000)
        }
    }

    /**
     * The caller is identified from /proc by pid, so only the projection process under the
     * resolved uid is accepted.
     */
    fun onHandoffComplete(callingPid: Int) {
        // The caller must itself be the projection client.
        val client = readClientIdentity(callingPid, projectionUid()).also {
            if (it == null) {
                logw(TAG, "ignoring mirror binder handoff from non-projection pid=$callingPid")
                return
            }
        } ?: return
        // state decides whether this client already holds the binder, is rejected against the
        // active one, or completes the handoff.
        val handoff = state.completeHandoff(client)
        when (handoff.outcome) {
            MirrorBrokerHandoffOutcome.ALREADY_SERVED -> Unit
            MirrorBrokerHandoffOutcome.REJECTED -> {
                val active = state.snapshot().active?.client
                logw(TAG, "ignoring mirror binder handoff from $client; active projection is $active")
            }
            MirrorBrokerHandoffOutcome.ACCEPTED -> {
                log(TAG, "projection client $client acquired mirror binder")
                // An accepted handoff unbinds the binding returned with it, which also cancels its
                // watchdog.
                handoff.release?.let { unbind(it, "handoff complete") }
            }
        }
    }

    private fun initialize(systemPackageManager: IPackageManager): Boolean {
        log(TAG, "Initialize mirror broker - Version ${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})")
        // Stored before projectionUid because that method reads the field.
        packageManager = systemPackageManager
        val startupUid = projectionUid()
        if (startupUid < 0) {
            // Reset so the failed attempt leaves no package manager and discoverPackageService
            // retries.
            packageManager = null
            logw(TAG, "register: app uid resolved to $startupUid; broker will retry")
            return false
        }
        log(TAG, "projection uid=$startupUid service uid=${Process.myUid()}")
        // Runs once, because discoverPackageService stops calling initialize after the first
        // success.
        Thread { bootAndStartGate() }.apply {
            isDaemon = true; name = "KmDisplay-broker-gate"
        }.start()
        return true
    }

    /**
     * Safe to call repeatedly; only the first call starts discovery.
     */
    fun start() {
        synchronized(lifecycleLock) {
            if (started) return
            started = true
        }
        Thread { discoverPackageService() }.apply {
            isDaemon = true; name = "KmDisplay-broker-service-wait"
        }.start()
    }
}
