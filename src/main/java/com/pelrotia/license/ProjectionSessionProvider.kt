package com.pelrotia.license

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import com.pelrotia.config.BasicModePersistence
import com.pelrotia.config.GearheadRefreshFlag
import com.pelrotia.config.KmConfig
import com.pelrotia.config.effectiveProjectionValues
import com.pelrotia.coreapi.KmLog
import com.pelrotia.coreapi.config.MirrorEnabled
import com.pelrotia.coreapi.input.KeyIndicatorContract
import com.pelrotia.deploy.currentBootId
import java.security.SecureRandom

/**
 * Serves the projection session to the App and the car-app processes over [call]:
 *
 * - `get`: the visible session;
 * - `shape`: the App's current [ProductShape] under `shape` (its [ProductShape.format] line),
 *   which the car app reads at its start before loading the core;
 * - `begin` (car projection requested) and `ensure_begin` (authenticated attachment): start a
 *   session whose `advanced_allowed` is [ProductShape.loadsAdvancedCore] of the current product
 *   mode, with a fresh control token;
 * - `end` (optional extra `epoch`): end the current session unless a newer one superseded it;
 * - `report_core_degraded`: the advanced hooks are missing this boot, so queue one gearhead
 *   re-fork per boot.
 *
 * Every reply but `shape`'s carries `epoch`, `active`, `advanced_allowed`, `control_token`; observers of
 * [SESSION_URI] are notified on each change. The session is persisted per boot in
 * [ProjectionSessionDisk] and shown through a [ProjectionSessionRuntimeGate], so a restarted App
 * process sees no session until one is begun again.
 */
class ProjectionSessionProvider : ContentProvider() {

    private val lock = Any()
    private val gate = ProjectionSessionRuntimeGate()
    private val random = SecureRandom()

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val ctx = checkNotNull(context)
        // Only this App and the car app may read the control token or move the session.
        val uid = Binder.getCallingUid()
        if (uid != Process.myUid() && uid != gearheadUid(ctx)) {
            throw SecurityException("projection session provider rejected uid=$uid method=$method")
        }
        return synchronized(lock) {
            when (method) {
                "get" -> gate.visible(ProjectionSessionDisk.read(prefs(ctx), currentBootId())).toBundle()
                "shape" -> Bundle().apply { putString("shape", currentShape(ctx).format()) }
                "begin" -> begin(ctx, arg)
                "ensure_begin" -> ensureBegin(ctx, arg)
                "end" -> end(ctx, arg, extras)
                "report_core_degraded" -> reportCoreDegraded(ctx)
                else -> throw IllegalArgumentException("unknown projection session method: $method")
            }
        }
    }

    private fun begin(ctx: Context, reason: String?): Bundle {
        val previous = ProjectionSessionDisk.read(prefs(ctx), currentBootId())
        val mode = ProductModeReader.fromContext(ctx)
        val wanted = beginProjectionSession(previous, mode, reconcileThenReadMirrorEnabled(ctx, mode), newControlToken())
        return commit(ctx, previous, wanted, "begin", reason)
    }

    private fun ensureBegin(ctx: Context, reason: String?): Bundle {
        val current = ProjectionSessionDisk.read(prefs(ctx), currentBootId())
        val mode = ProductModeReader.fromContext(ctx)
        val plan = ensureProjectionSession(
            current,
            !gate.isForcedInactive,
            mode,
            reconcileThenReadMirrorEnabled(ctx, mode),
            newControlToken(),
        )
        if (!plan.begun) return gate.visible(plan.snapshot).toBundle()
        return commit(ctx, current, plan.snapshot, "ensure", reason)
    }

    private fun end(ctx: Context, reason: String?, extras: Bundle?): Bundle {
        val namedEpoch = extras?.takeIf { it.containsKey(KEY_EPOCH) }?.getLong(KEY_EPOCH)
        val current = ProjectionSessionDisk.read(prefs(ctx), currentBootId())
        if (!endTargetsCurrentSession(namedEpoch, current.epoch)) {
            KmLog.i(TAG, "END for session $namedEpoch left the newer session ${current.epoch} alone ($reason)")
            return gate.visible(current).toBundle()
        }
        return commit(ctx, current, endProjectionSession(current), "end", reason)
    }

    /** Persists [wanted]; the gate opens only for an active snapshot that really persisted. */
    private fun commit(
        ctx: Context,
        previous: ProjectionSessionSnapshot,
        wanted: ProjectionSessionSnapshot,
        what: String,
        reason: String?,
    ): Bundle {
        val result = ProjectionSessionDisk.persistUpdate(prefs(ctx), previous, wanted, currentBootId())
        val visible = if (result.persisted && result.response.active) {
            gate.activate(result.response) ?: gate.forceInactive(result.response)
        } else {
            gate.forceInactive(result.response)
        }
        if (!result.persisted) KmLog.w(TAG, "projection session $what not persisted ($reason) -> session ended, paid features fail closed")
        KmLog.i(TAG, "projection session $what ($reason): epoch=${visible.epoch} active=${visible.active} advanced=${visible.advancedAllowed}")
        ctx.contentResolver.notifyChange(SESSION_URI, null)
        return visible.toBundle()
    }

    private fun reportCoreDegraded(ctx: Context): Bundle {
        val bootId = currentBootId()
        val prefs = prefs(ctx)
        val accepted = shouldRequestDegradedCoreRefork(prefs.getString(KEY_DEGRADED_BOOT_ID, null), bootId)
        if (accepted) {
            prefs.edit().putString(KEY_DEGRADED_BOOT_ID, bootId).commit()
            GearheadRefreshFlag.set(ctx, true)
            KmLog.w(TAG, "advanced hooks missing in the car app this boot -> gearhead re-fork queued")
            ProductShapeSync.settle(ctx)
        }
        return Bundle().apply { putBoolean("core_degraded_accepted", accepted) }
    }

    private fun currentShape(ctx: Context): ProductShape {
        val mode = ProductModeReader.fromContext(ctx)
        return ProductShape.of(mode, reconcileThenReadMirrorEnabled(ctx, mode))
    }

    private fun newControlToken(): String =
        ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun gearheadUid(ctx: Context): Int =
        runCatching { ctx.packageManager.getPackageUid(KeyIndicatorContract.GEARHEAD_PACKAGE, 0) }.getOrDefault(-1)

    private fun ProjectionSessionSnapshot.toBundle(): Bundle = Bundle().apply {
        putLong(KEY_EPOCH, epoch)
        putBoolean("active", active)
        putBoolean("advanced_allowed", advancedAllowed)
        putString("control_token", controlToken)
    }

    companion object {
        private const val TAG = "KM_ProjectionSession"
        private const val PREFS_NAME = "km_projection_session"
        private const val KEY_EPOCH = "epoch"
        private const val KEY_DEGRADED_BOOT_ID = "core_degraded_boot_id"

        val SESSION_URI: Uri = Uri.parse("content://com.pelrotia.auto.projection-session/session")

        private fun prefs(ctx: Context): SharedPreferences =
            ctx.createDeviceProtectedStorageContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Brings the projection prefs in line with [mode] (Basic-mode persistence), then reads the
         * mirror switch as the projection sees it: always off in Basic.
         */
        fun reconcileThenReadMirrorEnabled(ctx: Context, mode: ProductMode): Boolean {
            BasicModePersistence.apply(ctx, mode)
            val prefs = KmConfig.projectionPrefs(ctx)
            return effectiveProjectionValues(mapOf(MirrorEnabled.key to MirrorEnabled.get(prefs)), mode)[MirrorEnabled.key] == true
        }
    }
}
