/*
 * Gives typed access to the views of one row_set_input row: a label and three text inputs for
 * reps, seconds and weight, each paired with its TextInputLayout. The inflate overloads create the
 * tree and pass its root to bind. bind looks up the seven children by ID in order and constructs
 * the binding only after all are found, so every field of a returned instance is non-null. The
 * root is cast to LinearLayout only after the lookups succeed.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Binding for R.layout.row_set_input. */
public final class RowSetInputBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView setLabel;
    @NonNull
    public final TextInputEditText setReps;
    @NonNull
    public final TextInputLayout setRepsLayout;
    @NonNull
    public final TextInputEditText setSeconds;
    @NonNull
    public final TextInputLayout setSecondsLayout;
    @NonNull
    public final TextInputEditText setWeight;
    @NonNull
    public final TextInputLayout setWeightLayout;

    /**
     * Private: instances come only from bind, after every lookup has succeeded.
     */
    private RowSetInputBinding(@NonNull LinearLayout rootView, @NonNull TextView setLabel,
            @NonNull TextInputEditText setReps, @NonNull TextInputLayout setRepsLayout,
            @NonNull TextInputEditText setSeconds, @NonNull TextInputLayout setSecondsLayout,
            @NonNull TextInputEditText setWeight, @NonNull TextInputLayout setWeightLayout) {
        this.rootView = rootView;
        this.setLabel = setLabel;
        this.setReps = setReps;
        this.setRepsLayout = setRepsLayout;
        this.setSeconds = setSeconds;
        this.setSecondsLayout = setSecondsLayout;
        this.setWeight = setWeight;
        this.setWeightLayout = setWeightLayout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowSetInputBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached and without a parent; the caller adds the row to a container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowSetInputBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attach is false so the call returns the row's root, not the parent; addView below
        // performs the attach when asked.
        View root = inflater.inflate(R.layout.row_set_input, parent, false);
        // With attachToParent true, parent must be non-null or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowSetInputBinding bind(@NonNull View rootView) {
        // id is updated before each lookup so that, after a break, it holds the ID that was not
        // found.
        int id;
        missingId: {
            // If rootView is not a ViewGroup, the child search finds nothing, so this first check
            // fails and the exception names set_label.
            id = R.id.set_label;
            TextView setLabel = ViewBindings.findChildViewById(rootView, id);
            if (setLabel == null) break missingId;

            id = R.id.set_reps;
            TextInputEditText setReps = ViewBindings.findChildViewById(rootView, id);
            if (setReps == null) break missingId;

            id = R.id.set_reps_layout;
            TextInputLayout setRepsLayout = ViewBindings.findChildViewById(rootView, id);
            if (setRepsLayout == null) break missingId;

            id = R.id.set_seconds;
            TextInputEditText setSeconds = ViewBindings.findChildViewById(rootView, id);
            if (setSeconds == null) break missingId;

            id = R.id.set_seconds_layout;
            TextInputLayout setSecondsLayout = ViewBindings.findChildViewById(rootView, id);
            if (setSecondsLayout == null) break missingId;

            id = R.id.set_weight;
            TextInputEditText setWeight = ViewBindings.findChildViewById(rootView, id);
            if (setWeight == null) break missingId;

            id = R.id.set_weight_layout;
            TextInputLayout setWeightLayout = ViewBindings.findChildViewById(rootView, id);
            if (setWeightLayout == null) break missingId;

            // The LinearLayout cast comes after all lookups, so a root of another ViewGroup type
            // that holds all seven children fails here with ClassCastException.
            return new RowSetInputBinding((LinearLayout) rootView, setLabel, setReps, setRepsLayout, setSeconds,
                    setSecondsLayout, setWeight, setWeightLayout);
        }
        // Reachable only through a break; for example, when only set_weight_layout is absent, the
        // message names it.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
