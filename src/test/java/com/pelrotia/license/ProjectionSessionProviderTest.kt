/*
 * Reaches ProjectionSessionProvider through ContentResolver.call with the methods begin,
 * ensure_begin, get and end, as its callers do. Each session has an epoch counter and a control
 * token. The tests follow how begin, end and ensure_begin change them, and how a Basic
 * (unlicensed) begin rewrites the startup package in the km_display prefs.
 */
package com.pelrotia.license

import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The projection session as its callers reach it: ContentResolver.call on [ProjectionSessionProvider.SESSION_URI]. */
@RunWith(RobolectricTestRunner::class)
class ProjectionSessionProviderTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * The !! fails the test at once if the provider returns no Bundle.
     */
    private fun call(method: String, extras: Bundle? = null) =
        ctx.contentResolver.call(ProjectionSessionProvider.SESSION_URI, method, "test", extras)!!

    private fun projectionPrefs() =
        ctx.createDeviceProtectedStorageContext().getSharedPreferences("km_display", Context.MODE_PRIVATE)

    @Test fun basicModeSessionBeginGetEnd() {
        projectionPrefs().edit().putString("startup_package", "com.example.maps").commit()

        val begun = call("begin")
        assertTrue(begun.getBoolean("active"))
        // The first session in a fresh process gets epoch 1.
        assertEquals(1L, begun.getLong("epoch"))
        // No licence: Basic, so the advanced core stays off and the Basic settings are applied.
        assertFalse(begun.getBoolean("advanced_allowed"))
        // A Basic begin replaces the startup package that was stored before it with the launcher
        // package.
        assertEquals("com.pelrotia.launcher", projectionPrefs().getString("startup_package", null))
        val token = begun.getString("control_token")
        assertNotNull(token)
        assertEquals(token, call("get").getString("control_token"))

        // An end that names the current epoch closes the session and drops the token, but the
        // returned epoch stays 1 rather than being reset.
        val ended = call("end", Bundle().apply { putLong("epoch", 1L) })
        assertFalse(ended.getBoolean("active"))
        assertNull(ended.getString("control_token"))
        assertEquals(1L, ended.getLong("epoch"))
        assertFalse(call("get").getBoolean("active"))
    }

    @Test fun ensureKeepsALiveSessionAndStaleEndLeavesTheNewerOne() {
        val first = call("ensure_begin")
        // ensure_begin reuses a live session and keeps its epoch, while begin always starts a new
        // one with the epoch one higher.
        assertEquals(first.getLong("epoch"), call("ensure_begin").getLong("epoch"))
        val second = call("begin")
        assertEquals(first.getLong("epoch") + 1, second.getLong("epoch"))

        // An end that names an older epoch is ignored, so the newer session stays active with its
        // own epoch.
        val stale = call("end", Bundle().apply { putLong("epoch", first.getLong("epoch")) })
        assertTrue(stale.getBoolean("active"))
        assertEquals(second.getLong("epoch"), stale.getLong("epoch"))
    }
}
