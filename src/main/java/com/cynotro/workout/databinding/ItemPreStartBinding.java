/*
 * Binds the item_pre_start layout: a MaterialCardView root with the preStartDate, preStartSummary
 * and preStartTitle TextViews inside it. inflate produces the tree, and bind resolves the three
 * children in that order. The binding is built only when none of them is missing. Otherwise bind
 * throws a NullPointerException naming the first absent id.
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

public final class ItemPreStartBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView preStartDate;

  @NonNull
  public final TextView preStartSummary;

  @NonNull
  public final TextView preStartTitle;

  /**
   * Receives only views that bind has already found, and stores them without further checks.
   */
  private ItemPreStartBinding(@NonNull MaterialCardView rootView, @NonNull TextView preStartDate,
      @NonNull TextView preStartSummary, @NonNull TextView preStartTitle) {
    this.rootView = rootView;
    this.preStartDate = preStartDate;
    this.preStartSummary = preStartSummary;
    this.preStartTitle = preStartTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPreStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches, so attachToParent true triggers a separate addView, and parent must
   * be non-null in that case.
   */
  @NonNull
  public static ItemPreStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_pre_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPreStartBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in `id`.
    int id;
    // With pre_start_summary and pre_start_title both absent, the block exits at
    // pre_start_summary, and only that name is reported.
    missingId: {
      id = R.id.pre_start_date;
      TextView preStartDate = ViewBindings.findChildViewById(rootView, id);
      if (preStartDate == null) {
        break missingId;
      }

      id = R.id.pre_start_summary;
      TextView preStartSummary = ViewBindings.findChildViewById(rootView, id);
      if (preStartSummary == null) {
        break missingId;
      }

      id = R.id.pre_start_title;
      TextView preStartTitle = ViewBindings.findChildViewById(rootView, id);
      if (preStartTitle == null) {
        break missingId;
      }

      // The cast assumes a MaterialCardView root; any other root type raises ClassCastException.
      return new ItemPreStartBinding((MaterialCardView) rootView, preStartDate, preStartSummary,
          preStartTitle);
    }
    // Converts the remembered id to its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
