/*
 * Holds composable lambdas as properties of nested singleton objects, one object per component
 * family, so each lambda is created once and reused wherever it is referenced. Each lambda calls a
 * Km component (card, dialog, preference group, scaffold or top app bar) with fixed sample text
 * and empty callbacks. Only statefulGroupPreview keeps state, a remembered checked flag; the
 * others need no call order. The emptyActions values and backIcon are ready-made slot contents
 * rather than whole screens.
 */
package com.pelrotia.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelrotia.R

/**
 * The object holds no state of its own; the nested objects only group the lambdas by the component
 * they call.
 */
object ComposableSingletons {
    object KmCardKt {
        /**
         * The outer 12dp padding spaces the card from its surroundings, while the 16dp padding on
         * the Text spaces the text inside the card.
         */
        val firstCardPreview: @Composable () -> Unit = {
            KmCard(Modifier.padding(12.dp)) {
                Text(
                    "Card content",
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
        val secondCardPreview: @Composable () -> Unit = {
            KmCard(Modifier.padding(12.dp)) {
                Text(
                    "Card content",
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
    }

    object KmDialogPreviews {
        /**
         * Both lambda arguments are empty, so nothing in this preview reacts to interaction; only
         * dismissText is passed by name, and the rest rely on KmDialog's parameter order.
         */
        val firstDialogPreview: @Composable () -> Unit = {
            KmDialog(
                {},
                "Restart to take effect?",
                "The module is deployed. The device needs a restart before the injection loads at boot.",
                "Restart now",
                {},
                dismissText = "Later"
            )
        }
        val secondDialogPreview: @Composable () -> Unit = {
            KmDialog(
                {},
                "Restart to take effect?",
                "The module is deployed. The device needs a restart before the injection loads at boot.",
                "Restart now",
                {},
                dismissText = "Later"
            )
        }
    }

    object KmPreferencePreviews {
        // Group preview whose switch keeps its own checked state
        val statefulGroupPreview: @Composable () -> Unit = {
            var checked by remember { mutableStateOf(true) }
            KmPreferenceGroup(title = "Example group") {
                KmSwitchPreference(
                    "Enable mirror",
                    icon = Icons.Filled.Cast,
                    summary = "Show phone apps on the car display",
                    checked = checked
                ) { checked = it }
                KmArrowPreference(
                    "Home app",
                    icon = Icons.Filled.Home,
                    value = "KM Launcher",
                    showDivider = false
                ) {}
            }
        }
        /**
         * Unlike statefulGroupPreview, checked is fixed at true and the callback ignores the value
         * it receives, so the switch stays on when tapped.
         */
        val groupPreview: @Composable () -> Unit = {
            KmPreferenceGroup(title = "Example group") {
                KmSwitchPreference(
                    "Enable mirror",
                    icon = Icons.Filled.Cast,
                    summary = "Show phone apps on the car display",
                    checked = true
                ) {}
                KmArrowPreference(
                    "Home app",
                    icon = Icons.Filled.Home,
                    value = "KM Launcher",
                    showDivider = false
                ) {}
            }
        }
    }

    object KmScaffoldKt {
        /**
         * An empty RowScope lambda, usable wherever an actions slot must be supplied but nothing
         * should be drawn.
         */
        val emptyActions: @Composable RowScope.() -> Unit = {}
        val firstSettingsPreview: @Composable () -> Unit = {
            KmScaffold.Sub("Settings", onBack = {}) { padding ->
                Box(Modifier.padding(padding), contentAlignment = Alignment.Center) {
                    Text("Content area")
                }
            }
        }
        val secondSettingsPreview: @Composable () -> Unit = {
            KmScaffold.Sub("Settings", onBack = {}) { padding ->
                Box(Modifier.padding(padding), contentAlignment = Alignment.Center) {
                    Text("Content area")
                }
            }
        }
    }

    object KmTopAppBarKt {
        val emptyActions: @Composable RowScope.() -> Unit = {}
        /**
         * The auto-mirrored arrow flips in right-to-left layouts, and the description is read from
         * resources at composition time, so it follows the current locale.
         */
        val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_back)
            )
        }
        val firstTopAppBarPreview: @Composable () -> Unit = {
            KmTopAppBar("Mirror settings", onBack = {})
        }
        val secondTopAppBarPreview: @Composable () -> Unit = {
            KmTopAppBar("Mirror settings", onBack = {})
        }
    }
}
