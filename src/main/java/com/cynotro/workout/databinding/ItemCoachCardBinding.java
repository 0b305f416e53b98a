/*
 * Binds the item_coach_card layout: a MaterialCardView root and seven descendants, among them the
 * coachProgress LinearProgressIndicator and six TextViews. The inflate overloads build the tree
 * and pass it to bind, which resolves children in a fixed order. bind constructs the binding only
 * when all seven are present. Callers then reach the views through the public final fields and the
 * card through getRoot, and the binding keeps no other state.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ItemCoachCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView coachDate;

  @NonNull
  public final LinearProgressIndicator coachProgress;

  @NonNull
  public final TextView coachProgressText;

  @NonNull
  public final TextView coachRationale;

  @NonNull
  public final TextView coachShabbos;

  @NonNull
  public final TextView coachSummary;

  @NonNull
  public final TextView coachWhy;

  /**
   * Takes every view already resolved and stores the root and the seven children as given, with no
   * lookups of its own.
   */
  private ItemCoachCardBinding(@NonNull MaterialCardView rootView, @NonNull TextView coachDate,
      @NonNull LinearProgressIndicator coachProgress, @NonNull TextView coachProgressText,
      @NonNull TextView coachRationale, @NonNull TextView coachShabbos,
      @NonNull TextView coachSummary, @NonNull TextView coachWhy) {
    this.rootView = rootView;
    this.coachDate = coachDate;
    this.coachProgress = coachProgress;
    this.coachProgressText = coachProgressText;
    this.coachRationale = coachRationale;
    this.coachShabbos = coachShabbos;
    this.coachSummary = coachSummary;
    this.coachWhy = coachWhy;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the root's layout_ attributes have no container to build parameters from,
   * and nothing is attached.
   */
  @NonNull
  public static ItemCoachCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates detached and attaches by addView afterwards, so parent must be non-null
   * whenever attachToParent is true.
   */
  @NonNull
  public static ItemCoachCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_coach_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCoachCardBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in `id`.
    int id;
    // Order matters only for the error: lookups run from coach_date through coach_why, and the
    // first null stops the rest. With both coach_rationale and coach_why absent, only
    // coach_rationale is reported.
    missingId: {
      id = R.id.coach_date;
      TextView coachDate = ViewBindings.findChildViewById(rootView, id);
      if (coachDate == null) {
        break missingId;
      }

      id = R.id.coach_progress;
      LinearProgressIndicator coachProgress = ViewBindings.findChildViewById(rootView, id);
      if (coachProgress == null) {
        break missingId;
      }

      id = R.id.coach_progress_text;
      TextView coachProgressText = ViewBindings.findChildViewById(rootView, id);
      if (coachProgressText == null) {
        break missingId;
      }

      id = R.id.coach_rationale;
      TextView coachRationale = ViewBindings.findChildViewById(rootView, id);
      if (coachRationale == null) {
        break missingId;
      }

      id = R.id.coach_shabbos;
      TextView coachShabbos = ViewBindings.findChildViewById(rootView, id);
      if (coachShabbos == null) {
        break missingId;
      }

      id = R.id.coach_summary;
      TextView coachSummary = ViewBindings.findChildViewById(rootView, id);
      if (coachSummary == null) {
        break missingId;
      }

      id = R.id.coach_why;
      TextView coachWhy = ViewBindings.findChildViewById(rootView, id);
      if (coachWhy == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned views; the cast assumes the layout root is a
      // MaterialCardView.
      return new ItemCoachCardBinding((MaterialCardView) rootView, coachDate, coachProgress,
          coachProgressText, coachRationale, coachShabbos, coachSummary, coachWhy);
    }
    // Reports the first missing child by its resource name and aborts the bind with a
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
