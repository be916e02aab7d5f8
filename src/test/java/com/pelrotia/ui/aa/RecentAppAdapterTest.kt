/*
 * Robolectric tests of RecentAppAdapter, the horizontal strip of recent tasks on the car screen.
 * Each test hosts the adapter in a real activity window, records every callback it fires as a
 * string, and checks the order of those strings. The switch and close callbacks both return one
 * snapshot, so an "action 7" entry shows that the adapter passed the returned snapshot on to
 * onAction.
 */
package com.pelrotia.ui.aa

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelrotia.ui.aa.fragment.RecentAppAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecentAppAdapterTest {
    private val events = mutableListOf<String>()
    /**
     * Generation 7 is what onAction records. This links each "action" entry to the snapshot that a
     * switch or close returned.
     */
    private val snapshot = ProjectionInputSnapshot(ProjectionInputMode.TOUCH, 7L)

    private val adapter = RecentAppAdapter(
        onAction = { events += "action ${it.generation}" },
        onSwitch = { taskId, _ -> events += "switch $taskId"; snapshot },
        onClose = { taskId, _ -> events += "close $taskId"; snapshot },
    )

    private fun strip(vararg taskIds: Int): RecyclerView {
        // The strip lives in a window, as on the car, so posted hand-overs run.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rv = RecyclerView(host)
        host.setContentView(rv)
        rv.layoutManager = LinearLayoutManager(host, RecyclerView.HORIZONTAL, false)
        rv.adapter = adapter
        adapter.attach(rv)
        // Each task id becomes a RecentTaskInfo labelled "app <id>". Idling afterwards lets layout
        // and posted work finish, so view holders exist for findViewHolderForAdapterPosition.
        adapter.setItems(taskIds.map { RecentTaskInfo(null, it, "app $it", null) }, "9:16")
        idle()
        return rv
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun tappingACardSwitchesToItsTask() {
        val rv = strip(11, 12)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf("switch 12", "action 7"), events)
    }

    @Test
    fun swipingUpClosesATaskAndTheLastOneHandsOver() {
        val rv = strip(11, 12)
        val swipe = adapter.SwipeToClose()
        // Closing the first of two cards fires only onClose. No action entry follows, because one
        // card is still left.
        swipe.onSwiped(rv.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.UP)
        assertEquals(listOf("close 11"), events)
        assertEquals(1, adapter.itemCount)

        idle()
        // After idling, the remaining task 12 has moved to position 0.
        swipe.onSwiped(rv.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.UP)
        idle()
        // Only emptying the strip hands the close's input on.
        assertEquals(listOf("close 11", "close 12", "action 7"), events)
    }
}
