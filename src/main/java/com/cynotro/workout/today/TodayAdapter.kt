/*
 * Turns the day's list of Row values into RecyclerView items, with one view type and one holder
 * class per Row kind. getItemViewType maps a row to a type constant, onCreateViewHolder inflates
 * the matching binding, and onBindViewHolder casts the holder back and calls its bind. Every
 * gesture is passed to the TodayActions given at construction, and toggles such as showing a
 * rationale only change the screen once a new list with the flipped flag is submitted. Each bind
 * sets both visibility and content of the views it touches, so a recycled holder carries nothing
 * over from the row it showed before.
 */
package com.cynotro.workout.today

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.cynotro.workout.R
import com.cynotro.workout.databinding.ItemBannerBinding
import com.cynotro.workout.databinding.ItemCoachCardBinding
import com.cynotro.workout.databinding.ItemConditionsBinding
import com.cynotro.workout.databinding.ItemEmptyBinding
import com.cynotro.workout.databinding.ItemPreStartBinding
import com.cynotro.workout.databinding.ItemSessionHeaderBinding
import com.cynotro.workout.databinding.ItemTileBinding
import com.cynotro.workout.net.Item
import com.cynotro.workout.ui.PhotoLoader
import com.google.android.material.chip.Chip

/**
 * The one adapter behind the day's `RecyclerView`.
 * [getItemViewType]/[onCreateViewHolder]/[onBindViewHolder] dispatch on [Row]. [submitList]
 * diffs on the calling thread: the background executor runs each task inline.
 */
class TodayAdapter(
    private val actions: TodayActions,
) : ListAdapter<Row, RecyclerView.ViewHolder>(
    AsyncDifferConfig.Builder(Diff).setBackgroundThreadExecutor { it.run() }.build(),
) {

    // The when must cover every Row kind. A new kind needs a constant, a branch here, a holder in
    // onCreateViewHolder and a branch in onBindViewHolder.
    override fun getItemViewType(position: Int): Int = when (val row = getItem(position)) {
        is Row.Coach -> T_COACH
        is Row.PreStart -> T_PRE_START
        is Row.Banner -> T_BANNER
        is Row.Conditions -> T_CONDITIONS
        is Row.Header -> T_HEADER
        is Row.Tile -> T_TILE
        Row.Empty -> T_EMPTY
    }

    // Any type without a case here, T_EMPTY included, gets an anonymous holder that has no bind
    // method.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            T_COACH -> CoachHolder(ItemCoachCardBinding.inflate(inflater, parent, false))
            T_PRE_START -> PreStartHolder(ItemPreStartBinding.inflate(inflater, parent, false))
            T_BANNER -> BannerHolder(ItemBannerBinding.inflate(inflater, parent, false))
            T_CONDITIONS -> ConditionsHolder(ItemConditionsBinding.inflate(inflater, parent, false))
            T_HEADER -> HeaderHolder(ItemSessionHeaderBinding.inflate(inflater, parent, false))
            T_TILE -> TileHolder(ItemTileBinding.inflate(inflater, parent, false))
            else -> object : RecyclerView.ViewHolder(
                ItemEmptyBinding.inflate(inflater, parent, false).root,
            ) {}
        }
    }

    // Each cast relies on getItemViewType having chosen the matching holder for the same position;
    // a mismatch would throw ClassCastException.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is Row.Coach -> (holder as CoachHolder).bind(row)
            is Row.PreStart -> (holder as PreStartHolder).bind(row)
            is Row.Banner -> (holder as BannerHolder).bind(row)
            is Row.Conditions -> (holder as ConditionsHolder).bind(row)
            is Row.Header -> (holder as HeaderHolder).bind(row)
            is Row.Tile -> (holder as TileHolder).bind(row)
            // The empty row's layout is static, so there is nothing to bind.
            Row.Empty -> Unit
        }
    }

    private inner class CoachHolder(
        private val b: ItemCoachCardBinding,
    ) : RecyclerView.ViewHolder(b.root) {

        fun bind(row: Row.Coach) {
            val res = b.root.resources
            b.coachDate.text = row.dateLabel
            b.coachSummary.text = row.summary
            b.coachShabbos.isVisible = row.shabbos != null
            b.coachShabbos.text = row.shabbos

            // Progress, skips shown in their own colour.
            b.coachProgressText.text = when {
                // allSkipped is tested first, so a fully skipped day shows only the skipped label;
                // otherwise done 2, total 5, skipped 1 picks the skipped-progress string with
                // arguments 2, 5, 1.
                row.allSkipped -> res.getString(R.string.today_day_skipped)
                row.skipped > 0 -> res.getString(
                    R.string.today_progress_skipped, row.done, row.total, row.skipped,
                )
                else -> res.getString(R.string.today_progress, row.done, row.total)
            }
            val progressColour =
                if (row.allSkipped) R.color.workout_skipped else R.color.workout_on_surface
            b.coachProgressText.setTextColor(
                ContextCompat.getColor(b.root.context, progressColour),
            )
            b.coachProgress.isVisible = !row.allSkipped
            // Keeps max positive when total is 0, so a day with no items gets max 1 and progress
            // 0.
            b.coachProgress.max = row.total.coerceAtLeast(1)
            b.coachProgress.setProgressCompat(row.done, false)

            // Passing null when skipping is not allowed clears a listener left by an earlier row
            // on this recycled holder.
            b.root.setOnLongClickListener(
                if (row.canSkip) {
                    {
                        actions.onDayLongPress()
                        // Returning true consumes the long press, so no click fires after it.
                        true
                    }
                } else {
                    null
                },
            )
            // Needed because setting a long-click listener, even null, marks the view
            // long-clickable.
            b.root.isLongClickable = row.canSkip

            // The rationale is shown inline, toggled by the why link.
            b.coachRationale.isVisible = row.rationaleShown
            b.coachRationale.text = row.rationale
            b.coachWhy.text = res.getString(
                if (row.rationaleShown) R.string.today_why_hide else R.string.today_why,
            )
            // The click only reports the toggle; the text and visibility above change when the
            // rebuilt row arrives.
            b.coachWhy.setOnClickListener { actions.onToggleWhy() }
        }
    }

    private inner class PreStartHolder(
        private val b: ItemPreStartBinding,
    ) : RecyclerView.ViewHolder(b.root) {

        fun bind(row: Row.PreStart) {
            b.preStartDate.text = row.dateLabel
            b.preStartSummary.text = row.summary
        }
    }

    private inner class BannerHolder(
        private val b: ItemBannerBinding,
    ) : RecyclerView.ViewHolder(b.root) {

        fun bind(row: Row.Banner) {
            bindBanner(b, row, actions)
        }
    }

    private inner class ConditionsHolder(
        private val b: ItemConditionsBinding,
    ) : RecyclerView.ViewHolder(b.root) {

        fun bind(row: Row.Conditions) {
            // The chips are rebuilt whole on each bind.
            b.conditionChips.removeAllViews()
            for (c in row.chips) {
                val chip = Chip(b.root.context).apply {
                    // Queued conditions get a suffix so the user can tell them from sent ones.
                    text = if (c.queued) {
                        "${c.text} (not sent yet)"
                    } else {
                        c.text
                    }
                    isCheckable = false
                    chipBackgroundColor =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(context, R.color.workout_danger_bg),
                        )
                    chipStrokeColor =
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.workout_danger))
                    // One density unit gives a stroke of 1dp in pixels on any screen.
                    chipStrokeWidth = resources.displayMetrics.density
                    setTextColor(ContextCompat.getColor(context, R.color.workout_on_surface))
                    setEnsureMinTouchTargetSize(true)
                    // Each chip's listener captures its own condition c.
                    setOnClickListener { actions.onConditionClick(c) }
                }
                b.conditionChips.addView(chip)
            }
        }
    }

    private inner class HeaderHolder(
        private val b: ItemSessionHeaderBinding,
    ) : RecyclerView.ViewHolder(b.root) {

        fun bind(row: Row.Header) {
            val res = b.root.resources
            b.sessionKind.text = row.title
            b.sessionMeta.text = row.meta
            // The label shows for optional or fully skipped sessions; when both hold, the skipped
            // text wins.
            b.sessionOptional.isVisible = row.optional || row.allSkipped
            b.sessionOptional.text = res.getString(
                if (row.allSkipped) R.string.today_session_skipped else R.string.today_optional,
            )
            b.root.setOnLongClickListener(
                if (row.canSkip) {
                    {
                        actions.onSessionLongPress(row.kind)
                        true
                    }
                } else {
                    null
                },
            )
            // Resets long-clickable, which the listener call above sets even when given null.
            b.root.isLongClickable = row.canSkip
        }
    }

    private inner class TileHolder(
        private val b: ItemTileBinding,
    ) : RecyclerView.ViewHolder(b.root) {

        // The three fixed photo slots.
        private val thumbs = listOf(b.tilePhoto0, b.tilePhoto1, b.tilePhoto2)

        fun bind(row: Row.Tile) {
            val ctx = b.root.context
            val item = row.item

            // Done and skipped tiles differ by fill and stroke as well as by the check mark.
            val (bgColour, strokeColour) = when {
                // Done is tested before skipped, so an item flagged both gets done colours; the
                // check icon and tint below use the same order.
                item.isDone -> R.color.workout_done_bg to R.color.workout_done
                item.isSkipped -> R.color.workout_skipped_bg to R.color.workout_skipped
                else -> R.color.workout_surface to R.color.workout_outline
            }
            b.tileCard.setCardBackgroundColor(ContextCompat.getColor(ctx, bgColour))
            b.tileCard.setStrokeColor(ContextCompat.getColor(ctx, strokeColour))
            // A disabled card is drawn at half opacity, and the card's click listeners set below
            // do not fire while it is disabled.
            b.tileCard.alpha = if (row.enabled) 1f else 0.5f
            b.tileCard.isEnabled = row.enabled

            b.tileCheck.setImageResource(
                when {
                    item.isDone -> R.drawable.ic_check_on
                    item.isSkipped -> R.drawable.ic_skip
                    else -> R.drawable.ic_check_off
                },
            )
            b.tileCheck.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    ctx,
                    when {
                        item.isDone -> R.color.workout_done
                        item.isSkipped -> R.color.workout_skipped
                        else -> R.color.workout_muted
                    },
                ),
            )

            b.tileTitle.text = item.title
            // Done titles recede slightly but stay legible.
            b.tileTitle.alpha = if (item.isDone) 0.8f else 1f
            b.tilePrescription.text = item.prescription

            // The meta line: skip reason, logged value, notes, pending-photos and queued markers —
            // one TextView, hidden when empty.
            val meta = buildList {
                if (item.isSkipped) {
                    // A null skip summary is formatted in as an empty string, so the reason line
                    // still appears.
                    add(ctx.getString(R.string.today_skipped_reason, TileText.skipSummary(item) ?: ""))
                }
                // TileText.logged returning null adds no line.
                TileText.logged(item.loggedSets)?.let { add(ctx.getString(R.string.today_logged, it)) }
                // Notes show only on open items, never on done or skipped ones.
                if (!item.isDone && !item.isSkipped) {
                    item.notes?.takeIf { it.isNotBlank() }?.let { add(it) }
                }
                // Flags a non-common exercise whose photo list is still empty.
                item.exercise?.let { if (!it.common && it.photoUrls.isEmpty()) add(ctx.getString(R.string.today_photos_pending)) }
                if (row.queued) add(ctx.getString(R.string.today_queued_marker))
            }
            b.tileMeta.isVisible = meta.isNotEmpty()
            b.tileMeta.text = meta.joinToString("\n")
            b.tileMeta.setTextColor(
                ContextCompat.getColor(
                    ctx,
                    if (item.isSkipped) R.color.workout_skipped else R.color.workout_muted,
                ),
            )

            bindPhotos(item)

            // The per-exercise rationale sits behind a link that shows only when there is one;
            // tapping it toggles the rationale inline from `row.whyShown`, flipped in
            // [TodayActions.onToggleItemWhy].
            val why = item.why?.takeIf { it.isNotBlank() }
            b.tileWhyLink.isVisible = why != null
            b.tileWhyLink.text = ctx.getString(if (row.whyShown) R.string.tile_why_hide else R.string.tile_why)
            b.tileWhyLink.setOnClickListener { actions.onToggleItemWhy(item) }
            b.tileWhy.isVisible = why != null && row.whyShown
            b.tileWhy.text = why

            // Tap, long press and the info button each report the same item to a different action.
            b.tileCard.setOnClickListener { actions.onTap(item) }
            b.tileCard.setOnLongClickListener {
                actions.onLongPress(item)
                // Consumes the long press so the tap action does not also run.
                true
            }
            b.tileInfo.setOnClickListener { actions.onInfo(item) }
        }

        /** The strip shows for any non-`common` exercise. */
        private fun bindPhotos(item: Item) {
            val ex = item.exercise
            val show = ex != null && !ex.common
            b.tilePhotos.isVisible = show
            // A non-common exercise with one URL loads it into slot 0 and hides slots 1 and 2; for
            // a common or missing exercise every slot is given a null url. PhotoLoader is called
            // for every slot, null url or not.
            thumbs.forEachIndexed { i, thumb ->
                val url = if (show) ex?.photoUrls?.getOrNull(i) else null
                // Slot 0 always shows; the rest hide when there is no photo.
                thumb.isVisible = i == 0 || url != null
                PhotoLoader.load(thumb, url)
            }
        }
    }

    private object Diff : DiffUtil.ItemCallback<Row>() {
        /**
         * Rows with equal keys count as the same item, so a changed row is rebound in place rather
         * than removed and inserted.
         */
        override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem.key == newItem.key
        /**
         * Unequal contents under the same key trigger a rebind of that position.
         */
        override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem == newItem
    }

    // The values only need to be distinct; their order carries no meaning.
    private companion object {
        const val T_COACH = 0
        const val T_BANNER = 1
        const val T_CONDITIONS = 2
        const val T_HEADER = 3
        const val T_TILE = 4
        const val T_EMPTY = 5
        const val T_PRE_START = 6
    }
}
