/*
 * Holds small composables that take no state and each draw one fixed piece of content: an icon
 * with no content description, or a Text showing a string resource. The icons and labels pair up
 * as home, mirror and account navigation items. The licenses one is the only one that takes
 * padding.
 */
package com.pelrotia

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrotia.ui.about.LicensesScreen

/**
 * Applies fillMaxSize before padding, so the screen takes the whole area and its content is inset
 * by p.
 */
@Composable
internal fun ComposableSingletonsMainActivity_drawLicensesScreen(p: PaddingValues) { LicensesScreen(Modifier.fillMaxSize().padding(p)) }

@Composable
internal fun ComposableSingletonsMainActivity_drawCastIcon() { Icon(Icons.Filled.Cast, contentDescription = null) }

@Composable
internal fun ComposableSingletonsMainActivity_drawHomeLabel() { Text(stringResource(R.string.nav_home)) }

@Composable
internal fun ComposableSingletonsMainActivity_drawMirrorLabel() { Text(stringResource(R.string.nav_mirror)) }

@Composable
internal fun ComposableSingletonsMainActivity_drawPersonIcon() { Icon(Icons.Filled.Person, contentDescription = null) }

@Composable
internal fun ComposableSingletonsMainActivity_drawAccountLabel() { Text(stringResource(R.string.nav_account)) }

@Composable
internal fun ComposableSingletonsMainActivity_drawHomeIcon() { Icon(Icons.Filled.Home, contentDescription = null) }
