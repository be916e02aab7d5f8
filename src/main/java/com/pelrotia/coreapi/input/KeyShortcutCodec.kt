/*
 * Converts a key-shortcut configuration to and from JSON text, applying the same validation in
 * both directions. decode parses the text strictly, builds rules through decodeRule and
 * decodeAction, then runs validate and sorts the rules by keyCode. encode validates and sorts
 * first, then writes the JSON by hand through encodeValid and encodeAction. Failures thrown inside
 * runCatching become Result.Invalid carrying the exception message, so neither entry point throws.
 * Because both paths sort, the output always lists rules in ascending keyCode order.
 */
package com.pelrotia.coreapi.input

import java.nio.charset.StandardCharsets
import org.json.JSONObject

object KeyShortcutCodec {
  const val SCHEMA_VERSION = 1
  const val MAX_RULES = 64
  const val MAX_NAME_CODE_POINTS = 40
  const val MAX_COMMAND_BYTES = 2048
  /**
   * Holds the same values as a default-constructed KeyShortcutConfig, so it decodes to a config
   * with no rules.
   */
  const val DEFAULT_JSON =
      """{"schemaVersion":1,"revision":0,"defaultRoute":"ANDROID_AUTO","feedbackEnabled":true,"rules":[]}"""

  fun decode(raw: String?): Result<KeyShortcutConfig> {
    // Null, empty and whitespace-only input is rejected before any parsing.
    if (raw.isNullOrBlank()) return Result.Invalid("json is empty")
    // Any exception in this block becomes Invalid with its message, including a JSONException for
    // a missing key or a wrong type; a null or blank message falls back to "invalid json".
    return runCatching {
          val root = JSONObject(raw)
          // requireExactInt rejects a value such as 1.5, because its text "1.5" does not parse as
          // an Int.
          val schemaVersion = root.requireExactInt("schemaVersion")
          require(schemaVersion == SCHEMA_VERSION) { "unsupported schema $schemaVersion" }
          val revision = root.requireExactLong("revision")
          require(revision >= 0) { "revision must be non-negative" }
          val parsed =
              KeyShortcutConfig(
                  schemaVersion = schemaVersion,
                  revision = revision,
                  defaultRoute = enumValueOrNull<KeyDefaultRoute>(root.getString("defaultRoute")) ?: throw IllegalArgumentException("unknown defaultRoute"),
                  feedbackEnabled = root.getBoolean("feedbackEnabled"),
                  rules =
                      buildList {
                            val array = root.getJSONArray("rules")
                            // The count is checked before any rule is decoded, so an oversized
                            // array fails early; validate checks it again.
                            require(array.length() <= MAX_RULES) { "at most $MAX_RULES rules are allowed" }
                            for (index in 0 until array.length()) add(decodeRule(array.getJSONObject(index)))
                          },
              )
          // Decoded and hand-built configs pass through the same checks. Sorting makes input order
          // irrelevant: rules with keyCodes [24, 3] come back as [3, 24].
          parsed.validate().sorted()
        }
        .fold({ Result.Valid(it) }, { Result.Invalid(it.message?.takeIf(String::isNotBlank) ?: "invalid json") })
  }

  /**
   * An invalid config yields Invalid and no JSON text.
   */
  fun encode(config: KeyShortcutConfig): Result<String> =
      runCatching { encodeValid(config.validate().sorted()) }
          .fold({ Result.Valid(it) }, { Result.Invalid(it.message?.takeIf(String::isNotBlank) ?: "invalid config") })

  /**
   * Returns the same instance so it can be chained with sorted().
   */
  private fun KeyShortcutConfig.validate(): KeyShortcutConfig {
    require(schemaVersion == SCHEMA_VERSION) { "unsupported schema $schemaVersion" }
    require(revision >= 0) { "revision must be non-negative" }
    require(rules.size <= MAX_RULES) { "at most $MAX_RULES rules are allowed" }
    // HashSet.add returns false for a keyCode already seen, and the duplicate check relies on
    // that.
    val codes = HashSet<Int>(rules.size)
    rules.forEach { rule ->
      require(rule.keyCode >= 0) { "keyCode must be non-negative" }
      require(codes.add(rule.keyCode)) { "duplicate keyCode ${rule.keyCode}" }
      // Counts code points rather than UTF-16 chars. An emoji stored as a surrogate pair has
      // length 2 but counts as 1.
      val nameLength = rule.displayName.codePointCount(0, rule.displayName.length)
      require(nameLength in 1..MAX_NAME_CODE_POINTS) { "displayName must contain 1..$MAX_NAME_CODE_POINTS code points" }
      validateAction(rule.tapAction)
      validateAction(rule.longPressAction)
    }
    return this
  }

  internal fun validateAction(action: KeyShortcutAction) {
    when (action) {
      is KeyShortcutAction.OpenApp -> validateApp(action.packageName, action.userId)
      is KeyShortcutAction.BringAppToFront -> validateApp(action.packageName, action.userId)
      is KeyShortcutAction.RunShell -> {
        require(action.command.isNotBlank()) { "command must not be blank" }
        // The limit applies to UTF-8 bytes, not characters: 1024 two-byte characters such as "é"
        // reach exactly 2048.
        require(action.command.toByteArray(StandardCharsets.UTF_8).size <= MAX_COMMAND_BYTES) { "command must not exceed $MAX_COMMAND_BYTES bytes" }
      }
      // These actions carry no fields, so there is nothing to check.
      KeyShortcutAction.InheritDefault,
      KeyShortcutAction.AndroidAuto,
      KeyShortcutAction.Projection,
      KeyShortcutAction.OpenHome,
      KeyShortcutAction.OpenRecents,
      KeyShortcutAction.ProjectionBack -> Unit
    }
  }

  private fun validateApp(packageName: String, userId: Int) {
    require(packageName.isNotBlank()) { "packageName must not be blank" }
    require(userId >= 0) { "userId must be non-negative" }
  }

  /**
   * selectionSource is optional. An absent key gives null, but a present key with an unknown name
   * fails the whole decode.
   */
  private fun decodeRule(value: JSONObject): KeyShortcutRule =
      KeyShortcutRule(
          keyCode = value.requireExactInt("keyCode"),
          displayName = value.getString("displayName"),
          enabled = value.getBoolean("enabled"),
          tapAction = decodeAction(value.getJSONObject("tapAction")),
          longPressAction = decodeAction(value.getJSONObject("longPressAction")),
          selectionSource = if (value.has("selectionSource")) enumValueOrNull<KeySelectionSource>(value.getString("selectionSource")) ?: throw IllegalArgumentException("unknown selectionSource") else null,
      )

  /**
   * Type strings must match exactly and in upper case; they are the same strings encodeAction
   * writes.
   */
  internal fun decodeAction(value: JSONObject): KeyShortcutAction =
      when (value.getString("type")) {
        "INHERIT_DEFAULT" -> KeyShortcutAction.InheritDefault
        "ANDROID_AUTO" -> KeyShortcutAction.AndroidAuto
        "PROJECTION" -> KeyShortcutAction.Projection
        "OPEN_HOME" -> KeyShortcutAction.OpenHome
        "OPEN_RECENTS" -> KeyShortcutAction.OpenRecents
        "PROJECTION_BACK" -> KeyShortcutAction.ProjectionBack
        "OPEN_APP" -> KeyShortcutAction.OpenApp(value.getString("packageName"), value.requireExactInt("userId"))
        "BRING_APP_TO_FRONT" -> KeyShortcutAction.BringAppToFront(value.getString("packageName"), value.requireExactInt("userId"))
        "RUN_SHELL" -> KeyShortcutAction.RunShell(value.getString("command"))
        else -> throw IllegalArgumentException("unknown action type")
      }

  // Parses the value's text so that fractional or out-of-range numbers are rejected.
  private fun JSONObject.requireExactInt(name: String): Int = get(name).toString().toIntOrNull() ?: throw IllegalArgumentException("$name must be an integer")

  /**
   * A missing key makes get throw, which decode turns into Invalid.
   */
  private fun JSONObject.requireExactLong(name: String): Long = get(name).toString().toLongOrNull() ?: throw IllegalArgumentException("$name must be a long integer")

  /**
   * Runs after validate, so keyCodes are already unique and the order is fully determined.
   */
  private fun KeyShortcutConfig.sorted(): KeyShortcutConfig = copy(rules = rules.sortedBy(KeyShortcutRule::keyCode))

  /**
   * Keys are written in a fixed order. Every string value goes through JSONObject.quote for
   * escaping.
   */
  private fun encodeValid(config: KeyShortcutConfig): String =
      buildString {
            append('{')
            append("\"schemaVersion\":").append(config.schemaVersion)
            append(",\"revision\":").append(config.revision)
            append(",\"defaultRoute\":").append(JSONObject.quote(config.defaultRoute.name))
            append(",\"feedbackEnabled\":").append(config.feedbackEnabled)
            append(",\"rules\":[")
            config.rules.forEachIndexed { index, rule ->
              if (index > 0) append(',')
              append('{')
              append("\"keyCode\":").append(rule.keyCode)
              append(",\"displayName\":").append(JSONObject.quote(rule.displayName))
              append(",\"enabled\":").append(rule.enabled)
              append(",\"tapAction\":").append(encodeAction(rule.tapAction))
              append(",\"longPressAction\":").append(encodeAction(rule.longPressAction))
              // When selectionSource is null the key is omitted, and decodeRule then reads it back
              // as null.
              rule.selectionSource?.let { append(",\"selectionSource\":").append(JSONObject.quote(it.name)) }
              append('}')
            }
            append("]}")
          }
          .toString()

  /**
   * For example, OpenApp with packageName "a" and userId 10 gives
   * {"type":"OPEN_APP","packageName":"a","userId":10}.
   */
  internal fun encodeAction(action: KeyShortcutAction): String =
      buildString {
            append("{\"type\":")
            append(
                JSONObject.quote(
                    when (action) {
                      KeyShortcutAction.InheritDefault -> "INHERIT_DEFAULT"
                      KeyShortcutAction.AndroidAuto -> "ANDROID_AUTO"
                      KeyShortcutAction.Projection -> "PROJECTION"
                      KeyShortcutAction.OpenHome -> "OPEN_HOME"
                      KeyShortcutAction.OpenRecents -> "OPEN_RECENTS"
                      KeyShortcutAction.ProjectionBack -> "PROJECTION_BACK"
                      is KeyShortcutAction.OpenApp -> "OPEN_APP"
                      is KeyShortcutAction.BringAppToFront -> "BRING_APP_TO_FRONT"
                      is KeyShortcutAction.RunShell -> "RUN_SHELL"
                    }
                )
            )
            // Only the three actions that carry data append fields after the type.
            when (action) {
              is KeyShortcutAction.OpenApp -> {
                append(",\"packageName\":").append(JSONObject.quote(action.packageName))
                append(",\"userId\":").append(action.userId)
              }
              is KeyShortcutAction.BringAppToFront -> {
                append(",\"packageName\":").append(JSONObject.quote(action.packageName))
                append(",\"userId\":").append(action.userId)
              }
              is KeyShortcutAction.RunShell -> append(",\"command\":").append(JSONObject.quote(action.command))
              else -> Unit
            }
            append('}')
          }
          .toString()

  /**
   * Matches by exact, case-sensitive name and returns null instead of throwing, so each caller
   * supplies its own error message.
   */
  private inline fun <reified T : Enum<T>> enumValueOrNull(name: String): T? = enumValues<T>().firstOrNull { it.name == name }

  /**
   * Either the decoded or encoded value, or the reason the input was rejected.
   */
  sealed interface Result<out T> {
    data class Valid<T>(val value: T) : Result<T>
    data class Invalid(val reason: String) : Result<Nothing>
  }
}
