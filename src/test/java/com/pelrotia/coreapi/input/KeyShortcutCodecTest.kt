/*
 * Tests KeyShortcutCodec, whose encode validates a config before writing JSON and whose decode
 * parses and validates, both returning Valid or Invalid with a reason. encodeFails and decodeFails
 * assert an Invalid result whose reason contains the given text. The cases cover the round trip,
 * every limit that encode enforces, and malformed JSON at each level of decode.
 */
package com.pelrotia.coreapi.input

import com.pelrotia.coreapi.input.KeyShortcutCodec.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyShortcutCodecTest {

    /**
     * Defaults the name to "K" plus the key code, so rules built from distinct key codes also have
     * distinct names; the tap action defaults to InheritDefault.
     */
    private fun rule(keyCode: Int, name: String = "K$keyCode", tap: KeyShortcutAction = KeyShortcutAction.InheritDefault) =
        KeyShortcutRule(keyCode, name, tapAction = tap)

    private fun encodeFails(config: KeyShortcutConfig, reason: String) {
        val r = KeyShortcutCodec.encode(config)
        assertTrue("$config → $r", r is Result.Invalid && reason in r.reason)
    }

    private fun decodeFails(raw: String?, reason: String) {
        val r = KeyShortcutCodec.decode(raw)
        assertTrue("$raw → $r", r is Result.Invalid && reason in r.reason)
    }

    @Test
    fun roundTripSortsRulesByKeyCodeAndKeepsEveryActionKind() {
        // Rules are out of key-code order and cover every action kind, a disabled rule, a manual
        // selection source, quotes, non-ASCII text, a backslash and a newline in a shell command.
        val config = KeyShortcutConfig(
            revision = 7,
            defaultRoute = KeyDefaultRoute.PROJECTION,
            feedbackEnabled = false,
            rules = listOf(
                KeyShortcutRule(200, "Shell \"quoted\" ✓", enabled = false,
                    tapAction = KeyShortcutAction.RunShell("echo 'a\\b'\nexit 0"),
                    longPressAction = KeyShortcutAction.BringAppToFront("com.x", 10),
                    selectionSource = KeySelectionSource.MANUAL),
                KeyShortcutRule(5, "Apps", tapAction = KeyShortcutAction.OpenApp("com.y", 0),
                    longPressAction = KeyShortcutAction.ProjectionBack),
                KeyShortcutRule(87, "Mixed", tapAction = KeyShortcutAction.OpenHome, longPressAction = KeyShortcutAction.OpenRecents),
                KeyShortcutRule(88, "Routes", tapAction = KeyShortcutAction.AndroidAuto, longPressAction = KeyShortcutAction.Projection),
            ),
        )
        val json = (KeyShortcutCodec.encode(config) as Result.Valid).value
        val back = (KeyShortcutCodec.decode(json) as Result.Valid).value
        // The decoded config equals the input with its rules sorted by ascending key code.
        assertEquals(config.copy(rules = config.rules.sortedBy { it.keyCode }), back)
        // Equal configs encode to the same string whatever the rule order.
        assertEquals(json, (KeyShortcutCodec.encode(back) as Result.Valid).value)
        // DEFAULT_JSON decodes to the default config.
        assertEquals(Result.Valid(KeyShortcutConfig()), KeyShortcutCodec.decode(KeyShortcutCodec.DEFAULT_JSON))
    }

    @Test
    fun validationLimitsRulesKeysNamesAndActions() {
        // 65 rules fail and 64 pass, so 64 is the inclusive limit.
        encodeFails(KeyShortcutConfig(rules = (1..65).map { rule(it) }), "at most 64")
        assertTrue(KeyShortcutCodec.encode(KeyShortcutConfig(rules = (1..64).map { rule(it) })) is Result.Valid)
        encodeFails(KeyShortcutConfig(rules = listOf(rule(3), rule(3))), "duplicate keyCode 3")
        // A negative key code fails.
        encodeFails(KeyShortcutConfig(rules = listOf(rule(-1))), "keyCode")
        encodeFails(KeyShortcutConfig(revision = -1), "revision")
        encodeFails(KeyShortcutConfig(schemaVersion = 2), "unsupported schema 2")
        // Names count code points: 40 emoji (80 UTF-16 chars) pass, 41 letters and "" fail.
        assertTrue(KeyShortcutCodec.encode(KeyShortcutConfig(rules = listOf(rule(1, "😀".repeat(40))))) is Result.Valid)
        encodeFails(KeyShortcutConfig(rules = listOf(rule(1, "a".repeat(41)))), "displayName")
        encodeFails(KeyShortcutConfig(rules = listOf(rule(1, ""))), "displayName")
        // Shell size is in UTF-8 bytes: 2048 ASCII pass, 1025 "é" (2050 bytes) fail.
        assertTrue(KeyShortcutCodec.encode(KeyShortcutConfig(rules = listOf(rule(1, tap = KeyShortcutAction.RunShell("x".repeat(2048)))))) is Result.Valid)
        encodeFails(KeyShortcutConfig(rules = listOf(rule(1, tap = KeyShortcutAction.RunShell("é".repeat(1025))))), "2048 bytes")
        encodeFails(KeyShortcutConfig(rules = listOf(rule(1, tap = KeyShortcutAction.RunShell("  ")))), "command must not be blank")
        encodeFails(KeyShortcutConfig(rules = listOf(KeyShortcutRule(1, "a", longPressAction = KeyShortcutAction.OpenApp(" ", 0)))), "packageName")
        encodeFails(KeyShortcutConfig(rules = listOf(rule(1, tap = KeyShortcutAction.BringAppToFront("p", -1)))), "userId")
    }

    @Test
    fun decodeRejectsMalformedInput() {
        decodeFails(null, "json is empty")
        decodeFails(" \n", "json is empty")
        // An empty reason matches any Invalid, so this only checks that broken JSON is rejected.
        decodeFails("{not json", "")
        // The schema is checked before the revision type, so the bad "oops" revision is not what
        // gets reported.
        decodeFails("""{"schemaVersion":2,"revision":"oops"}""", "unsupported schema 2")
        decodeFails("""{"schemaVersion":1,"revision":1.5,"defaultRoute":"ANDROID_AUTO","feedbackEnabled":true,"rules":[]}""", "revision must be a long")
        // Enum names are matched case-sensitively.
        decodeFails("""{"schemaVersion":1,"revision":0,"defaultRoute":"android_auto","feedbackEnabled":true,"rules":[]}""", "unknown defaultRoute")
        // An oversized array fails on its size, before its (empty) entries are read.
        val sixtyFive = (1..65).joinToString(",") { "{}" }
        decodeFails("""{"schemaVersion":1,"revision":0,"defaultRoute":"ANDROID_AUTO","feedbackEnabled":true,"rules":[$sixtyFive]}""", "at most 64")
        // Shared rule prefix whose revision is the string "3", plus a tap and long-press fragment
        // that decodes.
        val head = """{"schemaVersion":1,"revision":"3","defaultRoute":"PROJECTION","feedbackEnabled":true,"rules":["""
        val tap = """"tapAction":{"type":"OPEN_HOME"},"longPressAction":{"type":"INHERIT_DEFAULT"}"""
        decodeFails("""$head{"keyCode":4,"displayName":"a","enabled":true,"tapAction":{"type":"LAUNCH"},"longPressAction":{"type":"OPEN_HOME"}}]}""", "unknown action type")
        decodeFails("""$head{"keyCode":4,"displayName":"a","enabled":true,$tap,"selectionSource":"NOPE"}]}""", "unknown selectionSource")
        // Duplicate key codes fail in decode as well as in encode.
        decodeFails("""$head{"keyCode":4,"displayName":"a","enabled":true,$tap},{"keyCode":4,"displayName":"b","enabled":true,$tap}]}""", "duplicate keyCode 4")
        // A numeric string counts as an integer.
        val ok = KeyShortcutCodec.decode("""$head{"keyCode":4,"displayName":"a","enabled":true,$tap}]}""") as Result.Valid
        assertEquals(3L, ok.value.revision)
    }
}
