/*
 * Builds wallpaper bitmaps for a projected display: it decodes a supplied file descriptor at a
 * reduced sample size, reads the phone's current wallpaper through WallpaperManager, and paints
 * two generated images. One is a gradient with a text card at the bottom right, the other a
 * cropped base image with a centered text card. Each public method runs inside runCatching and
 * returns null on any exception, so callers must handle null. The generated images take their text
 * from another package's resources via ourString, and all sizing math comes from WallpaperScaling.
 * No state is kept between calls.
 */
package com.pelrotia.ui.aa

import android.app.WallpaperManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.ParcelFileDescriptor
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import com.pelrotia.config.KmInjectConst
import com.pelrotia.engine.logw
import kotlin.math.max
import kotlin.math.min

/**
 * Android 原生 Bitmap 工具：投影壁纸的解码、读取手机当前壁纸，以及绘制占位 / 提示图。
 *
 * 只用 framework 的 [android.graphics.Bitmap] / [android.app.WallpaperManager] / [android.os.ParcelFileDescriptor]。
 * 失败一律 runCatching 兜底、返回 null 交由上层处理。
 */
internal object WallpaperBitmaps {

    /** 把 ParcelFileDescriptor 解码为位图，采样率由 [WallpaperScaling.centerCropSampleSize] 给出；失败返回 null。 */
    fun decodeSampled(pfd: ParcelFileDescriptor, reqW: Int, reqH: Int): Bitmap? {
        // The whole stream is read into memory once so the same bytes can be decoded twice; use
        // closes the descriptor even when reading throws.
        return runCatching {
            val bytes = ParcelFileDescriptor.AutoCloseInputStream(pfd).use { it.readBytes() }
            // The first decode only fills outWidth and outHeight and allocates no pixels; those
            // sizes drive the sample size for the real decode.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val opts = BitmapFactory.Options().apply {
                inSampleSize = WallpaperScaling.centerCropSampleSize(bounds.outWidth, bounds.outHeight, reqW, reqH)
            }
            // If the bytes are not an image, this returns null without throwing, and getOrNull
            // passes that null through.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        }.getOrNull()
    }

    /** 手机当前壁纸；取不到返回 null。 */
    @Suppress("DEPRECATION")
    fun phoneWallpaper(context: Context): Bitmap? = runCatching {
        // return@runCatching leaves only the lambda, so a missing service yields null without the
        // failure log.
        val wm = context.getSystemService(WallpaperManager::class.java) ?: return@runCatching null
        // 先取 drawable，取不到再用 fastDrawable。
        val d = wm.drawable ?: wm.fastDrawable
        val bmp = drawableToBitmap(d)
        // A non-bitmap drawable with no intrinsic size is the null case here; logging its class
        // name tells those cases apart.
        if (bmp == null) logw(TAG, "projection wallpaper: the phone wallpaper gave no bitmap (drawable=${d?.javaClass?.name})")
        bmp
    }.onFailure { logw(TAG, "projection wallpaper: reading the phone wallpaper failed", it) }.getOrNull()

    /**
     * 「需要更新」占位图：深色渐变底 + 右下角圆角卡片，卡片内画标题与正文
     * （取自我方包的字符串资源，缺失时用内置英文文案）。
     */
    fun renewal(context: Context, width: Int, height: Int): Bitmap? = runCatching {
        // Non-positive sizes throw here, and runCatching turns that into a null result instead of
        // a failed createBitmap.
        require(width > 0 && height > 0)
        // If the package itself is absent this throws, so the whole image is null; the fallback
        // strings only cover missing resources.
        val ours = context.packageManager.getResourcesForApplication(KmInjectConst.OUR_PKG)
        val title = ourString(ours, "renewal_wallpaper_title", "KM Auto Basic")
        val body = ourString(ours, "renewal_wallpaper_body", "Open KM Auto to activate or renew full features")

        val w = width.toFloat()
        val h = height.toFloat()
        // The shorter side scales every size so the layout keeps its proportions. For 1920x720,
        // s=720, so pad=57.6 and boxPadding=32.4.
        val s = min(w, h)
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        p.shader = LinearGradient(
            0f,
            0f,
            w,
            h,
            intArrayOf(
                Color.rgb(22, 17, 13),
                Color.rgb(49, 34, 22),
                Color.rgb(19, 17, 16),
            ),
            floatArrayOf(0f, 0.56f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, h, p)
        // The shader is cleared so the circles below paint with their plain colors rather than the
        // gradient.
        p.shader = null

        p.color = Color.argb(24, 224, 173, 95)
        canvas.drawCircle(w * 0.18f, h * 0.20f, s * 0.28f, p)
        p.color = Color.argb(18, 244, 205, 139)
        canvas.drawCircle(w * 0.78f, h * 0.22f, s * 0.38f, p)
        p.color = Color.argb(14, 173, 108, 45)
        // The centre sits just below the bottom edge (h*1.02), so only the upper part of this
        // circle shows.
        canvas.drawCircle(w * 0.52f, h * 1.02f, s * 0.58f, p)

        val pad = s * 0.08f
        // For 1920x720 this is min(921.6, 1804.8)=921.6; for 600x1000 it is min(288, 504)=288.
        val maxBoxW = min(w * 0.48f, w - pad * 2f)
        val boxPadding = s * 0.045f
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = Color.rgb(244, 205, 139)
        // The floor keeps titles readable on small outputs; at s=720 the size is 30.24.
        textPaint.textSize = max(18f, s * 0.042f)
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        bodyPaint.color = Color.rgb(234, 226, 216)
        bodyPaint.textSize = max(13f, s * 0.025f)
        bodyPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        // Clamped to at least 1 so a tiny box never gives StaticLayout a zero or negative width;
        // 921.6-64.8 truncates to 856.
        val layoutWidth = max(1, (maxBoxW - boxPadding * 2f).toInt())
        val bodyLayout = StaticLayout.Builder.obtain(body, 0, body.length, bodyPaint, layoutWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setLineSpacing(0f, 1.08f)
            .setMaxLines(3)
            .build()
        // The title stays on one line and is cut with an ellipsis at the end to fit the same width
        // as the body.
        val titleText = TextUtils.ellipsize(title, textPaint, layoutWidth.toFloat(), TextUtils.TruncateAt.END).toString()

        // ascent is negative, so descent minus ascent is the full title line height.
        val titleH = textPaint.fontMetrics.run { descent - ascent }
        val gap = s * 0.02f
        // The box height is clamped to the screen height minus both pads.
        val boxH = min(boxPadding * 2f + titleH + gap + bodyLayout.height, h - pad * 2f)
        // The box is anchored to the bottom-right corner, inset by pad from both edges.
        val box = RectF(w - pad - maxBoxW, h - pad - boxH, w - pad, h - pad)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bgPaint.color = Color.argb(196, 31, 24, 19)
        canvas.drawRoundRect(box, s * 0.035f, s * 0.035f, bgPaint)
        // The same paint is reused: the fill is drawn first, then the style switches to a stroke
        // for the border.
        bgPaint.style = Paint.Style.STROKE
        bgPaint.strokeWidth = max(1f, s * 0.0025f)
        bgPaint.color = Color.argb(95, 235, 188, 112)
        canvas.drawRoundRect(box, s * 0.035f, s * 0.035f, bgPaint)

        val x = box.left + boxPadding
        // Subtracting the negative ascent puts the top of the glyphs at box.top plus boxPadding.
        val titleY = box.top + boxPadding - textPaint.fontMetrics.ascent
        canvas.drawText(titleText, x, titleY, textPaint)
        canvas.save()
        // The body starts below the title's descent plus gap; save and restore undo this
        // translation.
        canvas.translate(x, titleY + textPaint.fontMetrics.descent + gap)
        bodyLayout.draw(canvas)
        canvas.restore()
        bmp
    }.getOrNull()

    /**
     * 「未安装 KM Launcher」提示图：以 [base] 居中裁剪铺底（为 null 时用深色底），
     * 中央画圆角卡片与提示文字。
     */
    fun withLauncherMissingHint(context: Context, base: Bitmap?, width: Int, height: Int): Bitmap? = runCatching {
        require(width > 0 && height > 0)
        val ours = context.packageManager.getResourcesForApplication(KmInjectConst.OUR_PKG)
        val text = ourString(
            ours,
            "projection_launcher_missing",
            "KM Launcher isn't installed. Open KM Auto on your phone.",
        )

        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        if (base != null) {
            // The region from centerCropSrc is copied into a Rect and stretched over the whole
            // output with bitmap filtering.
            val src = WallpaperScaling.centerCropSrc(base.width, base.height, width, height)
            canvas.drawBitmap(base, Rect(src.left, src.top, src.right, src.bottom), Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
        } else {
            canvas.drawColor(Color.rgb(19, 17, 16))
        }

        val w = width.toFloat()
        val h = height.toFloat()
        val s = min(w, h)
        val pad = s * 0.045f
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = Color.rgb(234, 226, 216)
        textPaint.textSize = max(15f, s * 0.032f)
        // For 1920x720 this is min(1382.4, 1804.8)=1382.4; for 600x1000 it is min(432, 504)=432.
        val maxTextW = min(w * 0.72f, w - s * 0.16f)
        val innerW = max(1, (maxTextW - pad * 2f).toInt())
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, innerW)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .setLineSpacing(0f, 1.08f)
            .setMaxLines(3)
            .build()
        // The box always uses the full maximum width, and ALIGN_CENTER centers shorter lines
        // inside it.
        val boxW = maxTextW
        val boxH = pad * 2f + layout.height
        // The card is centered on both axes.
        val box = RectF((w - boxW) / 2f, (h - boxH) / 2f, (w + boxW) / 2f, (h + boxH) / 2f)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG)
        bg.color = Color.argb(214, 31, 24, 19)
        canvas.drawRoundRect(box, s * 0.035f, s * 0.035f, bg)
        bg.style = Paint.Style.STROKE
        bg.strokeWidth = max(1f, s * 0.0025f)
        bg.color = Color.argb(95, 235, 188, 112)
        canvas.drawRoundRect(box, s * 0.035f, s * 0.035f, bg)

        canvas.save()
        canvas.translate(box.left + pad, box.top + pad)
        layout.draw(canvas)
        canvas.restore()
        out
    }.getOrNull()

    // ---- 内部 ----

    private fun drawableToBitmap(d: Drawable?): Bitmap? {
        if (d == null) return null
        // The drawable's own bitmap is returned directly, so no new bitmap is allocated for this
        // case.
        if (d is BitmapDrawable && d.bitmap != null) return d.bitmap
        // Drawables without an intrinsic size report a non-positive value, which makes the result
        // null.
        val w = d.intrinsicWidth.takeIf { it > 0 } ?: return null
        val h = d.intrinsicHeight.takeIf { it > 0 } ?: return null
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The bounds must cover the bitmap before drawing, or the drawable would paint into its
        // old bounds.
        d.setBounds(0, 0, w, h)
        d.draw(c)
        return bmp
    }

    /** 读我方包 res 的文案；资源缺失或读取失败时回落 [fallback]。 */
    private fun ourString(ours: Resources, name: String, fallback: String): String {
        // getIdentifier returns 0 when no string with this name exists in that package.
        val id = ours.getIdentifier(name, "string", KmInjectConst.OUR_PKG)
        // A lookup that throws or yields null also falls back to the built-in text.
        return if (id != 0) runCatching { ours.getString(id) }.getOrNull() ?: fallback else fallback
    }

    /**
     * Log tag used by both warnings in phoneWallpaper.
     */
    private const val TAG = "KM_AaVirtualDisplayAdapter"
}
