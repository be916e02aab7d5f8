package com.pelrotia.ui.home

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Composables under test in a plain ComponentActivity started by Robolectric. */
class ComposeHost : TestRule {
    val compose: ComposeTestRule = createEmptyComposeRule()
    lateinit var activity: ComponentActivity
    private var controller: ActivityController<ComponentActivity>? = null

    fun setContent(content: @Composable () -> Unit) {
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller!!.get()
        activity.setContent(content = content)
    }

    /**
     * Like waitUntil, but idles the main looper on each turn, so coroutines that resume on
     * Dispatchers.Main (viewModelScope) get to run.
     */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** The activity is destroyed after each test, so its view models stop with it. */
    override fun apply(base: Statement, description: Description): Statement = compose.apply(
        object : Statement() {
            override fun evaluate() {
                try {
                    base.evaluate()
                } finally {
                    controller?.pause()?.stop()?.destroy()
                }
            }
        },
        description,
    )
}

/**
 * Waits in real time for [done], one frame per step: work on other threads (sign-in, licence calls,
 * feeds) gets time to answer, which the auto-advancing test clock would run out before they do.
 */
fun ComposeTestRule.waitFrameByFrame(done: () -> Boolean) {
    mainClock.autoAdvance = false
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        mainClock.advanceTimeByFrame()
    }
}
