/*
 * Bounds commands and futures in time and turns their results into TimedHookOutcome values.
 * boundedConfigShellCommand builds a script whose watchdog kills the command's process group after
 * the deadline. classifyConfigShellOutcome reads a late TERM or KILL exit as a timeout.
 * projectionCommandExecution adds a one-line stderr summary to a failure.
 */
package com.pelrotia.service

import com.pelrotia.shell.UserCommandDeadline
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal fun <T> awaitHookFuture(
    future: Future<T>,
    timeoutMs: Long,
    success: (T) -> Boolean,
): TimedHookOutcome = try {
    if (success(future.get(timeoutMs, TimeUnit.MILLISECONDS))) {
        TimedHookOutcome.SUCCEEDED
    } else {
        TimedHookOutcome.FAILED
    }
} catch (_: TimeoutException) {
    // cancel(true) interrupts the worker, so a wedged task does not keep running after the caller
    // gives up.
    future.cancel(true)
    TimedHookOutcome.TIMED_OUT
} catch (_: InterruptedException) {
    future.cancel(true)
    Thread.currentThread().interrupt()
    TimedHookOutcome.FAILED
} catch (_: Exception) {
    // Execution errors, a cancelled future and exceptions thrown by success all count as FAILED.
    TimedHookOutcome.FAILED
}

/**
 * Wraps a config command in a fresh session and fresh process group. A
 * watchdog terminates the whole group once the kill deadline has passed,
 * first with SIGTERM and half a second later with SIGKILL.
 */
internal fun boundedConfigShellCommand(command: String): String = buildString {
    append("sh -c ")
    append(shellSingleQuote(buildString {
        // The command is quoted once here, and the whole script is quoted again by the outer
        // shellSingleQuote, so it survives both shell parses.
        appendLine("setsid sh -c ${shellSingleQuote(command)} > /dev/null &")
        appendLine("pid=$!")
        appendLine("(")
        appendLine("  sleeper=")
        // If the command ends first, the parent sends TERM, and this trap kills the pending sleep
        // so the watchdog exits without touching the group.
        appendLine("  trap 'test -n \"\$sleeper\" && kill \"\$sleeper\" 2>/dev/null; exit 0' TERM INT")
        appendLine("  sleep ${UserCommandDeadline.KILL_SECONDS} &")
        appendLine("  sleeper=\$!")
        appendLine("  wait \"\$sleeper\" 2>/dev/null || exit 0")
        appendLine("  sleeper=")
        // Once the deadline has passed, TERM and INT are ignored so the kill sequence cannot be
        // cut short.
        appendLine("  trap '' TERM INT")
        appendLine("  kill -TERM -- -\"\$pid\" 2>/dev/null")
        appendLine("  sleep 0.5")
        appendLine("  kill -KILL -- -\"\$pid\" 2>/dev/null")
        appendLine(") &")
        appendLine("watchdog=\$!")
        appendLine("wait \"\$pid\"")
        // A death by signal yields 128 plus the signal number: 143 for TERM and 137 for KILL.
        appendLine("status=\$?")
        appendLine("kill -TERM \"\$watchdog\" 2>/dev/null")
        appendLine("wait \"\$watchdog\" 2>/dev/null")
        append("exit \"\$status\"")
    }))
}

/** Reports that the live mirror switch could not be read, naming the cause's type and message. */
internal fun mirrorSwitchUnknown(cause: Throwable): IllegalStateException =
    IllegalStateException(
        "live mirror switch unreadable: ${cause::class.java.name}: ${cause.message}",
        cause
    )

/**
 * On failure, the last non-blank stderr line, with control characters and
 * runs of whitespace collapsed and capped at 120 code points, becomes the summary.
 */
internal fun projectionCommandExecution(
    outcome: TimedHookOutcome,
    exitCode: Int? = null,
    stderr: List<String> = emptyList(),
): ProjectionCommandExecution = ProjectionCommandExecution(
    outcome = outcome,
    exitCode = exitCode,
    errorSummary = stderr.takeIf { outcome == TimedHookOutcome.FAILED }
        ?.asReversed()
        ?.asSequence()
        ?.map { line ->
            line.map { character -> if (character.isISOControl()) ' ' else character }
                .joinToString("")
                .replace(Regex("\\s+"), " ")
                .trim()
        }?.firstOrNull(String::isNotBlank)?.let { summary ->
            if (summary.codePointCount(0, summary.length) > ProjectionCommandExecution.MAX_ERROR_CODE_POINTS) {
                // offsetByCodePoints keeps a surrogate pair whole, so a 130-code-point line
                // becomes its first 120 code points plus an ellipsis.
                summary.substring(0, summary.offsetByCodePoints(0, ProjectionCommandExecution.MAX_ERROR_CODE_POINTS)) + "\u2026"
            } else {
                summary
            }
        },
)

/**
 * Each apostrophe closes the quote, is emitted double-quoted, and the quote reopens: it's becomes
 * 'it'"'"'s'.
 */
internal fun shellSingleQuote(value: String): String =
    "'${value.replace("'", "'\"'\"'")}'"

internal fun classifyConfigShellOutcome(
    transportOutcome: TimedHookOutcome,
    exitCode: Int?,
    elapsedMs: Long,
): TimedHookOutcome =
    if (transportOutcome == TimedHookOutcome.FAILED &&
        elapsedMs >= UserCommandDeadline.KILLED_NEAR_DEADLINE_MS &&
        // 137 and 143: terminated by SIGKILL and SIGTERM
        exitCode in setOf(137, 143)
    ) {
        // An exit of 143 after 10,050 ms becomes TIMED_OUT, while the same exit after 2,000 ms
        // stays FAILED. A null exit code never matches.
        TimedHookOutcome.TIMED_OUT
    } else {
        transportOutcome
    }
