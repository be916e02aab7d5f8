package com.pelrotia.util

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.pelrotia.R
import com.pelrotia.coreapi.KmLog

/**
 * True when an activity took the link, false when nothing on the phone can handle it. Never
 * throws ActivityNotFoundException.
 */
fun openExternalUrl(ctx: Context, url: String): Boolean = tryLaunch {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Opens the link; when nothing can open it, copies it to the clipboard and tells the user with a
 * toast whether the copy worked.
 */
fun openUrlOrCopy(ctx: Context, url: String) {
    if (openExternalUrl(ctx, url)) return

    KmLog.w("KM_Link", "no activity handles an https link on this phone; offering the link on the clipboard instead")
    // Any failure while reaching the clipboard counts as not copied, which picks the other toast
    // text.
    val copied = runCatching {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("link", url))
    }.isSuccess
    Toast.makeText(
        ctx,
        if (copied) R.string.link_no_browser_copied else R.string.link_no_browser,
        Toast.LENGTH_LONG,
    ).show()
}

/**
 * Only ActivityNotFoundException becomes false; any other exception from launch still propagates.
 */
fun tryLaunch(launch: () -> Unit): Boolean = try {
    launch()
    true
} catch (_: ActivityNotFoundException) {
    false
}
