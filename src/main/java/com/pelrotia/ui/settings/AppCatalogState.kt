/*
 * Represents catalog loading, failure, or a ready list of launchable apps.
 */
package com.pelrotia.ui.settings

sealed interface AppCatalogState {
    data object Loading : AppCatalogState
    data object Failed : AppCatalogState
    data class Ready(val apps: List<LaunchableApp>) : AppCatalogState
}
