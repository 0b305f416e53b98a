/*
 * Wraps the settings screen's inflated view tree in a binding, so callers reach its 22 required
 * child views through typed final fields instead of repeated lookups. Callers either inflate a
 * fresh tree with inflate, which always finishes in bind, or hand bind a tree that is already
 * inflated. bind resolves every id in a fixed order and builds the binding only when all of them
 * are found. Otherwise it throws and names the first id that was missing. Callers go through
 * getRoot to add the tree to a window or parent.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A built instance never holds a null field. Every field is final and set only by the private
 * constructor, and only bind calls that constructor after its lookups succeed.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnCheckUpdates;

  @NonNull
  public final MaterialButton btnNotifyTime;

  @NonNull
  public final MaterialButton btnPairCode;

  @NonNull
  public final MaterialButton btnPaste;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final Button btnSyncDiscard;

  @NonNull
  public final Button btnSyncRetry;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final Button btnUnpair;

  @NonNull
  public final TextInputEditText inputBaseUrl;

  @NonNull
  public final TextInputEditText inputPairCode;

  @NonNull
  public final TextInputEditText inputToken;

  @NonNull
  public final TextInputLayout layoutPairCode;

  @NonNull
  public final TextView notifyNote;

  @NonNull
  public final TextView pairCodeResult;

  @NonNull
  public final TextView pairHelp;

  @NonNull
  public final TextView pairState;

  @NonNull
  public final MaterialSwitch switchKeepScreenOn;

  @NonNull
  public final MaterialSwitch switchNotify;

  @NonNull
  public final TextView syncLine;

  @NonNull
  public final TextView testResult;

  @NonNull
  public final TextView versionLine;

  /**
   * The constructor is private, so bind's lookup-and-check path is the only way to create an
   * instance.
   */
  private FragmentSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnCheckUpdates, @NonNull MaterialButton btnNotifyTime,
      @NonNull MaterialButton btnPairCode, @NonNull MaterialButton btnPaste,
      @NonNull MaterialButton btnSave, @NonNull Button btnSyncDiscard, @NonNull Button btnSyncRetry,
      @NonNull MaterialButton btnTest, @NonNull Button btnUnpair,
      @NonNull TextInputEditText inputBaseUrl, @NonNull TextInputEditText inputPairCode,
      @NonNull TextInputEditText inputToken, @NonNull TextInputLayout layoutPairCode,
      @NonNull TextView notifyNote, @NonNull TextView pairCodeResult, @NonNull TextView pairHelp,
      @NonNull TextView pairState, @NonNull MaterialSwitch switchKeepScreenOn,
      @NonNull MaterialSwitch switchNotify, @NonNull TextView syncLine, @NonNull TextView testResult,
      @NonNull TextView versionLine) {
    this.rootView = rootView;
    this.btnCheckUpdates = btnCheckUpdates;
    this.btnNotifyTime = btnNotifyTime;
    this.btnPairCode = btnPairCode;
    this.btnPaste = btnPaste;
    this.btnSave = btnSave;
    this.btnSyncDiscard = btnSyncDiscard;
    this.btnSyncRetry = btnSyncRetry;
    this.btnTest = btnTest;
    this.btnUnpair = btnUnpair;
    this.inputBaseUrl = inputBaseUrl;
    this.inputPairCode = inputPairCode;
    this.inputToken = inputToken;
    this.layoutPairCode = layoutPairCode;
    this.notifyNote = notifyNote;
    this.pairCodeResult = pairCodeResult;
    this.pairHelp = pairHelp;
    this.pairState = pairState;
    this.switchKeepScreenOn = switchKeepScreenOn;
    this.switchNotify = switchNotify;
    this.syncLine = syncLine;
    this.testResult = testResult;
    this.versionLine = versionLine;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container. The caller must
    // attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so the parent only supplies layout params. Passing true
    // would make LayoutInflater return the parent instead of the layout root, and bind would then
    // be handed the wrong view.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent. A null parent throws NullPointerException
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup. After a break it still holds the id that failed, and the
    // error message below uses it.
    int id;
    // Breaking out of this labeled block skips the remaining lookups and the constructor, and
    // lands on the throw below. The block returns only when every view is found.
    missingId: {
      id = R.id.btn_check_updates;
      // findChildViewById searches the root's children and their subtrees but not the root itself,
      // and it returns null when the root is not a ViewGroup.
      Button btnCheckUpdates = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdates == null) {
        break missingId;
      }

      id = R.id.btn_notify_time;
      MaterialButton btnNotifyTime = ViewBindings.findChildViewById(rootView, id);
      if (btnNotifyTime == null) {
        break missingId;
      }

      id = R.id.btn_pair_code;
      MaterialButton btnPairCode = ViewBindings.findChildViewById(rootView, id);
      if (btnPairCode == null) {
        break missingId;
      }

      id = R.id.btn_paste;
      MaterialButton btnPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnPaste == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_sync_discard;
      Button btnSyncDiscard = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncDiscard == null) {
        break missingId;
      }

      id = R.id.btn_sync_retry;
      Button btnSyncRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncRetry == null) {
        break missingId;
      }

      id = R.id.btn_test;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.btn_unpair;
      Button btnUnpair = ViewBindings.findChildViewById(rootView, id);
      if (btnUnpair == null) {
        break missingId;
      }

      id = R.id.input_base_url;
      TextInputEditText inputBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (inputBaseUrl == null) {
        break missingId;
      }

      id = R.id.input_pair_code;
      TextInputEditText inputPairCode = ViewBindings.findChildViewById(rootView, id);
      if (inputPairCode == null) {
        break missingId;
      }

      id = R.id.input_token;
      TextInputEditText inputToken = ViewBindings.findChildViewById(rootView, id);
      if (inputToken == null) {
        break missingId;
      }

      id = R.id.layout_pair_code;
      TextInputLayout layoutPairCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutPairCode == null) {
        break missingId;
      }

      id = R.id.notify_note;
      TextView notifyNote = ViewBindings.findChildViewById(rootView, id);
      if (notifyNote == null) {
        break missingId;
      }

      id = R.id.pair_code_result;
      TextView pairCodeResult = ViewBindings.findChildViewById(rootView, id);
      if (pairCodeResult == null) {
        break missingId;
      }

      id = R.id.pair_help;
      TextView pairHelp = ViewBindings.findChildViewById(rootView, id);
      if (pairHelp == null) {
        break missingId;
      }

      id = R.id.pair_state;
      TextView pairState = ViewBindings.findChildViewById(rootView, id);
      if (pairState == null) {
        break missingId;
      }

      id = R.id.switch_keep_screen_on;
      MaterialSwitch switchKeepScreenOn = ViewBindings.findChildViewById(rootView, id);
      if (switchKeepScreenOn == null) {
        break missingId;
      }

      id = R.id.switch_notify;
      MaterialSwitch switchNotify = ViewBindings.findChildViewById(rootView, id);
      if (switchNotify == null) {
        break missingId;
      }

      id = R.id.sync_line;
      TextView syncLine = ViewBindings.findChildViewById(rootView, id);
      if (syncLine == null) {
        break missingId;
      }

      id = R.id.test_result;
      TextView testResult = ViewBindings.findChildViewById(rootView, id);
      if (testResult == null) {
        break missingId;
      }

      id = R.id.version_line;
      TextView versionLine = ViewBindings.findChildViewById(rootView, id);
      if (versionLine == null) {
        break missingId;
      }

      // The code reaches this point only after all 22 lookups succeed. The cast requires the
      // layout root to be a NestedScrollView, otherwise it throws ClassCastException.
      return new FragmentSettingsBinding((NestedScrollView) rootView, btnCheckUpdates,
          btnNotifyTime, btnPairCode, btnPaste, btnSave, btnSyncDiscard, btnSyncRetry, btnTest,
          btnUnpair, inputBaseUrl, inputPairCode, inputToken, layoutPairCode, notifyNote,
          pairCodeResult, pairHelp, pairState, switchKeepScreenOn, switchNotify, syncLine,
          testResult, versionLine);
    }
    // Example: if btn_paste is absent, the fourth lookup breaks with id set to it. The lookups
    // from btn_save onward never run, and the name resolves to the form package:id/btn_paste.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException whose message carries the resource
    // name, not the raw integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
