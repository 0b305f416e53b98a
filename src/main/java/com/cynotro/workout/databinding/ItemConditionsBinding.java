/*
 * Binds the item_conditions layout, whose root is itself a ChipGroup with no looked-up children.
 * bind only checks for null and casts, so getRoot and conditionChips return the same view object.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cynotro.workout.R;
import com.google.android.material.chip.ChipGroup;

public final class ItemConditionsBinding implements ViewBinding {
  @NonNull
  private final ChipGroup rootView;

  /**
   * Same object as rootView, since bind assigns the root to both.
   */
  @NonNull
  public final ChipGroup conditionChips;

  private ItemConditionsBinding(@NonNull ChipGroup rootView, @NonNull ChipGroup conditionChips) {
    this.rootView = rootView;
    this.conditionChips = conditionChips;
  }

  @Override
  @NonNull
  public ChipGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConditionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConditionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_conditions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConditionsBinding bind(@NonNull View rootView) {
    // A null is still rejected despite the @NonNull annotation, with a NullPointerException whose
    // message is just "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No id lookup happens here, so a root that is not a ChipGroup fails with ClassCastException
    // instead of a missing-view error.
    ChipGroup conditionChips = (ChipGroup) rootView;

    return new ItemConditionsBinding((ChipGroup) rootView, conditionChips);
  }
}
