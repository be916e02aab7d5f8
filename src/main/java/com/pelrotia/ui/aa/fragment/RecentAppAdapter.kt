package com.pelrotia.ui.aa.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.pelrotia.coreapi.KmLog
import com.pelrotia.databinding.RecentAppCardBinding
import com.pelrotia.ui.aa.ProjectionInputMode
import com.pelrotia.ui.aa.ProjectionInputSnapshot
import com.pelrotia.ui.aa.RecentTaskInfo

import kotlin.math.max
import kotlin.math.min

/**
 * Horizontal strip adapter for recent tasks. Each card shows the task's
 * icon + label and, when available, a snapshot of its content. Tapping a
 * card switches to the task; swiping a card closes it.
 */
internal class RecentAppAdapter(
    private val onAction: (ProjectionInputSnapshot) -> Unit,
    /**
     * Soft, density-independent target card width (dp). Real card width
     * is solved per-layout in [cardWidthPx] — bigger preferred cards
     * fit fewer columns, smaller preferred cards fit more.
     */
    private val targetCardDp: Float = 260f,
    private val onSwitch: (taskId: Int, inputMode: ProjectionInputMode) -> ProjectionInputSnapshot,
    private val onClose: (taskId: Int, inputMode: ProjectionInputMode) -> ProjectionInputSnapshot
) : RecyclerView.Adapter<RecentAppAdapter.VH>() {

    private val items = mutableListOf<RecentTaskInfo>()
    private var recycler: RecyclerView? = null

    /**
     * Bumped every time we schedule new focus grabs. Each scheduled retry
     * captures the generation at launch and bails if it's been superseded,
     * so two overlapping grab chains can never both push focus.
     */
    private var focusRequestGeneration = 0

    /**
     * Width ratio ("w:h") to apply to each card's snapshot [ImageView] via
     * its [ConstraintLayout.LayoutParams.dimensionRatio].
     */
    private var previewRatio: String = "9:16"

    /**
     * Accent color painted onto every card as a thick focus ring — see
     * [accentFocusRing]. Null until the host sets it.
     */
    @Volatile
    private var focusAccent: Int? = null

    fun setFocusAccent(color: Int) {
        // The rebind is skipped when the color is unchanged. A full rebind is needed because the
        // ring is rebuilt per card in onBindViewHolder.
        if (focusAccent == color) return
        focusAccent = color
        notifyDataSetChanged()
    }

    /**
     * Build the foreground drawable that paints the accent ring on a card.
     *
     *   - [android.R.attr.state_selected] / [android.R.attr.state_focused]:
     *     a thick rounded-corner outline in [accent] with a transparent fill.
     *   - default: an empty drawable so the card doesn't paint a
     *     spurious outline when not focused.
     */
    private fun accentFocusRing(density: Float, accent: Int): Drawable {
        fun ring() = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 24f * density
            setStroke((6f * density).toInt(), accent)
            // Transparent fill — the ring alone is the focus indicator.
            setColor(Color.TRANSPARENT)
        }
        val unfocused: Drawable = ColorDrawable(Color.TRANSPARENT)
        return StateListDrawable().apply {
            // Selected and focused are listed separately so that either state alone shows the
            // ring.
            addState(intArrayOf(android.R.attr.state_selected), ring())
            addState(intArrayOf(android.R.attr.state_focused), ring())
            // StateListDrawable uses the first matching entry, and the empty state set matches
            // everything, so this entry must stay last.
            addState(intArrayOf(), unfocused)
        }
    }

    fun attach(rv: RecyclerView) {
        recycler = rv
        ItemTouchHelper(SwipeToClose()).attachToRecyclerView(rv)
    }

    /**
     * Pull keyboard/rotary focus into this strip: grab the first card.
     * Retries a few times because the first card may not be attached yet
     * when focus is first requested.
     */
    fun focusFirstCard() {
        grabFirstCardFocusWithRetry(++focusRequestGeneration, attempt = 0)
    }

    private fun grabFirstCardFocusWithRetry(generation: Int, attempt: Int) {
        // Attempts 0 through 6 are tried, so there are at most six 80ms retries after the first
        // post.
        if (attempt > FOCUS_GRAB_MAX_ATTEMPTS) return
        val rv = recycler ?: return
        rv.post {
            if (generation != focusRequestGeneration) return@post
            // If something in the strip already holds focus, it is not taken away from it.
            if (rv.focusedChild != null) return@post
            val first = rv.findViewHolderForAdapterPosition(0)?.itemView
            val grabbed = first?.let {
                // In touch mode, requestFocus fails unless this is set. Every bind resets it to
                // false.
                it.isFocusableInTouchMode = true
                it.requestFocus()
            } ?: false
            if (!grabbed) {
                rv.postDelayed(
                    { grabFirstCardFocusWithRetry(generation, attempt + 1) },
                    FOCUS_GRAB_RETRY_MS
                )
            }
        }
    }

    /**
     * Clear any card focus pushed onto the strip by [focusFirstCard] and make
     * the cards non-focusable in touch mode again. Also invalidates any
     * in-flight focus grab retries so they can't re-focus a card.
     */
    fun clearCardFocus() {
        // The generation is bumped before the null check so that pending retries are cancelled
        // even when no recycler is attached.
        focusRequestGeneration++
        val rv = recycler ?: return
        rv.focusedChild?.clearFocus()
        for (i in 0 until rv.childCount) {
            rv.getChildAt(i).isFocusableInTouchMode = false
        }
    }

    fun setItems(list: List<RecentTaskInfo>, ratio: String) {
        // The items are copied, so later changes to the caller's list do not reach the adapter
        // until setItems is called again.
        items.clear()
        items.addAll(list)
        previewRatio = ratio
        notifyDataSetChanged()
    }

    /**
     * Resolve the per-card pixel width so consecutive cards fill the strip.
     * Strategy: compute how many *whole* cards of [targetCardDp] fit; when
     * there are more items than that, size cards so the next one peeks in,
     * otherwise split the row equally (capped at the target width).
     *
     * Returns `-1` to indicate "use whatever the XML declared" (no recycler
     * yet, not measured yet, or no items).
     */
    private fun cardWidthPx(): Int {
        val rv = recycler ?: return -1
        val available = rv.width - rv.paddingStart - rv.paddingEnd
        // Before the first layout the width is 0. Returning -1 makes the bind step keep the width
        // declared in the layout.
        if (available <= 0 || items.isEmpty()) return -1
        val density = rv.resources.displayMetrics.density
        val targetPx = targetCardDp * density
        // At least one column, even when the strip is narrower than one target card. Example:
        // density 1, available 1000px, target 260px gives 3 full columns; with 5 items each card
        // is 1000 / 3.5 ≈ 285.7 minus the 20px margin, so 265px.
        val maxFullCols = max(1, (available.toFloat() / targetPx).toInt())
        val ideal = if (items.size > maxFullCols) {
            // More items than full columns — leave a half-card peek of the
            // next card so the strip clearly signals scrollability.
            available.toFloat() / (maxFullCols + 0.5f)
        } else {
            // Few items: split the row equally so they don't leave the
            // right half of the strip empty.
            min(targetPx, available.toFloat() / items.size)
        }
        // Subtract the per-card margin.
        val cardPx = ideal - CARD_MARGIN_DP * density
        // The minimum floor keeps cards visible when the margin would eat most of a narrow ideal
        // width. For example, with density 2 the floor is 200px.
        return cardPx.toInt().coerceAtLeast((MIN_CARD_DP * density).toInt())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = RecentAppCardBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return VH(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Paint the accent ring as the card's focus indicator so each bind
        // carries the current accent.
        focusAccent?.let { accent ->
            val density = holder.itemView.resources.displayMetrics.density
            holder.itemView.foreground = accentFocusRing(density, accent)
        }
        val info = items[position]
        val density = holder.itemView.resources.displayMetrics.density

        // Always show the icon + label — even when a snapshot is in play.
        holder.binding.ivIcon.setImageBitmap(info.logo)
        holder.binding.tvName.text = info.label ?: ""

        // Apply the preview aspect to this card's snapshot view.
        (holder.binding.ivSnapshot.layoutParams as? ConstraintLayout.LayoutParams)
            ?.let { lp ->
                if (lp.dimensionRatio != previewRatio) {
                    // The params are reassigned only on change, which avoids a needless relayout.
                    // Reassigning is what makes the new ratio take effect.
                    lp.dimensionRatio = previewRatio
                    holder.binding.ivSnapshot.layoutParams = lp
                }
            }

        // Two visual modes for the snapshot area:
        //
        //   - Snapshot available: show it full-bleed. CENTER_CROP + no padding.
        //
        //   - No snapshot: show the icon centered and padded so it doesn't
        //     look stretched on the card.
        val snap = info.snapshot
        if (snap != null) {
            holder.binding.ivSnapshot.scaleType = ImageView.ScaleType.CENTER_CROP
            // Padding is cleared because a recycled holder may still carry the icon padding from
            // the no-snapshot mode.
            holder.binding.ivSnapshot.setPadding(0, 0, 0, 0)
            holder.binding.ivSnapshot.setImageBitmap(snap)
        } else {
            holder.binding.ivSnapshot.scaleType = ImageView.ScaleType.FIT_CENTER
            val pad = (ICON_PAD_DP * density).toInt()
            holder.binding.ivSnapshot.setPadding(pad, pad, pad, pad)
            holder.binding.ivSnapshot.setImageBitmap(info.logo)
        }

        cardWidthPx().takeIf { it > 0 }?.let { widthPx ->
            val root = holder.binding.root
            val lp = root.layoutParams
                ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
            lp.width = widthPx
            root.layoutParams = lp
        }

        holder.binding.root.setOnClickListener { v ->
            val inputMode = if (v.isInTouchMode) ProjectionInputMode.TOUCH else ProjectionInputMode.NAVIGATION
            onAction(onSwitch(info.taskId, inputMode))
        }
        // Keep the card out of touch-mode focus; it's only focused from
        // outside via [focusFirstCard] (or reached by a touch tap).
        holder.binding.root.isFocusableInTouchMode = false
        // Keep the selected state in sync with focus so the ring reads correctly.
        holder.binding.root.isSelected = holder.binding.root.isFocused
        holder.binding.root.setOnFocusChangeListener { v, hasFocus ->
            // Sync selection with focus and refresh so the foreground ring
            // re-evaluates against the new state immediately.
            v.isSelected = hasFocus
            v.refreshDrawableState()
            v.postInvalidateOnAnimation()
            KmLog.i(TAG, "card taskId=${info.taskId} focus=${if (hasFocus) "GAINED" else "lost"}")
        }
    }

    inner class SwipeToClose : ItemTouchHelper.SimpleCallback(
        0, ItemTouchHelper.UP // swipe up to close
    ) {
        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The position is NO_POSITION when the holder was already removed or has a pending
            // adapter update. Such swipes are ignored.
            val pos = viewHolder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) removeAt(pos, ProjectionInputMode.TOUCH)
        }
    }

    private fun removeAt(pos: Int, inputMode: ProjectionInputMode) {
        // The list is mutated before notifyItemRemoved so the reported count matches the data.
        val removed = items.removeAt(pos)
        notifyItemRemoved(pos)
        // onClose runs for every swipe, but its snapshot is dropped unless this removal emptied
        // the strip.
        val snapshot = onClose(removed.taskId, inputMode)
        // The close result is only forwarded once the strip has emptied,
        // on the next frame after the adapter has rebound.
        if (items.isEmpty()) {
            val rv = recycler ?: return
            // Posting defers the hand-off until the removal has been processed by the recycler.
            rv.post { onAction(snapshot) }
        }
    }

    inner class VH(val binding: RecentAppCardBinding) :
        RecyclerView.ViewHolder(binding.root)

    private companion object {
        const val TAG = "KM_RecentAppAdapter"

        /** Per-card margin subtracted from the computed card width. */
        const val CARD_MARGIN_DP = 20f

        /** Minimum card width. */
        const val MIN_CARD_DP = 100f

        /** Padding around the logo shown when a card has no snapshot. */
        const val ICON_PAD_DP = 44f

        /** Cap retries for [focusFirstCard], preventing unbounded chains
         *  when the first card never becomes attached + focusable. */
        const val FOCUS_GRAB_MAX_ATTEMPTS = 6

        /** Spacing between [focusFirstCard] retries. */
        const val FOCUS_GRAB_RETRY_MS = 80L
    }
}
