package com.pelrotia.shortcuts

import com.pelrotia.coreapi.input.KeyGesture
import java.util.Base64

/** SUCCESS = exit 0 exactement ; 124 ou 137 = timeout (SIGKILL) ; le reste = FAILED. */
fun classifyKeyShortcutShellOutcome(exitCode: Int?): KeyShortcutShellOutcome =
    when (exitCode) {
        0 -> KeyShortcutShellOutcome.SUCCESS
        // 137 is 128 + 9, the status of a process ended by SIGKILL. A null exit code counts as
        // FAILED.
        124, 137 -> KeyShortcutShellOutcome.TIMEOUT
        else -> KeyShortcutShellOutcome.FAILED
    }

/**
 * Key rules run through [RootShellRunner]; each finished run is reported to [onFinished]
 * with its key code, gesture, revision, outcome and elapsed time.
 */
class KeyShortcutShellExecutor(
    private val onFinished: (keyCode: Int, gesture: KeyGesture, revision: Long, outcome: KeyShortcutShellOutcome, elapsedMillis: Long) -> Unit = { _, _, _, _, _ -> },
) {
    data class KeyRun(
        val keyCode: Int,
        val gesture: KeyGesture,
        val revision: Long,
    )

    // The outcome from onResolved is forwarded with the KeyRun fields unpacked for onFinished.
    private val runner =
        RootShellRunner<KeyRun>(
            onResolved = { run, outcome, elapsed -> onFinished(run.keyCode, run.gesture, run.revision, outcome, elapsed) },
        )

    /** Tries to launch one key rule; returns what the runner reports. */
    fun tryExecute(
        keyCode: Int,
        gesture: KeyGesture,
        revision: Long,
        command: String,
    ): Boolean =
        runner.tryRun(
            key = "key:$keyCode",
            keyId = KeyRun(keyCode, gesture, revision),
            command = command,
            label = "rule key=$keyCode gesture=$gesture revision=$revision",
        )
}

/**
 * The command is base64-encoded so it passes intact through the single quotes, then decoded
 * and piped into `sh`, which is killed (SIGKILL) after 10 seconds.
 */
fun wrapKeyShortcutShellCommand(command: String): String {
    // The Base64 alphabet has no quote character, so the text cannot end the single quotes. A lone
    // ' encodes to Jw==.
    val encoded =
        Base64.getEncoder().encodeToString(command.toByteArray(Charsets.UTF_8))
    // printf %s adds no newline and never treats the text as a format. The 10-second limit applies
    // to sh.
    return "printf %s '$encoded' | base64 -d | timeout -s KILL 10 sh"
}
