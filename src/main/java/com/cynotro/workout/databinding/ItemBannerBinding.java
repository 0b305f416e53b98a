/*
 * Binds one banner item's layout, whose root is a material card, to typed fields for its title,
 * body, progress bar and action button. Inflating never attaches through LayoutInflater, so bind
 * always receives the card itself. bind throws, naming the first missing id, unless all four child
 * lookups succeed.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ItemBannerBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Button bannerAction;

  @NonNull
  public final TextView bannerBody;

  /**
   * This is the same object as rootView, taken directly from the root rather than found by id.
   */
  @NonNull
  public final MaterialCardView bannerCard;

  @NonNull
  public final LinearProgressIndicator bannerProgress;

  @NonNull
  public final TextView bannerTitle;

  private ItemBannerBinding(@NonNull MaterialCardView rootView, @NonNull Button bannerAction,
      @NonNull TextView bannerBody, @NonNull MaterialCardView bannerCard,
      @NonNull LinearProgressIndicator bannerProgress, @NonNull TextView bannerTitle) {
    this.rootView = rootView;
    this.bannerAction = bannerAction;
    this.bannerBody = bannerBody;
    this.bannerCard = bannerCard;
    this.bannerProgress = bannerProgress;
    this.bannerTitle = bannerTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the returned root is the card that bind casts. Passing true
    // would return the parent instead.
    View root = inflater.inflate(R.layout.item_banner, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, otherwise NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBannerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.banner_action;
      Button bannerAction = ViewBindings.findChildViewById(rootView, id);
      if (bannerAction == null) {
        break missingId;
      }

      id = R.id.banner_body;
      TextView bannerBody = ViewBindings.findChildViewById(rootView, id);
      if (bannerBody == null) {
        break missingId;
      }

      // The card is the layout root, and findChildViewById searches only below the root, so the
      // card is cast here rather than looked up. id is left unchanged, because this step cannot
      // fail on a missing view. It throws ClassCastException if the root is not a
      // MaterialCardView.
      MaterialCardView bannerCard = (MaterialCardView) rootView;

      id = R.id.banner_progress;
      LinearProgressIndicator bannerProgress = ViewBindings.findChildViewById(rootView, id);
      if (bannerProgress == null) {
        break missingId;
      }

      id = R.id.banner_title;
      TextView bannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (bannerTitle == null) {
        break missingId;
      }

      // The code gets here only when all four child lookups returned non-null. The root is passed
      // twice, as the private root and as bannerCard.
      return new ItemBannerBinding((MaterialCardView) rootView, bannerAction, bannerBody,
          bannerCard, bannerProgress, bannerTitle);
    }
    // Example: if banner_progress is missing, id still holds it after the break, and the title
    // lookup is skipped. The message names banner_progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
