/*
 * Gives typed access to the views of the dialog_skip layout: a label, a toggle group with three
 * buttons, and a note field with its wrapping TextInputLayout. Both inflate overloads create the
 * tree and pass it to bind. bind finds the seven required views, stops at the first absent one,
 * and builds an instance only when all are present. The fields are final, so they stay fixed after
 * construction, and getRoot returns the LinearLayout that bind received.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogSkipBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView skipItem;

  @NonNull
  public final Button skipNoTime;

  /**
   * Both the edit field and its TextInputLayout wrapper are bound, so callers can read the text
   * from one and set hints or errors on the other.
   */
  @NonNull
  public final TextInputEditText skipNote;

  @NonNull
  public final TextInputLayout skipNoteLayout;

  @NonNull
  public final Button skipOther;

  @NonNull
  public final MaterialButtonToggleGroup skipReasons;

  @NonNull
  public final Button skipTooSore;

  /**
   * Private, so every instance comes from bind. That is the only path that guarantees the seven
   * arguments are non-null.
   */
  private DialogSkipBinding(@NonNull LinearLayout rootView, @NonNull TextView skipItem,
      @NonNull Button skipNoTime, @NonNull TextInputEditText skipNote,
      @NonNull TextInputLayout skipNoteLayout, @NonNull Button skipOther,
      @NonNull MaterialButtonToggleGroup skipReasons, @NonNull Button skipTooSore) {
    this.rootView = rootView;
    this.skipItem = skipItem;
    this.skipNoTime = skipNoTime;
    this.skipNote = skipNote;
    this.skipNoteLayout = skipNoteLayout;
    this.skipOther = skipOther;
    this.skipReasons = skipReasons;
    this.skipTooSore = skipTooSore;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSkipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSkipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the dialog root, not the parent;
    // attaching happens below. Passing attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_skip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSkipBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The seven lookups run in field order, and each sets id before searching. For example, if
    // skip_note and skip_other are both absent, the break happens at skip_note, and only that name
    // reaches the message.
    missingId: {
      id = R.id.skip_item;
      TextView skipItem = ViewBindings.findChildViewById(rootView, id);
      if (skipItem == null) {
        break missingId;
      }

      id = R.id.skip_no_time;
      Button skipNoTime = ViewBindings.findChildViewById(rootView, id);
      if (skipNoTime == null) {
        break missingId;
      }

      id = R.id.skip_note;
      TextInputEditText skipNote = ViewBindings.findChildViewById(rootView, id);
      if (skipNote == null) {
        break missingId;
      }

      id = R.id.skip_note_layout;
      TextInputLayout skipNoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (skipNoteLayout == null) {
        break missingId;
      }

      id = R.id.skip_other;
      Button skipOther = ViewBindings.findChildViewById(rootView, id);
      if (skipOther == null) {
        break missingId;
      }

      id = R.id.skip_reasons;
      // The group is bound alongside its buttons, so callers can work with the group as a whole as
      // well as with each button.
      MaterialButtonToggleGroup skipReasons = ViewBindings.findChildViewById(rootView, id);
      if (skipReasons == null) {
        break missingId;
      }

      id = R.id.skip_too_sore;
      Button skipTooSore = ViewBindings.findChildViewById(rootView, id);
      if (skipTooSore == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; a root of any other type throws
      // ClassCastException here, after all lookups have passed.
      return new DialogSkipBinding((LinearLayout) rootView, skipItem, skipNoTime, skipNote,
          skipNoteLayout, skipOther, skipReasons, skipTooSore);
    }
    // Converts the id of the first missing view into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
