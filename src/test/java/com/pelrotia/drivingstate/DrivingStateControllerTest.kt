/*
 * Runs DrivingStateController against a fake Android Auto decor service registered through
 * Robolectric's bindService. It checks that a change from parked to driving runs the configured
 * rule through a recording action backend, and that with no session the service is never watched.
 * The fake provider answers with its service binder, keeps the status callback the controller
 * registers, and later pushes parked or driving values through it. The main looper is idled after
 * pushes so that posted work runs.
 */
package com.pelrotia.drivingstate

import android.app.Application
import android.content.ComponentName
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.coreapi.input.DrivingStateRule
import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.license.ProjectionSessionProvider
import com.pelrotia.shortcuts.StandaloneActionBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrivingStateControllerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each backend call appends a label here, and the assertions compare this list.
     */
    private val actions = mutableListOf<String>()

    private val backend = object : StandaloneActionBackend {
        override fun openApp(packageName: String, userId: Int) = record("openApp $packageName")
        override fun bringAppToFront(packageName: String, userId: Int) = record("front $packageName")
        override fun openHome() = record("home")
        override fun openRecents() = record("recents")
        override fun projectionBack() = record("back")
        override fun getProjectionReady() = true
        private fun record(action: String): Boolean { actions += action; return true }
    }

    /** Android Auto's decor service: hands out its service binder and pushes driving status. */
    private class DecorService {
        /**
         * Set when the controller registers for driving status and cleared when it unregisters. It
         * stays null if nothing registers.
         */
        var statusCallback: IBinder? = null
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Code 3 keeps the callback binder it carries, code 4 drops it, and any other code
                // goes to the default Binder handling. enforceInterface checks the token against
                // the descriptor first.
                if (code != 3 && code != 4) return super.onTransact(code, data, reply, flags)
                data.enforceInterface("com.google.android.gms.car.IAppDecorService")
                statusCallback = if (code == 3) data.readStrongBinder() else null
                reply?.writeNoException()
                return true
            }
        }
        val provider = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // On code 1 the provider reads the caller's ready callback and answers it with
                // service, which is how the controller reaches the decor service.
                if (code != 1) return super.onTransact(code, data, reply, flags)
                data.enforceInterface("com.google.android.gms.car.IAppDecorServiceProvider")
                val ready = data.readStrongBinder()
                send(ready, "com.google.android.gms.car.IAppDecorServiceReadyCallback", 1) { it.writeStrongBinder(service) }
                return true
            }
        }

        /**
         * Writes 0 for parked and 1 for driving. The !! fails at once if no callback was
         * registered.
         */
        fun status(parked: Boolean) = send(statusCallback!!, "com.google.android.gms.car.IDrivingStatusCallback", 1) {
            it.writeInt(if (parked) 0 else 1)
        }

        private fun send(target: IBinder, descriptor: String, code: Int, body: (Parcel) -> Unit) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            // The interface token goes first so the receiver's enforceInterface reads it before
            // the body.
            data.writeInterfaceToken(descriptor)
            body(data)
            target.transact(code, data, reply, 0)
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Stops any leftover client, optionally begins a session, registers the fake under Android
     * Auto's decor component, attaches a controller, and idles the looper so the bind and provider
     * handshake finish before the test pushes status.
     */
    private fun start(sessionActive: Boolean): DecorService {
        // The client is process-wide: drop a binding an earlier test's controller left behind.
        DrivingStateClient.stop(ctx)
        // The App's own session provider begins a session (no licence: Basic), or has none.
        if (sessionActive) ctx.contentResolver.call(ProjectionSessionProvider.SESSION_URI, "begin", "test", null)
        val decor = DecorService()
        shadowOf(ctx).setComponentNameAndServiceForBindService(
            ComponentName("com.google.android.projection.gearhead", "com.google.android.gearhead.appdecor.AppDecorService"),
            decor.provider,
        )
        // The rule supplier always maps driving to OpenHome, which the backend records as home.
        DrivingStateController(ctx, backend) { DrivingStateRule(onDriving = KeyShortcutAction.OpenHome) }.attach()
        shadowOf(Looper.getMainLooper()).idle()
        return decor
    }

    /**
     * Also runs after every test, so the process-wide client holds no binding into the next one.
     */
    @After
    fun stopClient() = DrivingStateClient.stop(ctx)

    @Test
    fun parkedToDrivingRunsTheDrivingRule() {
        val decor = start(sessionActive = true)
        decor.status(parked = true)
        decor.status(parked = true)
        shadowOf(Looper.getMainLooper()).idle()
        // The first signal only seeds the state, and a repeat is no change.
        assertEquals(emptyList<String>(), actions)
        decor.status(parked = false)
        shadowOf(Looper.getMainLooper()).idle()
        // Only the change from parked to driving triggers the rule, and it runs once.
        assertEquals(listOf("home"), actions)
    }

    @Test
    fun withoutASessionTheDecorServiceIsNotWatched() {
        val decor = start(sessionActive = false)
        // With no session the controller never registers a callback, so statusCallback stays null.
        assertNull(decor.statusCallback)
        assertEquals(emptyList<String>(), actions)
    }
}
