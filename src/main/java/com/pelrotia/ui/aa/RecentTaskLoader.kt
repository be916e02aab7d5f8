package com.pelrotia.ui.aa

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.pelrotia.engine.logw
import com.pelrotia.engine.util.Instances

/**
 * Builds the recents cards of a projection display: its root tasks top first, the Home app left
 * out, each with the app's icon and label and a preview (the system task snapshot, else the
 * projection capture cached under the task id).
 */
internal object RecentTaskLoader {
    private const val TAG = "KM_RecentTaskLoader"

    fun load(displayId: Int, homeApp: String?, preview: (Int) -> Bitmap?): List<RecentTaskInfo> {
        val pm = Instances.packageManager
        return Instances.iActivityTaskManager.getAllRootTaskInfosOnDisplay(displayId)
            .filter { task ->
                val pkg = task.topActivity?.packageName ?: return@filter false
                // A task whose top or base is the Home app is the launcher itself, not a recent app.
                pkg != homeApp && task.baseActivity?.packageName != homeApp
            }
            .map { task ->
                val pkg = task.topActivity!!.packageName
                // A package that vanished since the task list was read keeps its card, without
                // icon and with the package name as label.
                val app = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull()
                RecentTaskInfo(
                    logo = app?.let { runCatching { pm.getApplicationIcon(it).toBitmap() }.getOrNull() },
                    taskId = task.taskId,
                    label = app?.let { pm.getApplicationLabel(it).toString() } ?: pkg,
                    snapshot = preferSystemPreview(systemSnapshot(task.taskId), preview(task.taskId)),
                )
            }
    }

    /** The low-resolution system snapshot of [taskId]; null when there is none or it can't be read. */
    private fun systemSnapshot(taskId: Int): Bitmap? = runCatching {
        val snapshot = Instances.iActivityTaskManager.getTaskSnapshot(taskId, true) ?: return null
        val buffer = snapshot.hardwareBuffer ?: return null
        try {
            // A software copy outlives the buffer, which is closed below.
            Bitmap.wrapHardwareBuffer(buffer, snapshot.colorSpace)?.let { hardware ->
                hardware.copy(Bitmap.Config.ARGB_8888, false).also { hardware.recycle() }
            }
        } finally {
            buffer.close()
        }
    }.onFailure { logw(TAG, "task snapshot of $taskId unavailable", it) }.getOrNull()

    private fun Drawable.toBitmap(): Bitmap {
        if (this is BitmapDrawable && bitmap != null) return bitmap
        // Adaptive and vector icons have no bitmap of their own; they are drawn at their size.
        val bmp = Bitmap.createBitmap(intrinsicWidth.coerceAtLeast(1), intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        setBounds(0, 0, bmp.width, bmp.height)
        draw(Canvas(bmp))
        return bmp
    }
}
