/*
 * Binds the item_history_item layout: a LinearLayout root with histDetail, histIcon, histSession
 * and histTitle beneath it. Both inflate overloads end in bind, which searches the tree for each
 * id in that order. bind constructs the binding only after all four are found. Callers read the
 * views from the public final fields, and the binding holds no other state.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;

public final class ItemHistoryItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView histDetail;

  @NonNull
  public final ImageView histIcon;

  @NonNull
  public final TextView histSession;

  @NonNull
  public final TextView histTitle;

  /**
   * Private, so bind is the only path that creates an instance and every field holds a view that
   * was found.
   */
  private ItemHistoryItemBinding(@NonNull LinearLayout rootView, @NonNull TextView histDetail,
      @NonNull ImageView histIcon, @NonNull TextView histSession, @NonNull TextView histTitle) {
    this.rootView = rootView;
    this.histDetail = histDetail;
    this.histIcon = histIcon;
    this.histSession = histSession;
    this.histTitle = histTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, it only supplies layout parameters during inflation. The view joins it
   * through addView only if attachToParent is true, and a null parent in that case throws
   * NullPointerException.
   */
  @NonNull
  public static ItemHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_history_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryItemBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in `id`.
    int id;
    missingId: {
      id = R.id.hist_detail;
      TextView histDetail = ViewBindings.findChildViewById(rootView, id);
      if (histDetail == null) {
        break missingId;
      }

      id = R.id.hist_icon;
      ImageView histIcon = ViewBindings.findChildViewById(rootView, id);
      if (histIcon == null) {
        break missingId;
      }

      id = R.id.hist_session;
      TextView histSession = ViewBindings.findChildViewById(rootView, id);
      if (histSession == null) {
        break missingId;
      }

      id = R.id.hist_title;
      TextView histTitle = ViewBindings.findChildViewById(rootView, id);
      if (histTitle == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; other root types throw ClassCastException once all
      // children are found.
      return new ItemHistoryItemBinding((LinearLayout) rootView, histDetail, histIcon, histSession,
          histTitle);
    }
    // For a layout lacking hist_session, `id` still holds R.id.hist_session here, and its resource
    // name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
