/*
 * Binds the item_photo_large layout, whose only view is an ImageView root returned by getRoot.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cynotro.workout.R;

public final class ItemPhotoLargeBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  private ItemPhotoLargeBinding(@NonNull ImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's XML layout parameters are not turned into LayoutParams, and the
   * image stays detached until a caller adds it.
   */
  @NonNull
  public static ItemPhotoLargeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoLargeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_photo_large, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoLargeBinding bind(@NonNull View rootView) {
    // Null is checked explicitly despite @NonNull. The cast below then requires the root to be an
    // ImageView or throws ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemPhotoLargeBinding((ImageView) rootView);
  }
}
