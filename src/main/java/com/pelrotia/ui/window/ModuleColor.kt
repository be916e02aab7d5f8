@file:JvmName("DisplayWindowKt")

package com.pelrotia.ui.window

import android.content.Context
import androidx.core.content.ContextCompat
import com.pelrotia.coreapi.CoreConst
import com.pelrotia.engine.logw

/**
 * Resolve a color by name from the module's own color resources.
 *
 * A missing resource is logged and [fallback] is returned instead.
 */
fun resolveModuleColor(
  context: Context,
  resourceName: String,
  fallback: Int,
): Int =
  runCatching {
    val resources = context.resources
    // Looked up under the module's application ID rather than the context's own package.
    val id = resources.getIdentifier(resourceName, "color", CoreConst.APPLICATION_ID)
    // getIdentifier returns 0 for an unknown name. The check turns that into a failure so the
    // fallback is used.
    check(id != 0) { "missing color/$resourceName for ${CoreConst.APPLICATION_ID}" }
    ContextCompat.getColor(context, id)
  }.getOrElse { t ->
    logw("KM_DisplayWindow", "module color $resourceName unavailable; using the built-in fallback so projection stays awake", t)
    fallback
  }
