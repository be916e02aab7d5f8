/*
 * Holds the data for one promotional entry, with its priority and link.
 */
package com.pelrotia.ui.home

data class PromoItem(
    val id: String,
    val priority: Int,
    val link: String,
    val icon: String?,
    val hideIfInstalled: String?,
    val title: String,
    val body: String,
)
