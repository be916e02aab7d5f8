/*
 * Starts a projection session. showMain gives the session a random UUID id, publishes it as
 * currentSession and starts telemetry with a callback that records the start. It then swaps
 * AaMainFragment into the fragment container. pressKey forwards a key action to MirrorApi.
 */
package com.pelrotia.ui.aa

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import com.pelrotia.R
import com.pelrotia.MirrorApi
import com.pelrotia.telemetry.ProjectionTelemetryBootstrap
import com.pelrotia.telemetry.contract.ProductEvent
import com.pelrotia.telemetry.contract.ProductTelemetry
import com.pelrotia.ui.aa.fragment.AaMainFragment
import java.util.UUID

object KmDisplayActivityKt {

    /**
     * Volatile so that other threads see the newest session; only this object can replace it.
     */
    @Volatile
    internal var currentSession: ProjectionSession? = null
        private set

    /** Records the start of a projection session. */
    internal fun recordSessionStarted(session: ProjectionSession) {
        ProductTelemetry.tryRecord(ProductEvent.ProjectionSessionStarted(session.id))
    }

    fun pressKey(action: Int) {
        MirrorApi.pressKey(action)
    }

    fun showMain(fragmentManager: FragmentManager, appContext: Context) {
        val nextSession = ProjectionSession(UUID.randomUUID().toString())
        currentSession = nextSession
        // The callback records the captured nextSession, so a later showMain changing
        // currentSession does not change which session it reports.
        ProjectionTelemetryBootstrap.start(appContext) { recordSessionStarted(nextSession) }
        fragmentManager.commit {
            setReorderingAllowed(true)
            replace(R.id.fragment_container_view, AaMainFragment::class.java, null, null)
        }
    }
}
