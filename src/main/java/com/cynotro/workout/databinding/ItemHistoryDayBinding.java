/*
 * Binds the item_history_day layout, a MaterialCardView that serves as both the root and the
 * dayCard field. The card holds a chevron ImageView, a progress indicator and two TextViews.
 * Inflation routes through bind, which resolves the four children in order and builds the binding
 * only if all of them exist. A missing child stops binding with a NullPointerException that names
 * its resource id.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ItemHistoryDayBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Refers to the same view as rootView, because bind takes the root itself as the card instead of
   * searching for a child.
   */
  @NonNull
  public final MaterialCardView dayCard;

  @NonNull
  public final ImageView dayChevron;

  @NonNull
  public final TextView dayCounts;

  @NonNull
  public final LinearProgressIndicator dayProgress;

  @NonNull
  public final TextView dayTitle;

  private ItemHistoryDayBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView dayCard, @NonNull ImageView dayChevron,
      @NonNull TextView dayCounts, @NonNull LinearProgressIndicator dayProgress,
      @NonNull TextView dayTitle) {
    this.rootView = rootView;
    this.dayCard = dayCard;
    this.dayChevron = dayChevron;
    this.dayCounts = dayCounts;
    this.dayProgress = dayProgress;
    this.dayTitle = dayTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryDayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_history_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryDayBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in `id`.
    int id;
    missingId: {
      // The cast happens before any lookup, so a root of the wrong type throws ClassCastException
      // even if every child id is present.
      MaterialCardView dayCard = (MaterialCardView) rootView;

      // Children are checked in the order day_chevron, day_counts, day_progress, day_title, and
      // only the first absent one is reported.
      id = R.id.day_chevron;
      ImageView dayChevron = ViewBindings.findChildViewById(rootView, id);
      if (dayChevron == null) {
        break missingId;
      }

      id = R.id.day_counts;
      TextView dayCounts = ViewBindings.findChildViewById(rootView, id);
      if (dayCounts == null) {
        break missingId;
      }

      id = R.id.day_progress;
      LinearProgressIndicator dayProgress = ViewBindings.findChildViewById(rootView, id);
      if (dayProgress == null) {
        break missingId;
      }

      id = R.id.day_title;
      TextView dayTitle = ViewBindings.findChildViewById(rootView, id);
      if (dayTitle == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as dayCard.
      return new ItemHistoryDayBinding((MaterialCardView) rootView, dayCard, dayChevron,
          dayCounts, dayProgress, dayTitle);
    }
    // Resolves the remembered id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
