/*
 * Shows one promotional card on the Home tab and remembers which promos the user closed. The
 * closed ids are kept as one comma-joined config value, read when a promo is chosen and rewritten
 * on each close. PromoCard first loads and chooses a promo off the main thread, then loads its
 * icon in a second step, and draws nothing until a promo has been chosen. Closing writes the id
 * and clears the state, so the card disappears at once and is excluded by later choices.
 */
package com.pelrotia.ui.home

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrotia.config.DismissedPromoIds
import com.pelrotia.config.KmConfig
import com.pelrotia.ui.components.KmCard
import com.pelrotia.ui.theme.TabLayout
import com.pelrotia.util.openUrlOrCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ids the user closed, kept comma-separated in [DismissedPromoIds]. */
private fun dismissedPromoIds(ctx: Context): Set<String> =
    KmConfig.get(ctx, DismissedPromoIds)?.split(',')?.filter { it.isNotBlank() }?.toSet().orEmpty()

/**
 * Read-modify-write of the whole list: the current set plus the new id, so closing the same id
 * twice stores it once.
 */
private fun dismissPromo(ctx: Context, id: String) {
    KmConfig.set(ctx, DismissedPromoIds, (dismissedPromoIds(ctx) + id).joinToString(","))
}

/**
 * The promo chosen from the feed (or its cached copy); tapping opens its link, the close icon
 * hides it for good. Shows nothing while loading or when no promo applies.
 */
@Composable
fun PromoCard() {
    val ctx = LocalContext.current
    // Both values live only as long as this composition, so leaving and re-entering the tab loads
    // and chooses again.
    var promo by remember { mutableStateOf<PromoItem?>(null) }
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on Unit, so loading and choosing runs once per entry into composition; the repository
    // calls run on the IO dispatcher.
    LaunchedEffect(Unit) {
        promo = withContext(Dispatchers.IO) {
            // The dismissed set is read here, so a promo closed earlier never comes back as the
            // chosen one.
            PromoRepository.choose(
                PromoRepository.load(ctx),
                { PromoRepository.isInstalled(ctx, it) },
                dismissedPromoIds(ctx),
            )
        }
    }
    // Returning early emits nothing, and the icon effect below is not started until a promo
    // exists.
    val item = promo ?: return
    // Keyed on the icon URL; with no icon, image stays null and the row shows text only.
    LaunchedEffect(item.icon) {
        image = item.icon?.let { url ->
            withContext(Dispatchers.IO) { PromoRepository.image(ctx, url)?.asImageBitmap() }
        }
    }
    KmCard(
        modifier = Modifier.padding(vertical = TabLayout.CardInsetV),
        onClick = { openUrlOrCopy(ctx, item.link) },
    ) {
        Row(modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon and its spacer appear only after the image has decoded, so the text shifts
            // right once it loads.
            image?.let {
                Image(it, contentDescription = null, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)))
                Spacer(Modifier.width(12.dp))
            }
            // Weight 1 lets the text take the remaining width and keeps the close button at the
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(item.body, fontSize = 13.sp, lineHeight = 17.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The id is persisted before the state is cleared, so the hidden card stays hidden on
            // the next load.
            IconButton(onClick = {
                dismissPromo(ctx, item.id)
                promo = null
            }) { composeCloseIcon() }
        }
    }
}
