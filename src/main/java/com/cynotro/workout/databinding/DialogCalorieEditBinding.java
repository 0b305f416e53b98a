/*
 * Gives typed access to the kcal, protein and text input fields of the dialog_calorie_edit layout,
 * wrapped around its LinearLayout root. The one-argument inflate passes no parent. The
 * three-argument form inflates, attaches by hand when asked, and hands the tree to bind, the only
 * place an instance is created.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogCalorieEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText editKcal;

  @NonNull
  public final TextInputEditText editProtein;

  @NonNull
  public final TextInputEditText editText;

  private DialogCalorieEditBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText editKcal, @NonNull TextInputEditText editProtein,
      @NonNull TextInputEditText editText) {
    this.rootView = rootView;
    this.editKcal = editKcal;
    this.editProtein = editProtein;
    this.editText = editText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCalorieEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCalorieEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached returns the layout root itself rather than the parent; a null parent with
    // attachToParent true would fail at addView.
    View root = inflater.inflate(R.layout.dialog_calorie_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCalorieEditBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order: edit_kcal, then edit_protein, then edit_text. Each one stores
    // its id first, so breaking out leaves the id of the first view not found.
    missingId: {
      id = R.id.edit_kcal;
      TextInputEditText editKcal = ViewBindings.findChildViewById(rootView, id);
      if (editKcal == null) {
        break missingId;
      }

      id = R.id.edit_protein;
      TextInputEditText editProtein = ViewBindings.findChildViewById(rootView, id);
      if (editProtein == null) {
        break missingId;
      }

      id = R.id.edit_text;
      TextInputEditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      // This cast requires the given root to be a LinearLayout; any other root type fails here
      // with ClassCastException.
      return new DialogCalorieEditBinding((LinearLayout) rootView, editKcal, editProtein, editText);
    }
    // Turns the numeric id into its resource name, so the exception tells a maintainer which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
