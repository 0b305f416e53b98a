/*
 * Binds the sheet_ask layout: a title, help text, a scroll view, a thread container, a text input
 * with its layout, and a send button. inflate creates the tree and forwards its root to bind. bind
 * finds the seven children by ID in a fixed order and builds the instance only when all are
 * present; otherwise it throws a NullPointerException naming the first missing ID. The fields are
 * final and set once, so a binding keeps referring to the views of the tree it was bound to.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Binding for R.layout.sheet_ask. */
public final class SheetAskBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView askHelp;
    @NonNull
    public final TextInputEditText askInput;
    @NonNull
    public final TextInputLayout askInputLayout;
    /**
     * askScroll and askThread are each located by their own ID; bind does not check that one sits
     * inside the other.
     */
    @NonNull
    public final ScrollView askScroll;
    @NonNull
    public final LinearLayout askThread;
    @NonNull
    public final TextView askTitle;
    @NonNull
    public final MaterialButton btnAskSend;

    private SheetAskBinding(@NonNull LinearLayout rootView, @NonNull TextView askHelp,
            @NonNull TextInputEditText askInput, @NonNull TextInputLayout askInputLayout,
            @NonNull ScrollView askScroll, @NonNull LinearLayout askThread, @NonNull TextView askTitle,
            @NonNull MaterialButton btnAskSend) {
        this.rootView = rootView;
        this.askHelp = askHelp;
        this.askInput = askInput;
        this.askInputLayout = askInputLayout;
        this.askScroll = askScroll;
        this.askThread = askThread;
        this.askTitle = askTitle;
        this.btnAskSend = btnAskSend;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetAskBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, with no parent to supply layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetAskBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always passes false for attach so the inflated root, not parent, comes back for bind;
        // attaching happens in the next step.
        View root = inflater.inflate(R.layout.sheet_ask, parent, false);
        // A null parent with attachToParent true makes addView throw NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SheetAskBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets any failed lookup skip straight to the throw with id holding the
        // unfound ID. For example, a missing ask_scroll breaks after ask_help, ask_input and
        // ask_input_layout were found.
        missingId: {
            id = R.id.ask_help;
            TextView askHelp = ViewBindings.findChildViewById(rootView, id);
            if (askHelp == null) break missingId;

            id = R.id.ask_input;
            TextInputEditText askInput = ViewBindings.findChildViewById(rootView, id);
            if (askInput == null) break missingId;

            id = R.id.ask_input_layout;
            TextInputLayout askInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (askInputLayout == null) break missingId;

            id = R.id.ask_scroll;
            ScrollView askScroll = ViewBindings.findChildViewById(rootView, id);
            if (askScroll == null) break missingId;

            id = R.id.ask_thread;
            LinearLayout askThread = ViewBindings.findChildViewById(rootView, id);
            if (askThread == null) break missingId;

            id = R.id.ask_title;
            TextView askTitle = ViewBindings.findChildViewById(rootView, id);
            if (askTitle == null) break missingId;

            id = R.id.btn_ask_send;
            MaterialButton btnAskSend = ViewBindings.findChildViewById(rootView, id);
            if (btnAskSend == null) break missingId;

            // The cast to LinearLayout happens only now, after every child check has passed.
            return new SheetAskBinding((LinearLayout) rootView, askHelp, askInput, askInputLayout, askScroll,
                    askThread, askTitle, btnAskSend);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
