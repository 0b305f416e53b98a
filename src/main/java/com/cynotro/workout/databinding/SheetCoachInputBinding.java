/*
 * Holds typed references to the five required views of sheet_coach_input: a send button, a text
 * input with its layout, and help and title text. Either inflate overload builds the tree and
 * calls bind. bind searches below the root for each ID in turn and constructs the binding only if
 * all five are found. The first missing view ends bind with a NullPointerException carrying its
 * resource name.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Binding for R.layout.sheet_coach_input. */
public final class SheetCoachInputBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnCoachSend;
    @NonNull
    public final TextInputEditText coachInput;
    @NonNull
    public final TextInputLayout coachInputLayout;
    @NonNull
    public final TextView coachSheetHelp;
    @NonNull
    public final TextView coachSheetTitle;

    /**
     * Only bind calls this, so every argument has already been checked as non-null.
     */
    private SheetCoachInputBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCoachSend,
            @NonNull TextInputEditText coachInput, @NonNull TextInputLayout coachInputLayout,
            @NonNull TextView coachSheetHelp, @NonNull TextView coachSheetTitle) {
        this.rootView = rootView;
        this.btnCoachSend = btnCoachSend;
        this.coachInput = coachInput;
        this.coachInputLayout = coachInputLayout;
        this.coachSheetHelp = coachSheetHelp;
        this.coachSheetTitle = coachSheetTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetCoachInputBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attach: the returned root has no container-supplied layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetCoachInputBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attach is false so inflate returns the layout root; a non-null parent is still used to
        // create its layout parameters.
        View root = inflater.inflate(R.layout.sheet_coach_input, parent, false);
        // Needs a non-null parent; otherwise addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SheetCoachInputBinding bind(@NonNull View rootView) {
        int id;
        // id is reassigned before each search so a break leaves it on the failed ID. Because
        // btn_coach_send comes first, a root that is not a ViewGroup fails on that ID.
        missingId: {
            id = R.id.btn_coach_send;
            MaterialButton btnCoachSend = ViewBindings.findChildViewById(rootView, id);
            if (btnCoachSend == null) break missingId;

            id = R.id.coach_input;
            TextInputEditText coachInput = ViewBindings.findChildViewById(rootView, id);
            if (coachInput == null) break missingId;

            id = R.id.coach_input_layout;
            TextInputLayout coachInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (coachInputLayout == null) break missingId;

            id = R.id.coach_sheet_help;
            TextView coachSheetHelp = ViewBindings.findChildViewById(rootView, id);
            if (coachSheetHelp == null) break missingId;

            id = R.id.coach_sheet_title;
            TextView coachSheetTitle = ViewBindings.findChildViewById(rootView, id);
            if (coachSheetTitle == null) break missingId;

            // The LinearLayout cast runs last, so a wrong root type surfaces as ClassCastException
            // only after all IDs resolve.
            return new SheetCoachInputBinding((LinearLayout) rootView, btnCoachSend, coachInput, coachInputLayout,
                    coachSheetHelp, coachSheetTitle);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
