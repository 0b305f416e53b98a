/*
 * Binds sheet_exercise, whose root is a NestedScrollView, and exposes its text views and its photo
 * RecyclerView as typed final fields. inflate creates the view tree and passes its root to bind,
 * which resolves the seven children by ID in order before calling the private constructor. If any
 * child is absent, bind throws a NullPointerException naming it, so a returned binding never holds
 * a null field. getRoot returns the scroll view that was passed to bind.
 */
package com.cynotro.workout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;

/** Binding for R.layout.sheet_exercise. */
public final class SheetExerciseBinding implements ViewBinding {
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final TextView exerciseCues;
    @NonNull
    public final TextView exerciseCuesTitle;
    @NonNull
    public final TextView exerciseLast;
    @NonNull
    public final TextView exerciseName;
    @NonNull
    public final TextView exercisePhotoStatus;
    /**
     * bind only locates this RecyclerView; it sets no adapter or layout manager on it.
     */
    @NonNull
    public final RecyclerView exercisePhotos;
    @NonNull
    public final TextView exercisePrescription;

    private SheetExerciseBinding(@NonNull NestedScrollView rootView, @NonNull TextView exerciseCues,
            @NonNull TextView exerciseCuesTitle, @NonNull TextView exerciseLast, @NonNull TextView exerciseName,
            @NonNull TextView exercisePhotoStatus, @NonNull RecyclerView exercisePhotos,
            @NonNull TextView exercisePrescription) {
        this.rootView = rootView;
        this.exerciseCues = exerciseCues;
        this.exerciseCuesTitle = exerciseCuesTitle;
        this.exerciseLast = exerciseLast;
        this.exerciseName = exerciseName;
        this.exercisePhotoStatus = exercisePhotoStatus;
        this.exercisePhotos = exercisePhotos;
        this.exercisePrescription = exercisePrescription;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetExerciseBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for a detached inflate with no parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetExerciseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false keeps inflate returning the sheet root for bind; any attach is done below
        // with addView.
        View root = inflater.inflate(R.layout.sheet_exercise, parent, false);
        // attachToParent true requires a non-null parent, or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SheetExerciseBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in a fixed order and stop at the first miss, leaving id on that view. For
        // example, if both exercise_photos and exercise_name are missing, the message names
        // exercise_name because it is checked first.
        missingId: {
            id = R.id.exercise_cues;
            TextView exerciseCues = ViewBindings.findChildViewById(rootView, id);
            if (exerciseCues == null) break missingId;

            id = R.id.exercise_cues_title;
            TextView exerciseCuesTitle = ViewBindings.findChildViewById(rootView, id);
            if (exerciseCuesTitle == null) break missingId;

            id = R.id.exercise_last;
            TextView exerciseLast = ViewBindings.findChildViewById(rootView, id);
            if (exerciseLast == null) break missingId;

            id = R.id.exercise_name;
            TextView exerciseName = ViewBindings.findChildViewById(rootView, id);
            if (exerciseName == null) break missingId;

            id = R.id.exercise_photo_status;
            TextView exercisePhotoStatus = ViewBindings.findChildViewById(rootView, id);
            if (exercisePhotoStatus == null) break missingId;

            id = R.id.exercise_photos;
            RecyclerView exercisePhotos = ViewBindings.findChildViewById(rootView, id);
            if (exercisePhotos == null) break missingId;

            id = R.id.exercise_prescription;
            TextView exercisePrescription = ViewBindings.findChildViewById(rootView, id);
            if (exercisePrescription == null) break missingId;

            // The NestedScrollView cast happens after the seven lookups, so a root of another
            // ViewGroup type fails here with ClassCastException.
            return new SheetExerciseBinding((NestedScrollView) rootView, exerciseCues, exerciseCuesTitle,
                    exerciseLast, exerciseName, exercisePhotoStatus, exercisePhotos, exercisePrescription);
        }
        // getResourceName converts the integer ID into its full resource name for the exception
        // message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
