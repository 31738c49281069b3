/*
 * An ImageView that colors its drawable with a color filter taken from a ColorStateList. The list
 * is read from the TintableImageView styleable attributes when the view is built, or it is
 * replaced later through setTintList. The color is picked for the view's current drawable state,
 * and drawableStateChanged applies it again whenever the list is stateful. As a result, states
 * such as pressed or focused can each show their own color.
 */
package com.mivorio.dev540217.app696646;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    /**
     * When this is null no tint is applied; applyTint and drawableStateChanged both skip their
     * work.
     */
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * If no entry of the list matches the current state, getColorForState falls back to 0, a fully
     * transparent color, which is then used with tintMode.
     */
    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void loadAttributes(Context context, AttributeSet attributeSet,
            int defStyle) {
        try {
            // A null context returns before any attribute is read, leaving tintList null and the
            // image untinted.
            if (context == null) return;
            TintTypedArray array = TintTypedArray.obtainStyledAttributes(context,
                    attributeSet, R.styleable.TintableImageView, defStyle, 0);
            // Attribute index 0 is read first as a resource id so that a referenced
            // color-state-list resource is resolved through AppCompatResources; a literal color
            // has no id (0) and is read with getColorStateList instead.
            int colorResourceId = array.getResourceId(0, 0);
            if (colorResourceId != 0) {
                tintList = AppCompatResources.getColorStateList(context, colorResourceId);
            } else {
                tintList = array.getColorStateList(0);
            }
            // The typed array must not be touched after recycle, which is why the tint is applied
            // only after the values have been copied out.
            array.recycle();

            applyTint();
        } catch (Resources.NotFoundException ignored) {
        }
    }

    /**
     * Passing a null list clears any filter, while a non-null list is applied at once and
     * invalidate forces a redraw with the new color; the mode is stored either way for later state
     * changes.
     */
    public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(),
                    0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color for every state, so it is applied only
        // once, at load or in setTintList.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
