/*
 * Keeps the package picker's fixed content as parameterless composables on one object, each
 * showing only a resource string or a stock icon. Their output depends only on resources, so every
 * call produces the same content. The LazyItemScope and RowScope receivers are not used in the
 * bodies. They only limit where each piece can be called: the labels and empty text inside lazy
 * list items, and the retry text inside row content.
 */
package com.pelrotia.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelrotia.R

/**
 * Constant composable content used by the package picker: the search field's
 * placeholder and icons, the retry button label, section labels and the empty-result text.
 */
internal object PackagePickerSingletons {
    @Composable
    fun searchPlaceholderText() {
        Text(stringResource(R.string.set_pkg_search))
    }

    @Composable
    fun searchIcon() {
        // No content description, so the search field's placeholder text carries its meaning.
        Icon(Icons.Filled.Search, null)
    }

    @Composable
    fun clearSearchIcon() {
        // Unlike the search icon, this icon carries a content description, so accessibility
        // services announce it.
        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.set_pkg_clear_search))
    }

    @Composable
    fun LazyItemScope.appsSectionLabel() {
        // Uses the same SectionLabel as defaultSectionLabel, so both headings look alike.
        SectionLabel(stringResource(R.string.set_pkg_apps_section))
    }

    @Composable
    fun LazyItemScope.noResultsText() {
        // The vertical padding sets the empty message apart within the list, and the muted color
        // marks it as status text rather than an item.
        Text(
            stringResource(R.string.set_pkg_no_results),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    @Composable
    fun RowScope.retryButtonText() {
        // The RowScope receiver matches the scope of Material3 button content.
        Text(stringResource(R.string.btn_retry))
    }

    @Composable
    fun LazyItemScope.defaultSectionLabel() {
        SectionLabel(stringResource(R.string.set_pkg_default_section))
    }
}
