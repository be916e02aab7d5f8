/*
 * Places the PromoCard as a single item inside a lazy list.
 */
package com.pelrotia.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.composePromoCardItem() {
    PromoCard()
}
