package com.pelrotia.ui.home

/** Verdict of one health-check card; the theme gives each a status colour. */
enum class CheckStatus {
    OK,
    ACTION,
    WARNING,
    BLOCKED,
    CHECKING,
}
