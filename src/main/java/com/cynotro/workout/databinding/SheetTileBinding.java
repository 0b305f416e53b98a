/*
 * Wraps the views of the sheet_tile layout in one object so callers get typed fields instead of
 * repeated ID lookups. Callers either inflate the layout through one of the two inflate methods,
 * which both end in bind, or hand an already inflated view straight to bind. bind looks up each
 * child by ID, stops at the first one it cannot find, and throws with that ID's resource name. A
 * binding is built only when every view is present, so each public field is non-null.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * Immutable holder: every field is final and is set once in the private constructor, so a binding
 * keeps pointing at the same views for as long as it lives.
 */
public final class SheetTileBinding implements ViewBinding {
  /**
   * The layout's root, which getRoot exposes; unlike the child views it is not looked up by ID but
   * is the view that was passed to bind.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnAsk;

  @NonNull
  public final Button btnCountdown15;

  @NonNull
  public final Button btnCountdown30;

  @NonNull
  public final Button btnCountdown60;

  @NonNull
  public final MaterialButton btnCountdownReset;

  @NonNull
  public final MaterialButton btnCountdownToggle;

  @NonNull
  public final MaterialButton btnPhotos;

  @NonNull
  public final MaterialButton btnSaveSets;

  @NonNull
  public final MaterialButton btnSkip;

  @NonNull
  public final MaterialButton btnStopwatchReset;

  @NonNull
  public final MaterialButton btnStopwatchToggle;

  /**
   * Found by ID like the other views; this class does not set up its checked state or listeners,
   * so callers must do that.
   */
  @NonNull
  public final MaterialButtonToggleGroup countdownPresets;

  @NonNull
  public final TextView countdownTime;

  /**
   * Taken from the layout as it stands; this class never adds or removes its children.
   */
  @NonNull
  public final LinearLayout setsContainer;

  @NonNull
  public final TextView sheetNotes;

  @NonNull
  public final TextView sheetPrescription;

  @NonNull
  public final TextView sheetTitle;

  @NonNull
  public final TextView sheetWhy;

  @NonNull
  public final TextView sheetWhyLabel;

  @NonNull
  public final TextView stopwatchTime;

  /**
   * Private, so bind is the only way to build an instance and every argument has already passed
   * its null check there.
   */
  private SheetTileBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnAsk,
      @NonNull Button btnCountdown15, @NonNull Button btnCountdown30,
      @NonNull Button btnCountdown60, @NonNull MaterialButton btnCountdownReset,
      @NonNull MaterialButton btnCountdownToggle, @NonNull MaterialButton btnPhotos,
      @NonNull MaterialButton btnSaveSets, @NonNull MaterialButton btnSkip,
      @NonNull MaterialButton btnStopwatchReset, @NonNull MaterialButton btnStopwatchToggle,
      @NonNull MaterialButtonToggleGroup countdownPresets, @NonNull TextView countdownTime,
      @NonNull LinearLayout setsContainer, @NonNull TextView sheetNotes,
      @NonNull TextView sheetPrescription, @NonNull TextView sheetTitle, @NonNull TextView sheetWhy,
      @NonNull TextView sheetWhyLabel, @NonNull TextView stopwatchTime) {
    this.rootView = rootView;
    this.btnAsk = btnAsk;
    this.btnCountdown15 = btnCountdown15;
    this.btnCountdown30 = btnCountdown30;
    this.btnCountdown60 = btnCountdown60;
    this.btnCountdownReset = btnCountdownReset;
    this.btnCountdownToggle = btnCountdownToggle;
    this.btnPhotos = btnPhotos;
    this.btnSaveSets = btnSaveSets;
    this.btnSkip = btnSkip;
    this.btnStopwatchReset = btnStopwatchReset;
    this.btnStopwatchToggle = btnStopwatchToggle;
    this.countdownPresets = countdownPresets;
    this.countdownTime = countdownTime;
    this.setsContainer = setsContainer;
    this.sheetNotes = sheetNotes;
    this.sheetPrescription = sheetPrescription;
    this.sheetTitle = sheetTitle;
    this.sheetWhy = sheetWhy;
    this.sheetWhyLabel = sheetWhyLabel;
    this.stopwatchTime = stopwatchTime;
  }

  /**
   * Returns the root as a NestedScrollView rather than a plain View, so callers can use its scroll
   * methods without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetTileBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent with no attaching, so the root is created without layout
    // params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to inflate only so the root's layout params can be built for it.
    // Attaching is always false here and is done by hand just below, so that the root is the view
    // handed to bind.
    View root = inflater.inflate(R.layout.sheet_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after the optional addView. Lookups start from root, so attaching first does not change
    // which views are found.
    return bind(root);
  }

  @NonNull
  public static SheetTileBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its ID so the error can name it.
    int id;
    // Labeled block: each failed lookup breaks out with id still holding the ID that failed, and
    // only a run that finds every view reaches the return at the end.
    missingId: {
      // Lookups run in this fixed order, so if several views are missing, the error names the
      // first one in this order. For example, with both btn_skip and sheet_title absent, only
      // btn_skip is reported.
      id = R.id.btn_ask;
      MaterialButton btnAsk = ViewBindings.findChildViewById(rootView, id);
      if (btnAsk == null) {
        break missingId;
      }

      id = R.id.btn_countdown_15;
      Button btnCountdown15 = ViewBindings.findChildViewById(rootView, id);
      if (btnCountdown15 == null) {
        break missingId;
      }

      id = R.id.btn_countdown_30;
      Button btnCountdown30 = ViewBindings.findChildViewById(rootView, id);
      if (btnCountdown30 == null) {
        break missingId;
      }

      id = R.id.btn_countdown_60;
      Button btnCountdown60 = ViewBindings.findChildViewById(rootView, id);
      if (btnCountdown60 == null) {
        break missingId;
      }

      id = R.id.btn_countdown_reset;
      MaterialButton btnCountdownReset = ViewBindings.findChildViewById(rootView, id);
      if (btnCountdownReset == null) {
        break missingId;
      }

      id = R.id.btn_countdown_toggle;
      MaterialButton btnCountdownToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnCountdownToggle == null) {
        break missingId;
      }

      id = R.id.btn_photos;
      MaterialButton btnPhotos = ViewBindings.findChildViewById(rootView, id);
      if (btnPhotos == null) {
        break missingId;
      }

      id = R.id.btn_save_sets;
      MaterialButton btnSaveSets = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSets == null) {
        break missingId;
      }

      id = R.id.btn_skip;
      MaterialButton btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      id = R.id.btn_stopwatch_reset;
      MaterialButton btnStopwatchReset = ViewBindings.findChildViewById(rootView, id);
      if (btnStopwatchReset == null) {
        break missingId;
      }

      id = R.id.btn_stopwatch_toggle;
      MaterialButton btnStopwatchToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnStopwatchToggle == null) {
        break missingId;
      }

      id = R.id.countdown_presets;
      MaterialButtonToggleGroup countdownPresets = ViewBindings.findChildViewById(rootView, id);
      if (countdownPresets == null) {
        break missingId;
      }

      id = R.id.countdown_time;
      TextView countdownTime = ViewBindings.findChildViewById(rootView, id);
      if (countdownTime == null) {
        break missingId;
      }

      id = R.id.sets_container;
      LinearLayout setsContainer = ViewBindings.findChildViewById(rootView, id);
      if (setsContainer == null) {
        break missingId;
      }

      id = R.id.sheet_notes;
      TextView sheetNotes = ViewBindings.findChildViewById(rootView, id);
      if (sheetNotes == null) {
        break missingId;
      }

      id = R.id.sheet_prescription;
      TextView sheetPrescription = ViewBindings.findChildViewById(rootView, id);
      if (sheetPrescription == null) {
        break missingId;
      }

      id = R.id.sheet_title;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      id = R.id.sheet_why;
      TextView sheetWhy = ViewBindings.findChildViewById(rootView, id);
      if (sheetWhy == null) {
        break missingId;
      }

      id = R.id.sheet_why_label;
      TextView sheetWhyLabel = ViewBindings.findChildViewById(rootView, id);
      if (sheetWhyLabel == null) {
        break missingId;
      }

      id = R.id.stopwatch_time;
      TextView stopwatchTime = ViewBindings.findChildViewById(rootView, id);
      if (stopwatchTime == null) {
        break missingId;
      }

      // The cast expects the layout root to be a NestedScrollView. If some other kind of view is
      // passed in, a ClassCastException is thrown here after every child lookup has already
      // succeeded.
      return new SheetTileBinding((NestedScrollView) rootView, btnAsk, btnCountdown15,
          btnCountdown30, btnCountdown60, btnCountdownReset, btnCountdownToggle, btnPhotos,
          btnSaveSets, btnSkip, btnStopwatchReset, btnStopwatchToggle, countdownPresets,
          countdownTime, setsContainer, sheetNotes, sheetPrescription, sheetTitle, sheetWhy,
          sheetWhyLabel, stopwatchTime);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its full
    // package:type/entry name, which needs rootView's resources to know that ID.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException carrying the resource name, so a layout that lacks, for example,
    // sheet_why fails at bind time with that name in the message, instead of failing later when
    // some field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
