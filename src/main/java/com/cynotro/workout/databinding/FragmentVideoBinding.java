/*
 * Binds the video screen's layout, with its player, back and retry buttons, text lines, error and
 * progress groups and three still images, to typed fields. inflate always inflates without
 * attaching, optionally adds the root to a parent, and then calls bind. bind looks up 13 views in
 * a fixed order and constructs the binding only when none is missing. On the first missing view it
 * throws, with that view's resource name in the message.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.button.MaterialButton;

/**
 * The fields are final and public, and the private constructor is the only place they are set.
 * That constructor runs only once bind has checked every value for null.
 */
public final class FragmentVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton videoBack;

  @NonNull
  public final TextView videoError;

  @NonNull
  public final LinearLayout videoErrorGroup;

  @NonNull
  public final PlayerView videoPlayer;

  @NonNull
  public final LinearLayout videoProgressGroup;

  @NonNull
  public final MaterialButton videoRetry;

  @NonNull
  public final TextView videoSource;

  @NonNull
  public final TextView videoStep;

  @NonNull
  public final ImageView videoStill0;

  @NonNull
  public final ImageView videoStill1;

  @NonNull
  public final ImageView videoStill2;

  @NonNull
  public final LinearLayout videoStills;

  @NonNull
  public final TextView videoTitle;

  /**
   * The constructor is reachable only from bind, so its arguments are always the non-null results
   * of the lookups.
   */
  private FragmentVideoBinding(@NonNull LinearLayout rootView, @NonNull ImageButton videoBack,
      @NonNull TextView videoError, @NonNull LinearLayout videoErrorGroup,
      @NonNull PlayerView videoPlayer, @NonNull LinearLayout videoProgressGroup,
      @NonNull MaterialButton videoRetry, @NonNull TextView videoSource, @NonNull TextView videoStep,
      @NonNull ImageView videoStill0, @NonNull ImageView videoStill1,
      @NonNull ImageView videoStill2, @NonNull LinearLayout videoStills,
      @NonNull TextView videoTitle) {
    this.rootView = rootView;
    this.videoBack = videoBack;
    this.videoError = videoError;
    this.videoErrorGroup = videoErrorGroup;
    this.videoPlayer = videoPlayer;
    this.videoProgressGroup = videoProgressGroup;
    this.videoRetry = videoRetry;
    this.videoSource = videoSource;
    this.videoStep = videoStep;
    this.videoStill0 = videoStill0;
    this.videoStill1 = videoStill1;
    this.videoStill2 = videoStill2;
    this.videoStills = videoStills;
    this.videoTitle = videoTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form passes a null parent and false, so the returned root has no parent
    // and no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false so that the call returns the layout root. If it attached
    // through LayoutInflater, it would return the parent, which bind would then search and cast.
    View root = inflater.inflate(R.layout.fragment_video, parent, false);
    if (attachToParent) {
      // If attachToParent is true, the parent must be non-null, or NullPointerException is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoBinding bind(@NonNull View rootView) {
    // id always holds the most recently attempted lookup. After a break out of the block, it
    // identifies the missing view for the error message.
    int id;
    missingId: {
      id = R.id.video_back;
      ImageButton videoBack = ViewBindings.findChildViewById(rootView, id);
      if (videoBack == null) {
        break missingId;
      }

      id = R.id.video_error;
      TextView videoError = ViewBindings.findChildViewById(rootView, id);
      if (videoError == null) {
        break missingId;
      }

      id = R.id.video_error_group;
      LinearLayout videoErrorGroup = ViewBindings.findChildViewById(rootView, id);
      if (videoErrorGroup == null) {
        break missingId;
      }

      id = R.id.video_player;
      PlayerView videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      id = R.id.video_progress_group;
      LinearLayout videoProgressGroup = ViewBindings.findChildViewById(rootView, id);
      if (videoProgressGroup == null) {
        break missingId;
      }

      id = R.id.video_retry;
      MaterialButton videoRetry = ViewBindings.findChildViewById(rootView, id);
      if (videoRetry == null) {
        break missingId;
      }

      id = R.id.video_source;
      TextView videoSource = ViewBindings.findChildViewById(rootView, id);
      if (videoSource == null) {
        break missingId;
      }

      id = R.id.video_step;
      TextView videoStep = ViewBindings.findChildViewById(rootView, id);
      if (videoStep == null) {
        break missingId;
      }

      // Each of the three stills is required on its own. Lacking any one of them fails the bind
      // even if the others exist.
      id = R.id.video_still_0;
      ImageView videoStill0 = ViewBindings.findChildViewById(rootView, id);
      if (videoStill0 == null) {
        break missingId;
      }

      id = R.id.video_still_1;
      ImageView videoStill1 = ViewBindings.findChildViewById(rootView, id);
      if (videoStill1 == null) {
        break missingId;
      }

      id = R.id.video_still_2;
      ImageView videoStill2 = ViewBindings.findChildViewById(rootView, id);
      if (videoStill2 == null) {
        break missingId;
      }

      // The stills container is looked up after its three images, so if both a still and the
      // container are missing, the error names the still.
      id = R.id.video_stills;
      LinearLayout videoStills = ViewBindings.findChildViewById(rootView, id);
      if (videoStills == null) {
        break missingId;
      }

      id = R.id.video_title;
      TextView videoTitle = ViewBindings.findChildViewById(rootView, id);
      if (videoTitle == null) {
        break missingId;
      }

      // The code reaches this return only after all 13 lookups succeed. The root must be a
      // LinearLayout, or the cast throws ClassCastException.
      return new FragmentVideoBinding((LinearLayout) rootView, videoBack, videoError, videoErrorGroup,
          videoPlayer, videoProgressGroup, videoRetry, videoSource, videoStep, videoStill0,
          videoStill1, videoStill2, videoStills, videoTitle);
    }
    // Example: if video_player is absent, the fourth lookup breaks and the remaining nine are
    // skipped. The message then reads with video_player's resource name, in the form
    // package:id/video_player.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
