package com.pelrotia.migrate

import java.security.MessageDigest

/**
 * Pure decisions of the rename migration: the import marker, the copy script and the relay
 * rollout bucket. [RenameMigration] performs the side effects.
 */
object MigrationPlan {

    /** What the copy script left in `files/migration/imported`. */
    data class Marker(val ok: Boolean, val copied: Set<String>, val from: String)

    private val PACKAGE = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
    private val LOCALES = Regex("^[A-Za-z0-9-]+(,[A-Za-z0-9-]+)*$")

    /** Null when the text carries no `ok=` line. */
    fun parseMarker(text: String): Marker? {
        val kv = text.lineSequence()
            .map { it.trim() }
            .filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val ok = kv["ok"]?.toBooleanStrictOrNull() ?: return null
        val copied = kv["copied"].orEmpty().split(',').filter { it.isNotBlank() }.toSet()
        return Marker(ok, copied, kv["from"].orEmpty())
    }

    fun markerText(marker: Marker): String =
        "ok=${marker.ok}\nfrom=${marker.from}\ncopied=${marker.copied.sorted().joinToString(",")}\n"

    /**
     * Language tags from `cmd locale get-app-locales` ("Locales for <pkg> for user <u> are [en-US,fr-FR]"),
     * or null when the app has none.
     */
    fun parseAppLocales(out: String): String? {
        val inside = Regex("\\[([^\\]]*)]").find(out)?.groupValues?.get(1)?.trim() ?: return null
        return inside.takeIf { it.isNotEmpty() && LOCALES.matches(it) }
    }

    /**
     * Root `sh` script that stops [to], copies [from]'s licence and projection settings (device
     * storage) and its projection wallpaper into [to] for [user], applies [locales], hands the files
     * to [to]'s owner and writes the `imported` marker, then starts [to] again.
     * Throws on a package name, user or locale list it cannot quote safely.
     */
    fun copyScript(from: String, to: String, user: Int, locales: String?, dataRoot: String = "/data"): String {
        require(PACKAGE.matches(from) && PACKAGE.matches(to)) { "bad package name" }
        require(from != to) { "source and target are the same package" }
        require(user >= 0) { "bad user $user" }
        require(locales == null || LOCALES.matches(locales)) { "bad locales $locales" }
        return """
            |#!/system/bin/sh
            |# KM rename migration: $from -> $to (user $user)
            |F='$from'; T='$to'; U=$user; L='${locales.orEmpty()}'
            |SRC_DE="$dataRoot/user_de/${'$'}U/${'$'}F"; DST_DE="$dataRoot/user_de/${'$'}U/${'$'}T"
            |SRC_CE="$dataRoot/user/${'$'}U/${'$'}F"; DST_CE="$dataRoot/user/${'$'}U/${'$'}T"
            |OK=true; COPIED=
            |sleep 1
            |am force-stop "${'$'}T" >/dev/null 2>&1
            |copy() {
            |  [ -e "${'$'}2" ] || return 0
            |  if mkdir -p "${'$'}(dirname "${'$'}3")" && rm -rf "${'$'}3" && cp -a "${'$'}2" "${'$'}3"; then
            |    COPIED="${'$'}COPIED${'$'}{COPIED:+,}${'$'}1"
            |  else
            |    OK=false
            |  fi
            |}
            |copy km_license "${'$'}SRC_DE/shared_prefs/km_license.xml" "${'$'}DST_DE/shared_prefs/km_license.xml"
            |copy km_display "${'$'}SRC_DE/shared_prefs/km_display.xml" "${'$'}DST_DE/shared_prefs/km_display.xml"
            |copy projection_wallpaper "${'$'}SRC_CE/files/projection_wallpaper" "${'$'}DST_CE/files/projection_wallpaper"
            |[ -n "${'$'}L" ] && cmd locale set-app-locales "${'$'}T" --user "${'$'}U" --locales "${'$'}L" >/dev/null 2>&1
            |mkdir -p "${'$'}DST_CE/files/migration"
            |printf 'ok=%s\nfrom=%s\ncopied=%s\n' "${'$'}OK" "${'$'}F" "${'$'}COPIED" > "${'$'}DST_CE/files/migration/imported"
            |for D in "${'$'}DST_DE" "${'$'}DST_CE"; do
            |  O=${'$'}(stat -c %u:%g "${'$'}D" 2>/dev/null) && chown -R "${'$'}O" "${'$'}D" 2>/dev/null
            |  restorecon -R "${'$'}D" >/dev/null 2>&1
            |done
            |monkey -p "${'$'}T" -c android.intent.category.LAUNCHER 1 >/dev/null 2>&1
            |exit 0
            |""".trimMargin()
    }

    /** Whether [fp] falls in the first [percent] of 100 stable buckets. */
    fun inRollout(fp: String, percent: Int): Boolean {
        if (percent >= 100) return true
        if (percent <= 0) return false
        val h = MessageDigest.getInstance("SHA-256").digest(fp.toByteArray(Charsets.UTF_8))
        val bucket = ((h[0].toInt() and 0xff shl 8) or (h[1].toInt() and 0xff)) % 100
        return bucket < percent
    }
}
