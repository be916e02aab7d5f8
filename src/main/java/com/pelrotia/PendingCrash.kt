/*
 * Passes CrashHandler's pending crash text, or null, through to package-internal callers.
 */
package com.pelrotia

import android.content.Context
import com.pelrotia.util.CrashHandler

internal fun pendingCrash(ctx: Context): String? = CrashHandler.pending(ctx)
