package com.pelrotia.deploy

import com.topjohnwu.superuser.Shell
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/**
 * A root shell for tests: each job's joined command text is answered by the first matching rule
 * (stdout lines and exit code); unmatched commands print nothing and exit 1. Installed as libsu's
 * main shell in place of the plain `sh` one.
 */
class ScriptedShell(private val answer: (String) -> Pair<List<String>, Int>) : Shell() {
    constructor(rules: List<Pair<Regex, Pair<List<String>, Int>>>) :
        this({ text -> rules.firstOrNull { it.first.containsMatchIn(text) }?.second ?: (emptyList<String>() to 1) })

    val ran = mutableListOf<String>()

    override fun getStatus(): Int = ROOT_SHELL
    override fun isAlive(): Boolean = true
    override fun close() {}

    override fun newJob(): Job = object : Job() {
        private val cmds = mutableListOf<String>()
        private var out: MutableList<String>? = null
        private var err: MutableList<String>? = null
        override fun add(vararg commands: String): Job = apply { cmds += commands }
        override fun to(out: MutableList<String>?, err: MutableList<String>?): Job = apply { this.out = out; this.err = err }
        override fun enqueue(): Future<Result> = CompletableFuture.completedFuture(exec())
        override fun exec(): Result {
            val text = cmds.joinToString("\n").also { ran += it }
            val (lines, code) = answer(text)
            val o = out ?: mutableListOf()
            o += lines
            val e = err ?: mutableListOf()
            return object : Result() {
                override fun getOut(): MutableList<String> = o
                override fun getErr(): MutableList<String> = e
                override fun getCode(): Int = code
            }
        }
    }

    companion object {
        private val cached = Shell::class.java.getDeclaredField("cached").apply { isAccessible = true }

        /** Makes [shell] (or, with null, a fresh plain `sh`) libsu's main shell. */
        fun install(shell: Shell?) = cached.set(null, shell)

        /** A rule answering "y" to a `cmd && echo y` probe whose command matches [pattern]. */
        fun yes(pattern: String) = Regex(pattern) to (listOf("y") to 0)
        fun says(pattern: String, vararg lines: String) = Regex(pattern) to (lines.toList() to 0)
    }
}
