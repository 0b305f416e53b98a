/*
 * Wraps the item_calorie_entry layout as a FrameLayout root plus four required descendants,
 * exposed as public final fields. Either inflate overload produces the view tree and hands it to
 * bind. bind looks up each child by id and only then calls the private constructor, so any
 * instance holds all four views. A layout missing one of those ids fails in bind with a
 * NullPointerException naming that resource, rather than yielding a partly filled object.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;

public final class ItemCalorieEntryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout entryContent;

  @NonNull
  public final TextView entryMeta;

  @NonNull
  public final FrameLayout entrySwipeBg;

  @NonNull
  public final TextView entryText;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private ItemCalorieEntryBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout entryContent,
      @NonNull TextView entryMeta, @NonNull FrameLayout entrySwipeBg, @NonNull TextView entryText) {
    this.rootView = rootView;
    this.entryContent = entryContent;
    this.entryMeta = entryMeta;
    this.entrySwipeBg = entrySwipeBg;
    this.entryText = entryText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCalorieEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent false so that parent only supplies layout parameters, then adds
   * the root by hand when asked. A null parent with attachToParent true throws
   * NullPointerException at addView.
   */
  @NonNull
  public static ItemCalorieEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_calorie_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCalorieEntryBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in `id`.
    int id;
    missingId: {
      id = R.id.entry_content;
      LinearLayout entryContent = ViewBindings.findChildViewById(rootView, id);
      if (entryContent == null) {
        break missingId;
      }

      id = R.id.entry_meta;
      TextView entryMeta = ViewBindings.findChildViewById(rootView, id);
      if (entryMeta == null) {
        break missingId;
      }

      id = R.id.entry_swipe_bg;
      FrameLayout entrySwipeBg = ViewBindings.findChildViewById(rootView, id);
      if (entrySwipeBg == null) {
        break missingId;
      }

      id = R.id.entry_text;
      TextView entryText = ViewBindings.findChildViewById(rootView, id);
      if (entryText == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new ItemCalorieEntryBinding((FrameLayout) rootView, entryContent, entryMeta,
          entrySwipeBg, entryText);
    }
    // Turns the id left in `id` into its full resource name for the message, so a layout that has
    // entry_content but lacks entry_meta reports entry_meta.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
