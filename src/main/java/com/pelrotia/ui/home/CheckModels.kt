package com.pelrotia.ui.home

import com.pelrotia.R

/**
 * Replaces each card in [current] with the card of the same `id` from [quick],
 * keeping the current card where [quick] has none.
 */
fun mergeQuickCards(current: List<CheckCard>, quick: List<CheckCard>): List<CheckCard> =
    current.map { card ->
        quick.firstOrNull { it.id == card.id } ?: card
    }

/**
 * Initial list of all-[CheckStatus.CHECKING] cards, one per [CheckId].
 * `str` resolves a string-resource id to its text.
 */
fun skeletonCards(str: (Int) -> String): List<CheckCard> =
    CheckId.entries.map { id ->
        CheckCard(
            id = id,
            title = str(checkTitleRes(id)),
            detail = str(R.string.status_checking),
            diagnostic = "checking",
            status = CheckStatus.CHECKING,
        )
    }

/**
 * Exhaustive `when` with no else branch: a new CheckId entry will not compile until it gets a
 * title here, and skeletonCards calls this for every entry.
 */
fun checkTitleRes(id: CheckId): Int =
    when (id) {
        CheckId.ANDROID_VERSION -> R.string.card_android_title
        CheckId.GMS -> R.string.card_gms_title
        CheckId.ANDROID_AUTO -> R.string.card_aa_title
        CheckId.MIRROR -> R.string.card_mirror_title
    }
