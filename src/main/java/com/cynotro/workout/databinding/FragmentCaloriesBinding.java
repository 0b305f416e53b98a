/*
 * Gives typed access to the twenty-one views of the fragment_calories layout, whose root is a
 * NestedScrollView. These include date navigation buttons, text and number inputs, two
 * LinearLayout containers, a progress indicator and several status TextViews. Both inflate
 * overloads create the tree and pass it to bind. bind finds every view by id in a fixed order,
 * stops at the first missing one with an exception naming it, and otherwise calls the private
 * constructor. The fields are final, so they stay fixed after construction, and getRoot returns
 * the scroll view, so callers get its type without a cast.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

public final class FragmentCaloriesBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView rather than View, so getRoot can return the specific type; bind
   * casts its argument to match.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton calAdd;

  @NonNull
  public final Button calAddPhotos;

  @NonNull
  public final TextView calDate;

  @NonNull
  public final TextInputEditText calDescribe;

  @NonNull
  public final TextView calEmpty;

  /**
   * A LinearLayout container; bind checks only that it exists, not what children it holds.
   */
  @NonNull
  public final LinearLayout calEntries;

  @NonNull
  public final MaterialButton calEstimate;

  @NonNull
  public final TextView calEstimateNote;

  @NonNull
  public final Button calGoToday;

  @NonNull
  public final TextInputEditText calKcal;

  @NonNull
  public final ImageButton calNext;

  @NonNull
  public final LinearLayout calPhotos;

  @NonNull
  public final ImageButton calPrev;

  @NonNull
  public final LinearProgressIndicator calProgress;

  @NonNull
  public final TextView calProtein;

  @NonNull
  public final TextInputEditText calProteinInput;

  @NonNull
  public final Button calSetTarget;

  @NonNull
  public final TextView calStatus;

  @NonNull
  public final TextView calTargetLine;

  @NonNull
  public final TextInputEditText calText;

  @NonNull
  public final TextView calTotal;

  /**
   * Private, so instances come only from bind. Adding a view means changing four places in step:
   * the field, this parameter list, the assignment, and a lookup in bind.
   */
  private FragmentCaloriesBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton calAdd, @NonNull Button calAddPhotos, @NonNull TextView calDate,
      @NonNull TextInputEditText calDescribe, @NonNull TextView calEmpty,
      @NonNull LinearLayout calEntries, @NonNull MaterialButton calEstimate,
      @NonNull TextView calEstimateNote, @NonNull Button calGoToday,
      @NonNull TextInputEditText calKcal, @NonNull ImageButton calNext,
      @NonNull LinearLayout calPhotos, @NonNull ImageButton calPrev,
      @NonNull LinearProgressIndicator calProgress, @NonNull TextView calProtein,
      @NonNull TextInputEditText calProteinInput, @NonNull Button calSetTarget,
      @NonNull TextView calStatus, @NonNull TextView calTargetLine,
      @NonNull TextInputEditText calText, @NonNull TextView calTotal) {
    this.rootView = rootView;
    this.calAdd = calAdd;
    this.calAddPhotos = calAddPhotos;
    this.calDate = calDate;
    this.calDescribe = calDescribe;
    this.calEmpty = calEmpty;
    this.calEntries = calEntries;
    this.calEstimate = calEstimate;
    this.calEstimateNote = calEstimateNote;
    this.calGoToday = calGoToday;
    this.calKcal = calKcal;
    this.calNext = calNext;
    this.calPhotos = calPhotos;
    this.calPrev = calPrev;
    this.calProgress = calProgress;
    this.calProtein = calProtein;
    this.calProteinInput = calProteinInput;
    this.calSetTarget = calSetTarget;
    this.calStatus = calStatus;
    this.calTargetLine = calTargetLine;
    this.calText = calText;
    this.calTotal = calTotal;
  }

  /**
   * Overrides the interface method with the narrower NestedScrollView return type.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCaloriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCaloriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the scroll view itself while still using
    // the parent for layout params. Attaching is then done by hand, so a null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_calories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCaloriesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Runs twenty-one lookups in alphabetical field order, each setting id before searching. Only
    // the first absent view is reported, even if others are also missing: for example, if cal_kcal
    // and cal_total are both absent, the break happens at cal_kcal and the message names only that
    // one.
    missingId: {
      id = R.id.cal_add;
      MaterialButton calAdd = ViewBindings.findChildViewById(rootView, id);
      if (calAdd == null) {
        break missingId;
      }

      id = R.id.cal_add_photos;
      Button calAddPhotos = ViewBindings.findChildViewById(rootView, id);
      if (calAddPhotos == null) {
        break missingId;
      }

      id = R.id.cal_date;
      TextView calDate = ViewBindings.findChildViewById(rootView, id);
      if (calDate == null) {
        break missingId;
      }

      id = R.id.cal_describe;
      TextInputEditText calDescribe = ViewBindings.findChildViewById(rootView, id);
      if (calDescribe == null) {
        break missingId;
      }

      id = R.id.cal_empty;
      TextView calEmpty = ViewBindings.findChildViewById(rootView, id);
      if (calEmpty == null) {
        break missingId;
      }

      id = R.id.cal_entries;
      LinearLayout calEntries = ViewBindings.findChildViewById(rootView, id);
      if (calEntries == null) {
        break missingId;
      }

      id = R.id.cal_estimate;
      MaterialButton calEstimate = ViewBindings.findChildViewById(rootView, id);
      if (calEstimate == null) {
        break missingId;
      }

      id = R.id.cal_estimate_note;
      TextView calEstimateNote = ViewBindings.findChildViewById(rootView, id);
      if (calEstimateNote == null) {
        break missingId;
      }

      id = R.id.cal_go_today;
      Button calGoToday = ViewBindings.findChildViewById(rootView, id);
      if (calGoToday == null) {
        break missingId;
      }

      id = R.id.cal_kcal;
      TextInputEditText calKcal = ViewBindings.findChildViewById(rootView, id);
      if (calKcal == null) {
        break missingId;
      }

      id = R.id.cal_next;
      ImageButton calNext = ViewBindings.findChildViewById(rootView, id);
      if (calNext == null) {
        break missingId;
      }

      id = R.id.cal_photos;
      LinearLayout calPhotos = ViewBindings.findChildViewById(rootView, id);
      if (calPhotos == null) {
        break missingId;
      }

      id = R.id.cal_prev;
      ImageButton calPrev = ViewBindings.findChildViewById(rootView, id);
      if (calPrev == null) {
        break missingId;
      }

      id = R.id.cal_progress;
      // The indicator is found like any other child; bind gives it no special treatment.
      LinearProgressIndicator calProgress = ViewBindings.findChildViewById(rootView, id);
      if (calProgress == null) {
        break missingId;
      }

      id = R.id.cal_protein;
      TextView calProtein = ViewBindings.findChildViewById(rootView, id);
      if (calProtein == null) {
        break missingId;
      }

      id = R.id.cal_protein_input;
      TextInputEditText calProteinInput = ViewBindings.findChildViewById(rootView, id);
      if (calProteinInput == null) {
        break missingId;
      }

      id = R.id.cal_set_target;
      Button calSetTarget = ViewBindings.findChildViewById(rootView, id);
      if (calSetTarget == null) {
        break missingId;
      }

      id = R.id.cal_status;
      TextView calStatus = ViewBindings.findChildViewById(rootView, id);
      if (calStatus == null) {
        break missingId;
      }

      id = R.id.cal_target_line;
      TextView calTargetLine = ViewBindings.findChildViewById(rootView, id);
      if (calTargetLine == null) {
        break missingId;
      }

      id = R.id.cal_text;
      TextInputEditText calText = ViewBindings.findChildViewById(rootView, id);
      if (calText == null) {
        break missingId;
      }

      id = R.id.cal_total;
      TextView calTotal = ViewBindings.findChildViewById(rootView, id);
      if (calTotal == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups succeed. The cast needs the root to be a
      // NestedScrollView; any other root type throws ClassCastException here.
      return new FragmentCaloriesBinding((NestedScrollView) rootView, calAdd, calAddPhotos, calDate,
          calDescribe, calEmpty, calEntries, calEstimate, calEstimateNote, calGoToday, calKcal,
          calNext, calPhotos, calPrev, calProgress, calProtein, calProteinInput, calSetTarget,
          calStatus, calTargetLine, calText, calTotal);
    }
    // Turns the failing numeric id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
