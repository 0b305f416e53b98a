/*
 * Binds the today screen's layout so callers reach its 11 required views, including the list, the
 * pull-to-refresh container, the banner area and the empty-state pieces, through typed fields.
 * Both inflate overloads inflate the layout without attaching it and then pass it to bind. bind
 * either returns a fully populated binding or throws after naming the first id it could not find,
 * so no field is ever left null.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * All fields are final and set once, in the private constructor. That constructor runs only after
 * bind has checked every lookup for null.
 */
public final class FragmentTodayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCondition;

  @NonNull
  public final MaterialButton btnNote;

  @NonNull
  public final LinearLayout coachBar;

  @NonNull
  public final LinearLayout todayBanners;

  @NonNull
  public final LinearLayout todayEmpty;

  @NonNull
  public final MaterialButton todayEmptyAction;

  @NonNull
  public final TextView todayEmptyBody;

  @NonNull
  public final CircularProgressIndicator todayEmptySpinner;

  @NonNull
  public final TextView todayEmptyTitle;

  @NonNull
  public final RecyclerView todayList;

  @NonNull
  public final SwipeRefreshLayout todayRefresh;

  private FragmentTodayBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCondition, @NonNull MaterialButton btnNote,
      @NonNull LinearLayout coachBar, @NonNull LinearLayout todayBanners,
      @NonNull LinearLayout todayEmpty, @NonNull MaterialButton todayEmptyAction,
      @NonNull TextView todayEmptyBody, @NonNull CircularProgressIndicator todayEmptySpinner,
      @NonNull TextView todayEmptyTitle, @NonNull RecyclerView todayList,
      @NonNull SwipeRefreshLayout todayRefresh) {
    this.rootView = rootView;
    this.btnCondition = btnCondition;
    this.btnNote = btnNote;
    this.coachBar = coachBar;
    this.todayBanners = todayBanners;
    this.todayEmpty = todayEmpty;
    this.todayEmptyAction = todayEmptyAction;
    this.todayEmptyBody = todayEmptyBody;
    this.todayEmptySpinner = todayEmptySpinner;
    this.todayEmptyTitle = todayEmptyTitle;
    this.todayList = todayList;
    this.todayRefresh = todayRefresh;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // This returns the LinearLayout root that bind was given, cast once at construction.
    return rootView;
  }

  @NonNull
  public static FragmentTodayBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated with no parent, so it has no container layout params until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTodayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to LayoutInflater, so the value returned is always the layout's
    // own root, which bind's cast relies on.
    View root = inflater.inflate(R.layout.fragment_today, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here with NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTodayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_condition;
      MaterialButton btnCondition = ViewBindings.findChildViewById(rootView, id);
      if (btnCondition == null) {
        break missingId;
      }

      id = R.id.btn_note;
      MaterialButton btnNote = ViewBindings.findChildViewById(rootView, id);
      if (btnNote == null) {
        break missingId;
      }

      id = R.id.coach_bar;
      LinearLayout coachBar = ViewBindings.findChildViewById(rootView, id);
      if (coachBar == null) {
        break missingId;
      }

      id = R.id.today_banners;
      LinearLayout todayBanners = ViewBindings.findChildViewById(rootView, id);
      if (todayBanners == null) {
        break missingId;
      }

      id = R.id.today_empty;
      LinearLayout todayEmpty = ViewBindings.findChildViewById(rootView, id);
      if (todayEmpty == null) {
        break missingId;
      }

      id = R.id.today_empty_action;
      MaterialButton todayEmptyAction = ViewBindings.findChildViewById(rootView, id);
      if (todayEmptyAction == null) {
        break missingId;
      }

      id = R.id.today_empty_body;
      TextView todayEmptyBody = ViewBindings.findChildViewById(rootView, id);
      if (todayEmptyBody == null) {
        break missingId;
      }

      id = R.id.today_empty_spinner;
      CircularProgressIndicator todayEmptySpinner = ViewBindings.findChildViewById(rootView, id);
      if (todayEmptySpinner == null) {
        break missingId;
      }

      id = R.id.today_empty_title;
      TextView todayEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (todayEmptyTitle == null) {
        break missingId;
      }

      id = R.id.today_list;
      RecyclerView todayList = ViewBindings.findChildViewById(rootView, id);
      if (todayList == null) {
        break missingId;
      }

      id = R.id.today_refresh;
      SwipeRefreshLayout todayRefresh = ViewBindings.findChildViewById(rootView, id);
      if (todayRefresh == null) {
        break missingId;
      }

      // The code gets here only when all 11 lookups returned non-null. The cast throws
      // ClassCastException if the layout root is not a LinearLayout.
      return new FragmentTodayBinding((LinearLayout) rootView, btnCondition, btnNote, coachBar,
          todayBanners, todayEmpty, todayEmptyAction, todayEmptyBody, todayEmptySpinner,
          todayEmptyTitle, todayList, todayRefresh);
    }
    // Example: if today_empty_body is absent, id still holds it after the seventh lookup breaks.
    // The spinner, title, list and refresh lookups are skipped, and the message names
    // today_empty_body.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
