package com.pelrotia.license

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.pelrotia.R
import com.pelrotia.config.GearheadRefreshFlag
import com.pelrotia.coreapi.KmLog
import com.pelrotia.deploy.MirrorEngineControl
import com.pelrotia.service.ShellManagerService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The gearhead shape marker: `full` or `basic:<reason>`, followed by the mirror bit.
 * A change of this marker against the last settled one is what triggers a gearhead re-fork.
 */
internal fun gearheadShapeOf(mode: ProductMode, mirrorEnabled: Boolean): String {
    val base = when (mode) {
        is ProductMode.Full -> "full"
        is ProductMode.Basic -> "basic:${mode.reason.name}"
    }
    // Examples are "full|mirror=on" and "basic:<reason name>|mirror=off". Renaming a reason
    // constant changes the marker, so it causes one re-fork against stored markers.
    return "$base|mirror=${if (mirrorEnabled) "on" else "off"}"
}

/**
 * Keeps the running gearhead in line with the current product shape: each settle compares the
 * current shape marker with the last settled one and restarts gearhead when needed.
 */
object ProductShapeSync {

    private const val TAG = "KM_ProductShape"

    /** Device-protected SharedPreferences holding the last settled gearhead shape marker. */
    private const val PREFS_NAME = "km_shape"
    private const val KEY_SETTLED_SHAPE = "gearhead_settled_shape"

    /** Runs settles one at a time on a background thread, conflating requests that arrive meanwhile. */
    private val settler = ConflatedTaskRunner(
        { task -> thread(name = "km-shape-settle") { task() } },
        { e -> KmLog.w(TAG, "product shape settle failed or could not start; the next license reload retries it", e) },
    )

    /** Suppresses repeated identical [report] lines; cleared once it grows past 64 entries. */
    private val reported = ConcurrentHashMap.newKeySet<String>()
    private val userActionPending = AtomicBoolean(false)

    private fun report(warn: Boolean, message: String) {
        // A duplicate message is dropped because add returns false for it.
        if (!reported.add(message)) return
        // Clearing bounds the set and also drops the message just added, so earlier lines can be
        // logged again.
        if (reported.size > 64) reported.clear()
        if (warn) KmLog.w(TAG, message) else KmLog.i(TAG, message)
    }

    private fun announceReconnect(appCtx: Context) {
        // Settles run on a background thread, but the toast must be shown on the main looper.
        // runCatching keeps a toast failure from throwing out of the main-thread runnable.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                Toast.makeText(appCtx, R.string.account_applied_reconnecting, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun shapePrefs(appCtx: Context): SharedPreferences =
        appCtx.createDeviceProtectedStorageContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun persist(appCtx: Context, work: ShapeBookkeeping) {
        // A null marker or a null pending value leaves the stored value as it is.
        work.marker?.let { marker ->
            val saved = runCatching {
                // commit is synchronous and returns whether the write succeeded. A thrown
                // exception counts as not saved.
                shapePrefs(appCtx).edit().putString(KEY_SETTLED_SHAPE, marker).commit()
            }.getOrDefault(false)
            if (!saved) {
                KmLog.w(TAG, "failed to persist the gearhead shape marker ($marker) -> the next pass restarts gearhead again")
            }
        }
        work.pending?.let { wanted ->
            if (!GearheadRefreshFlag.set(appCtx, wanted)) {
                KmLog.w(
                    TAG,
                    "failed to persist the gearhead refresh pending flag (wanted=$wanted) -> the re-fork may be " +
                        "retried once more, or missed until the next shape change",
                )
            }
        }
    }

    private fun restartGearhead(trigger: ShapeTrigger): GearheadRestartAttempt {
        if (trigger == ShapeTrigger.USER_ACCOUNT_ACTION) {
            // The user's own account action: the restart is deliberate, so arm the shell for it.
            ShellManagerService.armDeliberateRefork()
            // The shell is armed before the restart so it sees the restart as deliberate.
            if (MirrorEngineControl.restartGearhead()) return GearheadRestartAttempt.RESTARTED
            // Disarming on failure keeps the arming from carrying over to a later, unrelated
            // restart.
            ShellManagerService.disarmDeliberateRefork()
            return GearheadRestartAttempt.FAILED
        }
        // Otherwise restart only while no projection is attached; the reservation holds that until closed.
        val reservation = ShellManagerService.reserveGearheadRestartIfDetached()
            ?: return GearheadRestartAttempt.SESSION_BECAME_ACTIVE
        // use closes the reservation after the restart, whether it returns or throws.
        return reservation.use {
            if (MirrorEngineControl.restartGearhead()) GearheadRestartAttempt.RESTARTED
            else GearheadRestartAttempt.FAILED
        }
    }

    /** Records the current shape as settled without restarting gearhead, and clears the pending flag. */
    fun markSettled(appCtx: Context) {
        // This runs on the caller's thread rather than through settler, and uses the same inputs
        // as settleBlocking so the marker matches what a settle would compute.
        val mode = ProductModeReader.fromContext(appCtx)
        val mirrorEnabled = ProjectionSessionProvider.reconcileThenReadMirrorEnabled(appCtx, mode)
        persist(appCtx, ShapeBookkeeping(gearheadShapeOf(mode, mirrorEnabled), false))
    }

    fun settle(appCtx: Context, trigger: ShapeTrigger = ShapeTrigger.BACKGROUND_RECONCILE) {
        // The application context keeps the background task from holding an Activity.
        val app = appCtx.applicationContext
        // The flag is set before submit, so a request conflated into an already-queued run still
        // reaches that run.
        if (trigger == ShapeTrigger.USER_ACCOUNT_ACTION) userActionPending.set(true)
        settler.submit { settleBlocking(app) }
    }

    internal fun settleBlocking(appCtx: Context) {
        val mode = ProductModeReader.fromContext(appCtx)
        val mirrorEnabled = ProjectionSessionProvider.reconcileThenReadMirrorEnabled(appCtx, mode)
        // getAndSet uses up the user-action flag once. An action that arrives after this read is
        // carried into the next settle.
        val inputs = ShapeSettleInputs(
            gearheadShapeOf(mode, mirrorEnabled),
            shapePrefs(appCtx).getString(KEY_SETTLED_SHAPE, null),
            GearheadRefreshFlag.isPending(appCtx),
            ProductShape.of(mode, mirrorEnabled).loadsAdvancedCore,
            ShellManagerService.isProjectionAttached(),
            if (userActionPending.getAndSet(false)) ShapeTrigger.USER_ACCOUNT_ACTION
            else ShapeTrigger.BACKGROUND_RECONCILE,
        )
        // This stays null unless the decision reaches the restart lambda.
        var attempt: GearheadRestartAttempt? = null
        val decision = settleWith(
            inputs,
            MirrorEngineControl::isCarSessionLive,
            { restartGearhead(inputs.trigger).also { attempt = it } },
            { persist(appCtx, it) },
            ::report,
        )
        // The toast is shown only when a user action cut a live projection and gearhead actually
        // restarted.
        if (decision == GearheadRefresh.RESTART_NOW_CUTTING_SESSION && attempt == GearheadRestartAttempt.RESTARTED) {
            announceReconnect(appCtx)
        }
    }
}
