/*
 * Binds a banner row to its card. The kind picks a background and stroke colour pair, and the
 * stroke colour is reused for the progress indicator. The body and action views hide when their
 * values are null.
 */
package com.cynotro.workout.today

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.cynotro.workout.R
import com.cynotro.workout.databinding.ItemBannerBinding

/** Bind a banner row for every kind with one pattern. */
fun bindBanner(b: ItemBannerBinding, row: Row.Banner, actions: TodayActions) {
    val ctx = b.root.context
    val (bgColour, strokeColour) = when (row.kind) {
        BannerKind.INFO -> R.color.workout_primary_container to R.color.workout_primary
        BannerKind.WARN -> R.color.workout_skipped_bg to R.color.workout_skipped
        BannerKind.ERROR -> R.color.workout_danger_bg to R.color.workout_danger
        BannerKind.OFFLINE -> R.color.workout_surface_high to R.color.workout_muted
    }
    b.bannerCard.setCardBackgroundColor(ContextCompat.getColor(ctx, bgColour))
    b.bannerCard.setStrokeColor(ContextCompat.getColor(ctx, strokeColour))
    b.bannerTitle.text = row.title
    b.bannerBody.isVisible = row.body != null
    b.bannerBody.text = row.body
    b.bannerProgress.isVisible = row.progress
    b.bannerProgress.setIndicatorColor(ContextCompat.getColor(ctx, strokeColour))
    b.bannerAction.isVisible = row.action != null
    b.bannerAction.text = row.action
    // The listener is set even while the action is hidden and reports the row's id, not its
    // position.
    b.bannerAction.setOnClickListener { actions.onBannerAction(row.id) }
}
