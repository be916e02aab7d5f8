package com.pelrotia.ui.aa

import android.content.BroadcastReceiver
import android.content.Context
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceControl
import android.view.WindowManager
import com.pelrotia.coreapi.config.HomeApp
import com.pelrotia.coreapi.config.StartupApp
import com.pelrotia.coreapi.config.WALLPAPER_MODE_CUSTOM
import com.pelrotia.coreapi.config.WALLPAPER_MODE_RENEWAL
import com.pelrotia.coreapi.prefs.EmptyPrefs
import com.pelrotia.coreapi.ui.ProjectionFocusAuthority
import com.pelrotia.databinding.RecentsOverlayBinding
import com.pelrotia.engine.MirrorService
import com.pelrotia.engine.log
import com.pelrotia.engine.util.Instances
import com.pelrotia.service.IShellManager
import com.pelrotia.ui.aa.focus.ProjectionFocusStatePublication
import com.pelrotia.ui.aa.fragment.RecentAppAdapter
import java.util.Collections
import java.util.IdentityHashMap

/** Exact throwable type names treated as rebindable call failures; see [hasTypeInChain]. */
internal val REBINDABLE_CALL_FAILURE_TYPES =
    setOf("android.os.RemoteException")

/**
 * Returns the first distinct, non-null candidate other than [failedTarget] that is
 * launchable; candidates are tried in order.
 */
internal fun firstAvailableProjectionFallback(
    failedTarget: String,
    candidates: List<String?>,
    isLaunchable: (String) -> Boolean,
): String? = candidates.asSequence()
    .filterNotNull()
    .filter { it != failedTarget }
    .distinct()
    .firstOrNull(isLaunchable)

/** Checks every class in the cause chain against [typeNames], stopping at cycles. */
internal fun Throwable.hasTypeInChain(typeNames: Set<String>): Boolean {
    // An identity set stops the loop on a cause cycle even when a throwable overrides equals.
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var cursor: Throwable? = this
    while (cursor != null && seen.add(cursor)) {
        var type: Class<*>? = cursor.javaClass
        // Superclasses are walked too, so subclasses of a listed type such as DeadObjectException
        // also match.
        while (type != null) {
            if (type.name in typeNames) return true
            type = type.superclass
        }
        cursor = cursor.cause
    }
    return false
}

/**
 * Picks the launcher (the configured startup package if launchable, else the fallback if
 * launchable) and the home package (the configured home if launchable, else the launcher).
 */
internal fun resolveProjectionLaunchTargets(
    configuredStartup: String?,
    configuredHome: String?,
    fallbackLauncher: String,
    isLaunchable: (String) -> Boolean,
): ProjectionLaunchTargets {
    // If neither the startup nor the fallback is launchable, the launcher is null, and an
    // unlaunchable home then falls back to null as well.
    val selectedStartup = configuredStartup?.takeIf(isLaunchable)
    val selectedLauncher = selectedStartup
        ?: fallbackLauncher.takeIf(isLaunchable)
    return ProjectionLaunchTargets(
        selectedLauncher,
        configuredHome?.takeIf(isLaunchable) ?: selectedLauncher,
    )
}

/**
 * The car's virtual display (VD) inside system_server: created at the size of the car surface,
 * shows the launch targets, the recents overlay and the wallpaper, and hands focus between the
 * facet bar and the projected content. Owned by MirrorService; the extension files
 * (Tasks, Packages, Recents, Focus, Mirror) hold most of its behaviour.
 */
class AaVirtualDisplayAdapter(val context: Context) {
    @Volatile var mDisplayId: Int = Display.INVALID_DISPLAY
    @Volatile var mDestroyed = false
    lateinit var mVirtualDisplay: VirtualDisplay
    /** Window context on the projection display; the recents overlay is added through it. */
    lateinit var mDisplayWindowContext: Context
    lateinit var mDisplayWindowManager: WindowManager
    val mMainHandler = Handler(Looper.getMainLooper())

    var mHomeApp: String? = null
    var mStartupApp: String? = null
    var mHomeAppTaskId: Int? = null
    var mStartupAppTaskId: Int? = null

    var mLaunchTargetPackageReceiver: BroadcastReceiver? = null
    var mProjectionFocusReceiver: BroadcastReceiver? = null

    val mMirrorLock = Any()
    var mMirrorFirstFire = true
    val mSurfaceControls: MutableMap<SurfaceControl, SurfaceControl> = HashMap()
    val mTransaction = SurfaceControl.Transaction()

    val mProjectionFocusReplayLock = Any()
    var mProjectionFocusAuthority: ProjectionFocusAuthority? = null
    internal val mProjectionFocusPublication = ProjectionFocusStatePublication()
    internal val mProjectionInputCoordinator = ProjectionInputCoordinator(
        log = { message -> log(TAG, message) },
        dispatch = { command -> mMainHandler.post(command) },
    )
    /** The App's shell manager binder; focus state waits in the publication while it is absent. */
    var mShellManager: IShellManager? = null
        set(value) {
            field = value
            if (value != null) resendProjectionFocusState()
        }

    internal val mRecentPreviewCache = ProjectionRecentPreviewCache()
    var mRecentsBinding: RecentsOverlayBinding? = null
    var mRecentsEpoch = 0
    var mRecentsShowing = false
    internal var mRecentsInputMode = ProjectionInputMode.TOUCH
    internal val mRecentsAdapter = RecentAppAdapter(
        // After a switch, or once the last card was swiped away, the overlay closes and, under
        // navigation, the content takes focus.
        onAction = { snapshot ->
            hideRecentsAfterStateUpdate(snapshot) {
                if (snapshot.requestInitialFocus) broadcastContentReadyForFocus(snapshot)
            }
        },
        onSwitch = { taskId, inputMode ->
            dispatchProjectionInput(inputMode) { adapter, _ -> adapter.moveTaskId(taskId, true) }.snapshot
        },
        onClose = { taskId, inputMode ->
            dispatchProjectionInput(inputMode) { adapter, _ ->
                adapter.removeTask(taskId)
                adapter.mRecentPreviewCache.remove(taskId)
            }.snapshot
        },
    )

    private val mWallpaper = ProjectionWallpaperSurface(TAG)
    internal var mWidth = 0
    internal var mHeight = 0
    internal var mDensityDpi = 0

    /** Whether there is anything (startup or Home app) to open on the projection display. */
    val hasLaunchTarget: Boolean
        get() = mStartupApp != null || mHomeApp != null

    /**
     * Creates the projection display at the car surface's size and starts its content; returns
     * its id. [surface] may come later through [setSurface].
     */
    fun createDisplay(width: Int, height: Int, densityDpi: Int, surface: Surface?): Int {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        mVirtualDisplay = dm.createVirtualDisplay(
            "KmDisplay-${System.currentTimeMillis()}",
            width,
            height,
            densityDpi,
            surface,
            projectionDisplayFlags(Build.VERSION.SDK_INT),
        )
        mWidth = width
        mHeight = height
        mDensityDpi = densityDpi
        val display = mVirtualDisplay.display
        mDisplayId = display.displayId
        mDisplayWindowContext = context.createDisplayContext(display)
            .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
        mDisplayWindowManager = mDisplayWindowContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        log(TAG, "Creating virtual display $mDisplayId ${width}x$height dpi=$densityDpi")
        // A new projection session: input queued for an earlier display is discarded.
        mProjectionInputCoordinator.reset()
        registerLaunchTargetPackageReceiver()
        registerProjectionFocusReceiver()
        refreshLaunchTargets("create")
        reevaluateWallpaperAtShownSize("create")
        if (mStartupApp != null) launchStartupApp() else launchHomeApp()
        return mDisplayId
    }

    /** Gives the kept projection display a new size; the wallpaper follows it as at creation. */
    fun resize(width: Int, height: Int, densityDpi: Int) {
        mVirtualDisplay.resize(width, height, densityDpi)
        mWidth = width
        mHeight = height
        mDensityDpi = densityDpi
        reevaluateWallpaperAtShownSize("resize")
    }

    fun setSurface(surface: Surface?) {
        if (mDisplayId == Display.INVALID_DISPLAY) return
        mVirtualDisplay.surface = surface
    }

    /** Injects a full key press (down, then up) on the projection display. */
    fun pressKey(keyCode: Int): Boolean {
        if (mDisplayId == Display.INVALID_DISPLAY) return false
        val now = SystemClock.uptimeMillis()
        val im = context.getSystemService(Context.INPUT_SERVICE) as InputManager
        return listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).all { action ->
            val event = KeyEvent(now, now, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD)
            event.setDisplayId(mDisplayId)
            runCatching { im.injectInputEvent(event, INJECT_INPUT_EVENT_MODE_ASYNC) }
                .onFailure { log(TAG, "pressKey($keyCode) on display $mDisplayId failed", it) }
                .getOrDefault(false)
        }
    }

    /** Takes the projection display down; the adapter is not used again afterwards. */
    fun destroy() {
        if (mDestroyed) return
        mDestroyed = true
        mMainHandler.removeCallbacksAndMessages(null)
        mRecentsBinding?.root?.takeIf { it.isAttachedToWindow }?.let { root ->
            runCatching { mDisplayWindowManager.removeViewImmediate(root) }
        }
        mRecentsShowing = false
        unregisterLaunchTargetPackageReceiver()
        mProjectionFocusReceiver?.let { receiver ->
            runCatching { context.unregisterReceiver(receiver) }
            mProjectionFocusReceiver = null
        }
        mWallpaper.release()
        mRecentPreviewCache.close()
        if (mDisplayId != Display.INVALID_DISPLAY) {
            log(TAG, "releasing virtual display $mDisplayId")
            mDisplayId = Display.INVALID_DISPLAY
            runCatching { mVirtualDisplay.release() }
        }
    }

    /** Leaves touch mode on the projection display, so focus highlights show for rotary input. */
    internal fun leaveTouchModeForNavigation() {
        if (mDisplayId == Display.INVALID_DISPLAY) return
        runCatching { Instances.iWindowManager.setInTouchMode(false, mDisplayId) }
            .onFailure { log(TAG, "could not leave touch mode on display $mDisplayId", it) }
    }

    /**
     * Re-reads the startup and Home targets from the config and what is installed; true when either
     * changed. A remembered task of a package that is no longer the target is forgotten.
     */
    internal fun refreshLaunchTargets(reason: String): Boolean {
        val config = MirrorService.config
        val targets = resolveProjectionLaunchTargets(
            StartupApp.get(config),
            HomeApp.get(config),
            KM_LAUNCHER,
        ) { isProjectionTargetLaunchable(it) }
        if (targets.startup == mStartupApp && targets.home == mHomeApp) return false
        log(TAG, "launch targets ($reason): startup $mStartupApp -> ${targets.startup}, home $mHomeApp -> ${targets.home}")
        if (targets.startup != mStartupApp) mStartupAppTaskId = null
        if (targets.home != mHomeApp) mHomeAppTaskId = null
        mStartupApp = targets.startup
        mHomeApp = targets.home
        return true
    }

    /** Redraws the wallpaper at the size shown when what it should show has changed. */
    internal fun reevaluateWallpaperAtShownSize(reason: String) {
        if (mDestroyed || mDisplayId == Display.INVALID_DISPLAY) return
        val (width, height) = mWallpaper.requestedSize() ?: (mWidth to mHeight)
        val wanted = wallpaperIdentity(width, height, MirrorService.config ?: EmptyPrefs, launcherMissing = !hasLaunchTarget)
        val why = wallpaperRedrawReason(mWallpaper.shownIdentity(), wanted) ?: return
        log(TAG, "projection wallpaper on $mDisplayId ($reason): $why")
        mWallpaper.apply(mDisplayId, wanted) { wallpaperBitmap(wanted) }
    }

    /** The custom image if set and readable, the renewal card in basic mode, else the phone's. */
    private fun wallpaperBitmap(identity: WallpaperIdentity): Bitmap? {
        val w = identity.width
        val h = identity.height
        val base = when (identity.mode) {
            WALLPAPER_MODE_RENEWAL -> WallpaperBitmaps.renewal(context, w, h)
            WALLPAPER_MODE_CUSTOM ->
                runCatching { mShellManager?.projectionWallpaper }.getOrNull()
                    ?.let { WallpaperBitmaps.decodeSampled(it, w, h) }
                    ?: WallpaperBitmaps.phoneWallpaper(context)
            else -> WallpaperBitmaps.phoneWallpaper(context)
        }
        return if (identity.launcherMissing) WallpaperBitmaps.withLauncherMissingHint(context, base, w, h) else base
    }

    private companion object {
        const val TAG = "KM_AaVirtualDisplayAdapter"
        const val KM_LAUNCHER = "com.pelrotia.launcher"
        /** InputManager.INJECT_INPUT_EVENT_MODE_ASYNC. */
        const val INJECT_INPUT_EVENT_MODE_ASYNC = 0
    }
}

/** Records [mode] as real input and runs [action] in order behind the queued input commands. */
internal fun AaVirtualDisplayAdapter.dispatchProjectionInput(
    mode: ProjectionInputMode,
    action: (AaVirtualDisplayAdapter, ProjectionInputUpdate) -> Unit,
): ProjectionInputUpdate = mProjectionInputCoordinator.enqueue(mode) { update -> action(this, update) }

/**
 * Continues a gesture that began under [expected]; dropped (false) once newer input has been
 * recorded.
 */
internal fun AaVirtualDisplayAdapter.dispatchProjectionGestureContinuation(
    expected: ProjectionInputSnapshot,
    action: (AaVirtualDisplayAdapter) -> Unit,
): Boolean = mProjectionInputCoordinator.enqueueCurrentContinuation(expected) { action(this) }
