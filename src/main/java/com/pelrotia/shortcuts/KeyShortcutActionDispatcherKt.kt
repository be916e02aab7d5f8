/*
 * Builds a one-line log fragment naming a resolved key action, adding target package and user only
 * for app launch and bring-to-front. A RunShell action logs just RUN_SHELL, without its command.
 */
@file:JvmName("KeyShortcutActionDispatcherKt")

package com.pelrotia.shortcuts

import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.coreapi.input.ResolvedKeyAction

fun ResolvedKeyAction.safeActionLogFields(): String = when (this) {
    // SendToProjection and an Execute of Projection give the same PROJECTION text, and the two
    // Android Auto cases also share one, so the log can't tell them apart.
    ResolvedKeyAction.PassToAndroidAuto -> "action=ANDROID_AUTO"
    ResolvedKeyAction.SendToProjection -> "action=PROJECTION"
    is ResolvedKeyAction.Execute -> when (val action = action) {
        KeyShortcutAction.InheritDefault -> "action=INHERIT_DEFAULT"
        KeyShortcutAction.AndroidAuto -> "action=ANDROID_AUTO"
        KeyShortcutAction.Projection -> "action=PROJECTION"
        KeyShortcutAction.OpenHome -> "action=OPEN_HOME"
        KeyShortcutAction.OpenRecents -> "action=OPEN_RECENTS"
        KeyShortcutAction.ProjectionBack -> "action=PROJECTION_BACK"
        is KeyShortcutAction.OpenApp ->
            "action=OPEN_APP targetPackage=${action.packageName} targetUser=${action.userId}"
        is KeyShortcutAction.BringAppToFront ->
            "action=BRING_APP_TO_FRONT targetPackage=${action.packageName} targetUser=${action.userId}"
        is KeyShortcutAction.RunShell -> "action=RUN_SHELL"
    }
}
