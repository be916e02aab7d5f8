/*
 * Draws a round account avatar that falls back step by step: a downloaded photo, then the first
 * letter of the display name or email, then a generic person icon. The photo is fetched on the IO
 * dispatcher through produceState keyed on the photo URI, and any failure is logged and treated as
 * no photo. Until a fetch finishes, the letter or icon is shown.
 */
package com.pelrotia.ui.license

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.pelrotia.coreapi.KmLog
import com.pelrotia.license.AccountInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * 账号头像：有 photoUri 时加载照片；否则显示昵称/邮箱首字母；无账号时显示通用人像图标。
 */
@Composable
fun AccountAvatar(info: AccountInfo?, size: Dp) {
    val photoUri = info?.photoUri
    // The producer restarts whenever photoUri changes, and the value starts as null.
    val photo by produceState<ImageBitmap?>(null, photoUri) {
        // No fetch for a null or blank URI.
        if (photoUri.isNullOrBlank()) return@produceState
        value = withContext(Dispatchers.IO) {
            // runCatching covers bad URLs, network errors and stream errors; decodeStream
            // returning null for data that is not an image also ends in null.
            runCatching {
                URL(photoUri).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
            }.onFailure { KmLog.w("KM_Avatar", "avatar load failed: ${it.message}") }.getOrNull()
        }
    }
    // The display name wins whenever it is not null, even if blank: a blank name trims to empty,
    // firstOrNull gives null, and the icon is shown without trying the email. Example: " ann "
    // becomes 'A'.
    val initial = (info?.displayName ?: info?.email)?.trim()?.firstOrNull()?.uppercaseChar()
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = photo
        when {
            bitmap != null -> Image(
                bitmap,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size),
            )
            // The letter is 0.42 of the avatar size; a 48 dp avatar gets about 20.2 dp, turned
            // into sp with the current density and font scale.
            initial != null -> Text(
                initial.toString(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
                fontSize = with(LocalDensity.current) { (size * 0.42f).toSp() },
            )
            else -> Icon(
                Icons.Filled.Person,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
                modifier = Modifier.size(size * 0.6f),
            )
        }
    }
}
