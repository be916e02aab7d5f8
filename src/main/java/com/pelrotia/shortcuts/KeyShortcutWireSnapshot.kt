/*
 * Builds the copy of a shortcut config sent to Gearhead. The tap and long-press RunShell actions
 * of every rule are replaced by ":", and all other actions and fields stay unchanged.
 */
package com.pelrotia.shortcuts

import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.coreapi.input.KeyShortcutConfig

/** Copie destinée à Gearhead : chaque commande RunShell est remplacée par la commande inerte ":". */
fun KeyShortcutConfig.forGearheadWire(): KeyShortcutConfig =
    copy(
        rules =
            rules.map { rule ->
                rule.copy(
                    tapAction = rule.tapAction.redactedForGearhead(),
                    longPressAction = rule.longPressAction.redactedForGearhead(),
                )
            },
    )

/**
 * Only RunShell is rewritten. The action type is kept, but the command text is dropped.
 */
private fun KeyShortcutAction.redactedForGearhead(): KeyShortcutAction =
    when (this) {
        is KeyShortcutAction.RunShell -> KeyShortcutAction.RunShell(":")
        else -> this
    }
