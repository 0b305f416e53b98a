/*
 * Wraps the item_tile layout so callers reach its card, check mark, info button, text views and
 * three photo slots through typed final fields. Either inflate overload creates the view tree and
 * hands its root to bind. bind finds each required child by ID in a fixed order and builds the
 * instance through the private constructor. A missing child stops bind with a NullPointerException
 * naming the first absent ID, so a returned binding has every field set. The root card also serves
 * as tileCard, so getRoot and tileCard return the same view.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.workout.R;
import com.google.android.material.card.MaterialCardView;

/** Binding for R.layout.item_tile. */
public final class ItemTileBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * Not looked up by ID: bind takes it from the cast root, because the child search used for the
     * other fields never matches the root view itself.
     */
    @NonNull
    public final MaterialCardView tileCard;
    @NonNull
    public final ImageView tileCheck;
    @NonNull
    public final ImageButton tileInfo;
    @NonNull
    public final TextView tileMeta;
    /**
     * First of three fixed photo slots; bind requires all three, so a layout with fewer slots
     * fails to bind instead of leaving a null field.
     */
    @NonNull
    public final ImageView tilePhoto0;
    @NonNull
    public final ImageView tilePhoto1;
    @NonNull
    public final ImageView tilePhoto2;
    @NonNull
    public final LinearLayout tilePhotos;
    @NonNull
    public final TextView tilePrescription;
    @NonNull
    public final TextView tileTitle;
    @NonNull
    public final TextView tileWhy;
    @NonNull
    public final TextView tileWhyLink;

    /**
     * Private so that bind, after checking every child, is the only way to build an instance.
     */
    private ItemTileBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView tileCard,
            @NonNull ImageView tileCheck, @NonNull ImageButton tileInfo, @NonNull TextView tileMeta,
            @NonNull ImageView tilePhoto0, @NonNull ImageView tilePhoto1, @NonNull ImageView tilePhoto2,
            @NonNull LinearLayout tilePhotos, @NonNull TextView tilePrescription, @NonNull TextView tileTitle,
            @NonNull TextView tileWhy, @NonNull TextView tileWhyLink) {
        this.rootView = rootView;
        this.tileCard = tileCard;
        this.tileCheck = tileCheck;
        this.tileInfo = tileInfo;
        this.tileMeta = tileMeta;
        this.tilePhoto0 = tilePhoto0;
        this.tilePhoto1 = tilePhoto1;
        this.tilePhoto2 = tilePhoto2;
        this.tilePhotos = tilePhotos;
        this.tilePrescription = tilePrescription;
        this.tileTitle = tileTitle;
        this.tileWhy = tileWhy;
        this.tileWhyLink = tileWhyLink;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attach is passed as false so inflate returns the layout root rather than the parent,
        // which is what bind needs; attaching is done by hand below.
        View root = inflater.inflate(R.layout.item_tile, parent, false);
        // A true flag with a null parent throws a NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTileBinding bind(@NonNull View rootView) {
        // This cast runs before any child lookup, so a root of another type fails with
        // ClassCastException before the ID checks.
        MaterialCardView tileCard = (MaterialCardView) rootView;
        int id;
        // Each lookup stores its ID in id before searching, and the first null result breaks out
        // with id still naming that view. For example, if tile_meta is absent, check and info are
        // found, the break happens at tile_meta, and the message names tile_meta.
        missingId: {
            id = R.id.tile_check;
            ImageView tileCheck = ViewBindings.findChildViewById(rootView, id);
            if (tileCheck == null) break missingId;

            id = R.id.tile_info;
            ImageButton tileInfo = ViewBindings.findChildViewById(rootView, id);
            if (tileInfo == null) break missingId;

            id = R.id.tile_meta;
            TextView tileMeta = ViewBindings.findChildViewById(rootView, id);
            if (tileMeta == null) break missingId;

            id = R.id.tile_photo_0;
            ImageView tilePhoto0 = ViewBindings.findChildViewById(rootView, id);
            if (tilePhoto0 == null) break missingId;

            id = R.id.tile_photo_1;
            ImageView tilePhoto1 = ViewBindings.findChildViewById(rootView, id);
            if (tilePhoto1 == null) break missingId;

            id = R.id.tile_photo_2;
            ImageView tilePhoto2 = ViewBindings.findChildViewById(rootView, id);
            if (tilePhoto2 == null) break missingId;

            id = R.id.tile_photos;
            LinearLayout tilePhotos = ViewBindings.findChildViewById(rootView, id);
            if (tilePhotos == null) break missingId;

            id = R.id.tile_prescription;
            TextView tilePrescription = ViewBindings.findChildViewById(rootView, id);
            if (tilePrescription == null) break missingId;

            id = R.id.tile_title;
            TextView tileTitle = ViewBindings.findChildViewById(rootView, id);
            if (tileTitle == null) break missingId;

            id = R.id.tile_why;
            TextView tileWhy = ViewBindings.findChildViewById(rootView, id);
            if (tileWhy == null) break missingId;

            id = R.id.tile_why_link;
            TextView tileWhyLink = ViewBindings.findChildViewById(rootView, id);
            if (tileWhyLink == null) break missingId;

            return new ItemTileBinding((MaterialCardView) rootView, tileCard, tileCheck, tileInfo, tileMeta,
                    tilePhoto0, tilePhoto1, tilePhoto2, tilePhotos, tilePrescription, tileTitle, tileWhy, tileWhyLink);
        }
        // Reached only through a break; getResourceName turns the numeric ID into its resource
        // name.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
