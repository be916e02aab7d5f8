/*
 * Drives KeyShortcutProvider through ContentResolver.call, while ShadowBinder fakes the caller's
 * uid. It covers key learning, dispatch of tap and long-press actions, and caller checks. setUp
 * installs a fake car-app package under GEARHEAD_UID. startLiveSession opens a projection session
 * through ProjectionSessionProvider and stores its control token, which every call passes as arg
 * by default. Dispatch reaches a proxy IMirrorManager registered as projection control, and the
 * method names it records show which action ran.
 */
package com.pelrotia.shortcuts

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.coreapi.input.KeyShortcutRule
import com.pelrotia.engine.IMirrorManager
import com.pelrotia.license.ProjectionSessionProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSystemClock
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeyShortcutProviderTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This app's uid: the caller that begins learning, reads state and registers projection
     * control.
     */
    private val self = Process.myUid()

    @Before
    fun setUp() = installGearhead(ctx)

    /**
     * The default arg is read from the companion's token at each call, so calls made after
     * startLiveSession carry the live token.
     */
    private fun call(uid: Int, method: String, extras: Bundle? = null, arg: String? = token) =
        callAs(ctx, uid, method, extras, arg)

    /**
     * Learning takes two steps. This app begins it and receives a nonce, then the car app reports
     * the pressed key with that nonce. The returned string names the outcome.
     */
    private fun learn(keyCode: Int): String {
        val nonce = call(self, "begin_learning").getString("nonce")
        return call(GEARHEAD_UID, "report_learned_key", Bundle().apply {
            putString("nonce", nonce)
            putInt("key_code", keyCode)
        }).getString("result")!!
    }

    /**
     * The car app reports a press of keyCode. revision must match the saved config's, and gesture
     * selects which of the rule's actions runs.
     */
    private fun dispatch(keyCode: Int, revision: Long, gesture: String) = call(
        GEARHEAD_UID,
        "dispatch_action",
        Bundle().apply {
            putInt("key_code", keyCode)
            putLong("revision", revision)
            putString("gesture", gesture)
        },
    ).getString("result")

    /** A projection control binder that records the mirror calls it gets. */
    private fun registerProjection(calls: MutableList<String>) {
        val binder = Binder()
        // The dynamic proxy records each method name. It returns the binder for asBinder, true for
        // any boolean-returning method, and null otherwise.
        val mirror = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMirrorManager::class.java)) { _, m, _ ->
            calls += m.name
            when {
                m.name == "asBinder" -> binder
                m.returnType == java.lang.Boolean.TYPE -> true
                else -> null
            }
        } as IMirrorManager
        // Attaching the proxy as the binder's local interface means asInterface in this process
        // returns the proxy itself.
        binder.attachInterface(mirror, IMirrorManager.DESCRIPTOR)
        val result = call(self, "register_projection_control", Bundle().apply { putBinder("projection_binder", binder) })
        assertEquals("accepted", result.getString("result"))
    }

    /**
     * Replaces all rules with the one given and returns the new config revision, which dispatch
     * must quote.
     */
    private fun saveRule(rule: KeyShortcutRule): Long =
        KeyShortcutRepository.create(ctx).update { it.copy(rules = listOf(rule)) }.config.revision

    @Test
    fun learningEndsLearnedProtectedOrTimedOut() {
        startLiveSession(ctx)
        // MEDIA_NEXT can be learned, while DPAD_CENTER comes back PROTECTED and is not learned.
        assertEquals("LEARNED", learn(KeyEvent.KEYCODE_MEDIA_NEXT))
        assertEquals("PROTECTED", learn(KeyEvent.KEYCODE_DPAD_CENTER))

        val nonce = call(self, "begin_learning").getString("nonce")
        // After 16 seconds of fake time the pending learning reads TIMED_OUT. A late report with
        // the genuine nonce gets the same answer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16))
        assertEquals("TIMED_OUT", call(self, "get_state").getString("learning_result"))
        val late = call(GEARHEAD_UID, "report_learned_key", Bundle().apply {
            putString("nonce", nonce)
            putInt("key_code", KeyEvent.KEYCODE_MEDIA_NEXT)
        })
        assertEquals("TIMED_OUT", late.getString("result"))
        // A nonce that was never handed out cannot finish a session.
        call(self, "begin_learning")
        val forged = call(GEARHEAD_UID, "report_learned_key", Bundle().apply {
            putString("nonce", "forged")
            putInt("key_code", KeyEvent.KEYCODE_MEDIA_NEXT)
        })
        assertEquals("STALE", forged.getString("result"))
    }

    @Test
    fun tapAndLongPressRunTheirOwnActions() {
        startLiveSession(ctx)
        val revision = saveRule(
            KeyShortcutRule(
                KeyEvent.KEYCODE_MEDIA_NEXT,
                "Next",
                tapAction = KeyShortcutAction.OpenHome,
                longPressAction = KeyShortcutAction.OpenRecents,
            ),
        )
        val calls = mutableListOf<String>()
        registerProjection(calls)

        // TAP runs tapAction, where OpenHome calls handleHome. LONG_PRESS runs longPressAction,
        // where OpenRecents calls toggleRecentsForNavigation on the registered binder.
        assertEquals("accepted", dispatch(KeyEvent.KEYCODE_MEDIA_NEXT, revision, "TAP"))
        assertEquals("handleHome", calls.last())
        assertEquals("accepted", dispatch(KeyEvent.KEYCODE_MEDIA_NEXT, revision, "LONG_PRESS"))
        assertEquals("toggleRecentsForNavigation", calls.last())
    }

    @Test
    fun dispatchRefusesStaleProtectedAndUnreadyPresses() {
        startLiveSession(ctx)
        val revision = saveRule(KeyShortcutRule(KeyEvent.KEYCODE_MEDIA_NEXT, "Next", tapAction = KeyShortcutAction.OpenHome))
        // No projection control registered yet.
        assertEquals("unavailable", dispatch(KeyEvent.KEYCODE_MEDIA_NEXT, revision, "TAP"))
        // These three answers arrive while no control is registered, so revision, key and gesture
        // checks win over unavailability. A revision ahead of the saved one is stale; a protected
        // key or an unknown gesture is rejected.
        assertEquals("stale", dispatch(KeyEvent.KEYCODE_MEDIA_NEXT, revision + 5, "TAP"))
        assertEquals("rejected", dispatch(KeyEvent.KEYCODE_DPAD_CENTER, revision, "TAP"))
        assertEquals("rejected", dispatch(KeyEvent.KEYCODE_MEDIA_NEXT, revision, "DOUBLE"))
    }

    @Test
    fun withoutALiveSessionTheCarAppGetsUnavailable() {
        // Before any session the arg is the placeholder token, so the car app gets unavailable.
        // Once a session is live, a wrong token still gets unavailable.
        assertEquals("unavailable", call(GEARHEAD_UID, "get_state").getString("result"))
        startLiveSession(ctx)
        assertEquals("unavailable", call(GEARHEAD_UID, "get_state", arg = "wrong-token-0123456789").getString("result"))
    }

    @Test
    fun foreignCallersAndMethodsAreRefused() {
        // An unknown uid is refused outright with SecurityException, whatever method it calls.
        assertThrows(SecurityException::class.java) { call(12_345, "get_state") }
        // The App itself may not dispatch; only the car app may.
        assertThrows(SecurityException::class.java) { call(self, "dispatch_action") }
    }

    /**
     * Internal, so other tests in the module can reuse the fake car app, the live session and
     * callAs.
     */
    internal companion object {
        const val GEARHEAD = "com.google.android.projection.gearhead"
        const val GEARHEAD_UID = 10_077
        /** The control token callers hand in: the live session's, once [startLiveSession] began one. */
        var token = "0123456789abcdef-no-session"

        /** The car app, installed under its own uid. */
        fun installGearhead(ctx: Context) = shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            // The uid in applicationInfo is what ties calls made as GEARHEAD_UID to this package
            // name.
            packageName = GEARHEAD
            applicationInfo = ApplicationInfo().apply { packageName = GEARHEAD; uid = GEARHEAD_UID }
        })

        /** A live projection session, begun by the App's own session provider (no licence: Basic). */
        fun startLiveSession(ctx: Context) {
            // The provider's begin method returns a control_token. Storing it in token makes later
            // calls present the live session's token.
            token = ctx.contentResolver.call(ProjectionSessionProvider.SESSION_URI, "begin", "test", null)!!
                .getString("control_token")!!
        }

        /** Calls KeyShortcutProvider as [uid]; afterwards the calling uid is this app's again. */
        fun callAs(ctx: Context, uid: Int, method: String, extras: Bundle? = null, arg: String? = token): Bundle {
            // Restoring the uid in finally means a thrown SecurityException does not leave the
            // faked uid in place for the next call.
            ShadowBinder.setCallingUid(uid)
            try {
                return ctx.contentResolver.call(KeyShortcutProvider.STATE_URI, method, arg, extras)!!
            } finally {
                ShadowBinder.setCallingUid(Process.myUid())
            }
        }
    }
}
