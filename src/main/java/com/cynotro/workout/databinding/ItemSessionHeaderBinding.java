/*
 * Binds the item_session_header layout: a LinearLayout root holding the sessionKind, sessionMeta
 * and sessionOptional TextViews. Both inflate overloads pass the inflated tree to bind, which
 * finds the three children in that order. bind creates the binding only if all three are present.
 * A layout variant lacking any of them fails with a NullPointerException naming the missing id.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;

public final class ItemSessionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sessionKind;

  @NonNull
  public final TextView sessionMeta;

  @NonNull
  public final TextView sessionOptional;

  private ItemSessionHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView sessionKind,
      @NonNull TextView sessionMeta, @NonNull TextView sessionOptional) {
    this.rootView = rootView;
    this.sessionKind = sessionKind;
    this.sessionMeta = sessionMeta;
    this.sessionOptional = sessionOptional;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only informs layout parameters during inflation. Attachment happens through addView
   * when requested, which needs a non-null parent.
   */
  @NonNull
  public static ItemSessionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_session_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionHeaderBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in `id`.
    int id;
    missingId: {
      id = R.id.session_kind;
      TextView sessionKind = ViewBindings.findChildViewById(rootView, id);
      if (sessionKind == null) {
        break missingId;
      }

      id = R.id.session_meta;
      TextView sessionMeta = ViewBindings.findChildViewById(rootView, id);
      if (sessionMeta == null) {
        break missingId;
      }

      id = R.id.session_optional;
      TextView sessionOptional = ViewBindings.findChildViewById(rootView, id);
      if (sessionOptional == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; another root type throws ClassCastException after
      // the lookups succeed.
      return new ItemSessionHeaderBinding((LinearLayout) rootView, sessionKind, sessionMeta,
          sessionOptional);
    }
    // Gives the resource name of the first missing id, for example the session_optional entry when
    // only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
