/*
 * Runs the projection display session behind an IMirrorManager stub: binder calls post to the main
 * handler, which writes the session fields, while calls into the App's shell manager run on one
 * daemon executor. onCreateDisplay either reuses a display kept alive or tears down the old
 * session, binds ShellManagerService and arms a watchdog. The connection fetches attach and config
 * on the executor and posts back to onShellManagerReady, which creates the virtual display and
 * reports its id to the listener. Generations and tickets from ProjectionBindingState let late
 * callbacks of an old binding drop out.
 */
package com.pelrotia.engine

import android.app.ActivityThread
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.hardware.display.DisplayManagerGlobal
import android.hardware.input.InputManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.Display
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceControl
import com.pelrotia.BuildConfig
import com.pelrotia.coreapi.CoreConst
import com.pelrotia.coreapi.config.ApkFreshness
import com.pelrotia.coreapi.config.KeepAliveSeconds
import com.pelrotia.coreapi.config.MirrorEnabled
import com.pelrotia.coreapi.prefs.MapPrefs
import com.pelrotia.engine.hook.AndroidHook.ProjectionDisplayGroup
import com.pelrotia.service.IShellManager
import com.pelrotia.service.ShellManagerService
import com.pelrotia.ui.aa.AaVirtualDisplayAdapter
import com.pelrotia.ui.aa.BindWatchdogAction
import com.pelrotia.ui.aa.BindWatchdogPolicy
import com.pelrotia.ui.aa.ProjectionBindingState
import com.pelrotia.ui.aa.ProjectionDisplayReuse
import com.pelrotia.ui.aa.ProjectionInputMode
import com.pelrotia.ui.aa.addMirror
import com.pelrotia.ui.aa.bringAppToFront
import com.pelrotia.ui.aa.dispatchProjectionInput
import com.pelrotia.ui.aa.launchHomeApp
import com.pelrotia.ui.aa.moveSecondTaskToFront
import com.pelrotia.ui.aa.moveTaskId
import com.pelrotia.ui.aa.moveTaskToFront
import com.pelrotia.ui.aa.removeMirror
import com.pelrotia.ui.aa.removeTask
import com.pelrotia.ui.aa.showRecents
import com.pelrotia.ui.aa.startActivity
import com.pelrotia.ui.aa.startLauncher
import com.pelrotia.ui.aa.startTaskId
import com.pelrotia.ui.aa.toggleRecents
import com.pelrotia.ui.window.DisplayWindow
import com.pelrotia.ui.window.KeepAlivePolicy
import java.util.concurrent.Executors

/**
 * Picks what to tear down: the window if there is one, else the adapter alone.
 */
internal fun projectionTeardownTarget(
    hasAdapter: Boolean,
    hasWindow: Boolean,
): ProjectionTeardownTarget = when {
    // Example: adapter and window both present gives WINDOW, since the window takes the display
    // down with it; an adapter alone gives ADAPTER_ONLY.
    hasWindow -> ProjectionTeardownTarget.WINDOW
    hasAdapter -> ProjectionTeardownTarget.ADAPTER_ONLY
    else -> ProjectionTeardownTarget.NONE
}

/**
 * Only the current, not yet destroyed adapter may install the projection window.
 */
internal fun shouldInstallProjectionWindow(
    currentAdapter: Any?,
    candidateAdapter: Any,
    candidateDestroyed: Boolean,
): Boolean = currentAdapter === candidateAdapter && !candidateDestroyed

/**
 * A client death is acted on only when no client is recorded any more; see trackClient.
 */
internal fun shouldProcessProjectionClientDeath(hasCurrentClient: Boolean): Boolean = !hasCurrentClient

/**
 * The mirror engine inside system_server, published to the App's :projection process through the
 * broker. It binds the App's ShellManagerService for the projection session (attach, frozen
 * config), creates the projection display through [AaVirtualDisplayAdapter] and hands every other
 * call to that adapter.
 */
class MirrorService private constructor() : IMirrorManager.Stub() {

    /** One onCreateDisplay call waiting for the App's shell manager. */
    private class DisplayRequest(
        val width: Int,
        val height: Int,
        val densityDpi: Int,
        val listener: IVirtualDisplayCreatedListener,
        val callingPid: Int,
    )

    /**
     * Main-looper handler; session changes are posted here, so they run one at a time in posting
     * order.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * One daemon thread, so attach, config reads and detach calls into the App run in submission
     * order and never block the main thread.
     */
    private val session = Executors.newSingleThreadExecutor { r -> Thread(r, "KmDisplay-session").apply { isDaemon = true } }
    /**
     * Issues the tickets and generations that tell stale connection callbacks and watchdogs apart
     * from current ones.
     */
    private val binding = ProjectionBindingState()

    // Set on the main thread only; binder threads read the adapter.
    @Volatile
    private var adapter: AaVirtualDisplayAdapter? = null
    private var window: DisplayWindow? = null
    /**
     * The creation request waiting for the shell manager; cleared once answered or torn down.
     */
    private var request: DisplayRequest? = null
    private var shellManager: IShellManager? = null
    private var connection: ServiceConnection? = null
    /**
     * Binder of the listener last handed a display; its death leads to projectionGone.
     */
    private var client: IBinder? = null
    private var clientDeath: IBinder.DeathRecipient? = null
    /**
     * Flipped from binder threads by toggleDisplayPower; reset to true for each new display.
     */
    @Volatile
    private var displayOn = true

    /**
     * An adapter flagged destroyed counts as none, so forwarded calls become no-ops.
     */
    private fun current(): AaVirtualDisplayAdapter? = adapter?.takeUnless { it.mDestroyed }

    override fun onCreateDisplay(width: Int, height: Int, densityDpi: Int, listener: IVirtualDisplayCreatedListener) {
        log(TAG, "onCreateDisplay(${width}x$height dpi=$densityDpi)")
        // The calling pid is read here on the binder thread; inside the posted block it would no
        // longer name the caller.
        val pending = DisplayRequest(width, height, densityDpi, listener, Binder.getCallingPid())
        mainHandler.post {
            if (reuseKeptDisplay(pending)) return@post
            // One projection display at a time: a new request replaces the previous session.
            teardown("new display requested")
            // The ticket names this bind attempt for the watchdog below and for expireWatchdog on
            // failure.
            val ticket = binding.beginBinding()
            request = pending
            // A refused bind answers the listener at once with INVALID_DISPLAY and arms no
            // watchdog.
            if (!bindShellManager()) {
                binding.expireWatchdog(ticket)
                request = null
                deliver(pending.listener, Display.INVALID_DISPLAY, false)
                return@post
            }
            // If the shell manager is not ready within 10 s, onBindTimeout decides what to do with
            // this ticket.
            mainHandler.postDelayed({ onBindTimeout(ticket) }, BIND_TIMEOUT_MS)
        }
    }

    override fun onDestroyDisplay() {
        mainHandler.post { projectionGone("onDestroyDisplay") }
    }

    /** Android Auto went away: the phone windows keep the display for the keep-alive, else it goes now. */
    private fun projectionGone(reason: String) {
        val kept = window
        // A keep-alive already running is left alone.
        if (kept?.mDestroyJob != null) return
        val seconds = KeepAliveSeconds.get(config)
        // shouldSkipKeepAlive gets sessionReusable() != false, so an unreadable state (null)
        // counts as reusable here while reuseKeptDisplay demands true; with null the display may
        // be kept, yet a returning request still gets a new one.
        if (kept == null || KeepAlivePolicy.shouldSkipKeepAlive(seconds, sessionReusable() != false)) return teardown(reason)
        log(TAG, "$reason: keeping display ${kept.displayAdapter.mDisplayId} alive for ${seconds}s")
        // sessionReusable is handed over as a function, not as a value read now.
        kept.startKeepAlive(seconds, ::sessionReusable)
    }

    /**
     * Android Auto came back during a keep-alive of a session that may be reused: the kept display
     * goes on, resized when the car asks for another size, with the same shell manager binding.
     */
    private fun reuseKeptDisplay(pending: DisplayRequest): Boolean {
        // Only a display whose keep-alive is running and whose session is known reusable (true,
        // not null) is taken over.
        val kept = window?.takeIf { it.mDestroyJob != null && sessionReusable() == true } ?: return false
        kept.cancelKeepAlive()
        val display = kept.displayAdapter
        // Same width, height and dpi keep the display as it is; any difference resizes it in
        // place, e.g. a kept 1280x720 display asked for 1920x1080 is resized.
        val reuse = if (pending.width == display.mWidth && pending.height == display.mHeight && pending.densityDpi == display.mDensityDpi) {
            ProjectionDisplayReuse.SESSION_RECONNECT
        } else {
            display.resize(pending.width, pending.height, pending.densityDpi)
            ProjectionDisplayReuse.RESIZE
        }
        log(TAG, "display ${display.mDisplayId} kept for the returning projection ($reuse, ${pending.width}x${pending.height} dpi=${pending.densityDpi})")
        // The new listener becomes the tracked client; the existing shell manager binding is kept,
        // not rebound.
        trackClient(pending.listener.asBinder(), pending.callingPid)
        deliver(pending.listener, display.mDisplayId, true)
        return true
    }

    /**
     * Whether the session may outlive Android Auto: not once this APK was replaced since boot or
     * the App's mirror switch changed; null when that can't be read.
     */
    private fun sessionReusable(): Boolean? = runCatching {
        // This APK's lastUpdateTime, compared with wall time and uptime to tell whether it was
        // replaced since boot.
        val updated = systemContext.packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, 0).lastUpdateTime
        val replaced = ApkFreshness.replacedSinceBoot(updated, System.currentTimeMillis(), SystemClock.elapsedRealtime())
        // With no shell manager bound, checkNotNull throws if the check runs, and the whole result
        // becomes null.
        KeepAlivePolicy.sessionReusable(replaced) { checkNotNull(shellManager).isMirrorEnabledLive }
    }.onFailure { logw(TAG, "keep-alive: session reuse unreadable", it) }.getOrNull()

    private fun bindShellManager(): Boolean {
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // Null means this connection belongs to a binding no longer awaited, so it is
                // ignored.
                val generation = binding.onConnected() ?: return
                val manager = IShellManager.Stub.asInterface(service)
                // Binder calls into the App run off the main thread: attach may ensure the session.
                session.execute {
                    // A failed attach is logged and the session goes on.
                    runCatching { manager.projectionAttached() }
                        .onFailure { logw(TAG, "projection attach failed; continuing with the frozen config", it) }
                    // Config arrives as XML; prefs are null when fetching or parsing fails.
                    val prefs = runCatching { MapPrefs.fromXml(manager.projectionConfigXml) }
                        .onFailure { logw(TAG, "projection config unavailable", it) }.getOrNull()
                    // Back to the main thread with the generation, so onShellManagerReady can
                    // reject it if the binding moved on.
                    mainHandler.post { onShellManagerReady(generation, manager, prefs) }
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                logw(TAG, "App shell manager disconnected; waiting for it to come back")
                // An existing display stays up without a shell manager until it reconnects.
                shellManager = null
                current()?.mShellManager = null
                // A ticket means the binding now waits for the system to reconnect; the same 10 s
                // watchdog then applies.
                binding.awaitAutomaticReconnect()?.let { ticket ->
                    mainHandler.postDelayed({ onBindTimeout(ticket) }, BIND_TIMEOUT_MS)
                }
            }
        }
        val intent = Intent(ShellManagerService::class.java.name).setPackage("com.pelrotia.auto")
        val bound = runCatching {
            // Binds for this process's own user through the system context.
            systemContext.bindServiceAsUser(intent, conn, Context.BIND_AUTO_CREATE, Process.myUserHandle())
        }.onFailure { logw(TAG, "bindService(ShellManagerService) threw", it) }.getOrDefault(false)
        if (bound) {
            // Kept only when bound, so unbindShellManager unbinds only a bound connection.
            connection = conn
        } else {
            logw(TAG, "bindService(ShellManagerService) returned false")
            // A failed bind is still unbound, so the system context keeps no connection of it.
            runCatching { systemContext.unbindService(conn) }
        }
        return bound
    }

    private fun onShellManagerReady(generation: Long, manager: IShellManager, prefs: SharedPreferences?) {
        // A generation the binding no longer initializes, such as one from before a teardown, is
        // dropped.
        if (!binding.isInitializing(generation)) return
        shellManager = manager
        // Frozen for the session; projectionGone reads its keep-alive seconds and the window
        // decision below its mirror switch.
        config = prefs
        // A reconnect keeps the display that is already there.
        current()?.let {
            it.mShellManager = manager
            binding.markReady(generation)
            log(TAG, "App shell manager reconnected for display ${it.mDisplayId}")
            return
        }
        // The request may already be gone, e.g. answered by the watchdog, and then nothing is
        // created.
        val pending = request ?: return
        request = null
        // Armed before the display is created and disarmed on failure and in teardown, so arm and
        // disarm pair up.
        ProjectionDisplayGroup.arm()
        val created = AaVirtualDisplayAdapter(systemContext)
        val id = runCatching { created.createDisplay(pending.width, pending.height, pending.densityDpi, null) }
            .getOrElse {
                loge(TAG, "createVirtualDisplay failed", it)
                // Failure unwinds in order: destroy, disarm, fail the generation, unbind, then
                // answer the listener.
                created.destroy()
                ProjectionDisplayGroup.disarm()
                binding.failInitialization(generation)
                unbindShellManager()
                deliver(pending.listener, Display.INVALID_DISPLAY, false)
                return
            }
        created.mShellManager = manager
        // adapter is set before the listener hears the id, so calls arriving right after delivery
        // find it.
        adapter = created
        displayId = id
        displayOn = true
        binding.markReady(generation)
        reportDisplayGroup(id)
        // Tracked before delivery so the client's death is noticed from the start.
        trackClient(pending.listener.asBinder(), pending.callingPid)
        deliver(pending.listener, id, true)
        // The phone-side windows follow the mirror switch of the frozen config.
        if (MirrorEnabled.get(prefs)) mainHandler.post { installWindow(created) }
    }

    private fun installWindow(candidate: AaVirtualDisplayAdapter) {
        // Runs on a later turn of the main loop; if a teardown or new display came in between, the
        // candidate is no longer current and nothing is shown.
        if (!shouldInstallProjectionWindow(adapter, candidate, candidate.mDestroyed)) return
        // The close callback tears down only while this window is still installed, so a window
        // already replaced or cleared does nothing.
        val created = DisplayWindow(systemContext, candidate) {
            // Closed from the phone (exit, keep-alive over): the session goes with the windows.
            if (window?.displayAdapter === candidate) {
                window = null
                teardown("phone windows closed")
            }
        }
        // window is recorded only when show succeeds; a failed show leaves the display without
        // phone windows.
        runCatching { created.show() }
            .onSuccess { window = created }
            .onFailure { logw(TAG, "phone windows for display ${candidate.mDisplayId} could not be shown", it) }
    }

    private fun onBindTimeout(ticket: ProjectionBindingState.Ticket) {
        // Decided from whether a display exists and whether this ticket is still awaited.
        when (BindWatchdogPolicy.onTimeout(current() != null, binding.isStillWaiting(ticket))) {
            BindWatchdogAction.IGNORE -> Unit
            BindWatchdogAction.LOG_AND_KEEP_SESSION ->
                logw(TAG, "App shell manager not back after ${BIND_TIMEOUT_MS}ms; the display stays up")
            BindWatchdogAction.FAIL_CLOSED -> {
                // false means the ticket was already resolved, so nothing is undone.
                if (!binding.expireWatchdog(ticket)) return
                logw(TAG, "App shell manager not bound after ${BIND_TIMEOUT_MS}ms; no display")
                unbindShellManager()
                // The waiting listener, if any, gets INVALID_DISPLAY.
                request?.let { deliver(it.listener, Display.INVALID_DISPLAY, false) }
                request = null
            }
        }
    }

    private fun reportDisplayGroup(id: Int) {
        // Compares the projection display's group with the default display's group and the claimed
        // group name; the outcome only picks the log level and text.
        val outcome = DisplayGroupPolicy.judgeProjectionGroup(
            displayGroupId(id),
            displayGroupId(Display.DEFAULT_DISPLAY),
            ProjectionDisplayGroup.claimedDisplay()?.let(DisplayGroupPolicy::groupNameFor),
            ProjectionDisplayGroup.anchorsAvailable(),
            Build.VERSION.SDK_INT,
        )
        if (outcome.warn) logw(TAG, "display $id: ${outcome.explanation}") else log(TAG, "display $id: ${outcome.explanation}")
    }

    /**
     * Null when the display info cannot be read.
     */
    private fun displayGroupId(id: Int): Int? =
        runCatching { DisplayManagerGlobal.getInstance().getDisplayInfo(id)?.displayGroupId }.getOrNull()

    /** Holds the :projection process up while it shows the display and tears down when it dies. */
    private fun trackClient(token: IBinder, pid: Int) {
        // The priority anchor is held even if the death link below fails.
        ProjectionPriorityAnchor.hold(token, pid)
        val recipient = IBinder.DeathRecipient {
            mainHandler.post {
                // Only the token that died is cleared. Example: after reuse, client B is tracked;
                // A's later death leaves client = B, so the session is kept.
                if (client === token) client = null
                if (shouldProcessProjectionClientDeath(client != null)) projectionGone("projection client died")
            }
        }
        // linkToDeath throws for a dead token, which is then not recorded as client.
        if (runCatching { token.linkToDeath(recipient, 0) }.isSuccess) {
            client = token
            clientDeath = recipient
        }
    }

    private fun teardown(reason: String) {
        // Unlinked first so the old client's death cannot post another projectionGone.
        client?.let { token -> clientDeath?.let { runCatching { token.unlinkToDeath(it, 0) } } }
        client = null
        clientDeath = null
        request = null
        val current = adapter
        val currentWindow = window
        // Fields are cleared before anything is destroyed, so a window close callback fired during
        // finishDestroy finds no window and does not re-enter teardown.
        adapter = null
        window = null
        displayId = Display.INVALID_DISPLAY
        when (projectionTeardownTarget(hasAdapter = current != null, hasWindow = currentWindow != null)) {
            // No display: only the binding is dropped, with no log, disarm, anchor release or
            // detach.
            ProjectionTeardownTarget.NONE -> {
                unbindShellManager()
                return
            }
            // The windows take the display down with them.
            ProjectionTeardownTarget.WINDOW -> currentWindow?.finishDestroy()
            ProjectionTeardownTarget.ADAPTER_ONLY -> current?.destroy()
        }
        log(TAG, "projection display torn down ($reason)")
        ProjectionDisplayGroup.disarm()
        ProjectionPriorityAnchor.release(reason)
        // shellManager is read before unbindShellManager clears it; detach runs on the session
        // executor after any earlier attach.
        shellManager?.let { manager ->
            session.execute {
                runCatching { manager.projectionDetached() }.onFailure { logw(TAG, "projection detach failed", it) }
            }
        }
        unbindShellManager()
    }

    private fun unbindShellManager() {
        binding.close()
        shellManager = null
        connection?.let { conn -> runCatching { systemContext.unbindService(conn) } }
        connection = null
    }

    private fun deliver(listener: IVirtualDisplayCreatedListener, id: Int, available: Boolean) {
        // A listener that already died only produces a warning.
        runCatching { listener.onAvailableDisplay(id, available) }
            .onFailure { logw(TAG, "display listener gone before display $id was delivered", it) }
    }

    /** Injects [event] on the projection display; false when there is none or injection failed. */
    private fun inject(event: InputEvent, id: Int): Boolean = runCatching {
        // The event is retargeted to the projection display; async mode returns without waiting
        // for dispatch.
        when (event) {
            is KeyEvent -> event.setDisplayId(id)
            is MotionEvent -> event.setDisplayId(id)
        }
        (systemContext.getSystemService(Context.INPUT_SERVICE) as InputManager)
            .injectInputEvent(event, INJECT_INPUT_EVENT_MODE_ASYNC)
    }.onFailure { logw(TAG, "input injection on display $id failed", it) }.getOrDefault(false)

    override fun addMirror(surfaceControl: SurfaceControl) {
        current()?.addMirror(surfaceControl)
    }

    override fun removeMirror(surfaceControl: SurfaceControl) {
        current()?.removeMirror(surfaceControl)
    }

    override fun bringAppToFront(packageName: String, userId: Int) {
        current()?.bringAppToFront(packageName, userId)
    }

    /**
     * Same path as bringAppToFront, returning its Boolean.
     */
    override fun bringShortcutAppToFront(packageName: String, userId: Int): Boolean =
        current()?.bringAppToFront(packageName, userId) ?: false

    override fun handleBack() {
        // Back is sent as a key press on the display.
        current()?.pressKey(KeyEvent.KEYCODE_BACK)
    }

    override fun handleHome() {
        // Home from navigation and from touch differ only in the input mode passed to
        // dispatchProjectionInput.
        current()?.dispatchProjectionInput(ProjectionInputMode.NAVIGATION) { a, _ -> a.launchHomeApp() }
    }

    override fun handleHomeFromTouch() {
        current()?.dispatchProjectionInput(ProjectionInputMode.TOUCH) { a, _ -> a.launchHomeApp() }
    }

    override fun injectKeyEvent(keyCode: Int, action: Int, metaState: Int, downTime: Long, eventTime: Long): Boolean {
        val id = current()?.mDisplayId ?: return false
        // Built with the virtual keyboard device and keyboard source, with no repeat, scancode or
        // flags.
        return inject(
            KeyEvent(downTime, eventTime, action, keyCode, 0, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD),
            id,
        )
    }

    /**
     * Ready only with a live adapter whose display id is valid.
     */
    override fun isProjectionReady(): Boolean = current()?.let { it.mDisplayId != Display.INVALID_DISPLAY } ?: false

    /** The :projection client took the binder from the broker; the broker's binding can go. */
    override fun mirrorBinderAcquired(): Boolean {
        // The pid is read on the binder thread; the true result is what MirrorManager takes as
        // acknowledgement.
        MirrorBrokerPublisher.onHandoffComplete(Binder.getCallingPid())
        return true
    }

    override fun moveSecondTaskToFront() {
        current()?.moveSecondTaskToFront()
    }

    override fun moveTaskId(taskId: Int, isVirtualDisplay: Boolean) {
        current()?.moveTaskId(taskId, isVirtualDisplay)
    }

    override fun moveTaskToFront(taskId: Int) {
        current()?.moveTaskToFront(taskId)
    }

    override fun openShortcutApp(packageName: String, userId: Int): Boolean =
        current()?.startActivity(packageName, userId) ?: false

    override fun pressKey(action: Int) {
        current()?.pressKey(action)
    }

    override fun removeTask(taskId: Int) {
        current()?.removeTask(taskId)
    }

    override fun setDisplaySurface(surface: Surface?) {
        current()?.setSurface(surface)
    }

    override fun showRecents() {
        current()?.dispatchProjectionInput(ProjectionInputMode.TOUCH) { a, update -> a.showRecents(update) }
    }

    override fun startActivity(packageName: String, userId: Int) {
        current()?.startActivity(packageName, userId)
    }

    override fun startLauncher() {
        current()?.startLauncher()
    }

    override fun startTaskId(taskId: Int, packageName: String, userId: Int) {
        current()?.startTaskId(taskId, packageName, userId)
    }

    override fun toast(msg: String) {
        // Needs no display, so it works without a session.
        TipUtil.showToastRaw(msg)
    }

    override fun toggleDisplayPower() {
        // Each call flips between on and off, starting from on for a new display.
        val current = current() ?: return
        displayOn = !displayOn
        runCatching { current.mVirtualDisplay.setDisplayState(displayOn) }
            .onFailure { logw(TAG, "toggleDisplayPower failed", it) }
    }

    override fun toggleRecents() {
        current()?.dispatchProjectionInput(ProjectionInputMode.TOUCH) { a, update -> a.toggleRecents(update) }
    }

    override fun toggleRecentsForNavigation() {
        current()?.dispatchProjectionInput(ProjectionInputMode.NAVIGATION) { a, update -> a.toggleRecents(update) }
    }

    override fun touch(motionEvent: MotionEvent) {
        // Touch events are injected on the adapter's display under TOUCH mode.
        current()?.dispatchProjectionInput(ProjectionInputMode.TOUCH) { a, _ -> inject(motionEvent, a.mDisplayId) }
    }

    companion object {
        private const val TAG = "KM_MirrorService"
        /**
         * Used for both the first bind and an automatic reconnect.
         */
        private const val BIND_TIMEOUT_MS = 10_000L
        /** InputManager.INJECT_INPUT_EVENT_MODE_ASYNC. */
        private const val INJECT_INPUT_EVENT_MODE_ASYNC = 0

        /**
         * Lazily created singleton; the constructor is private.
         */
        @JvmStatic
        val instance: MirrorService by lazy { MirrorService() }

        /**
         * Holds the system UI context once systemReady claims it.
         */
        private val ready = DispatchOnce<Context>()

        /** system_server's system UI context; throws until [systemReady] ran. */
        @JvmStatic
        val systemContext: Context
            get() = ready.value() ?: throw IllegalStateException("system_server is not ready yet")

        /** Id of the projection display, or INVALID_DISPLAY. */
        @JvmStatic
        @Volatile
        var displayId: Int = Display.INVALID_DISPLAY
            private set

        /** The projection config frozen for the current session. */
        @JvmStatic
        @Volatile
        var config: SharedPreferences? = null
            private set

        /** Called once system_server is ready; later calls do nothing. */
        @JvmStatic
        fun systemReady() {
            // The module's resources are looked up under the App's id (ModuleThemedContext, module colours).
            CoreConst.setApplicationIdForProcess(BuildConfig.APPLICATION_ID)
            // No context yet: return without claiming, so systemContext keeps throwing.
            val context = resolveSystemUiContext({ ActivityThread.currentActivityThread() }) { systemUiContext } ?: return
            ready.claim(context, "systemReady")
            ready.runOnce { _, source -> log(TAG, "mirror service ready ($source); display ${DisplayGroupPolicy.DISPLAY_NAME_PREFIX}* on demand") }
        }
    }
}
