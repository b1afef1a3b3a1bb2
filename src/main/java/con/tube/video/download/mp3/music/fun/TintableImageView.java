/*
 * ImageView that applies a color filter taken from a ColorStateList. The list is read from the XML
 * tint attribute, or built from an ObservableInt by bindTint. The filter is recomputed for the
 * current drawable state whenever that state changes, so a list with per-state colors can recolor
 * the image on press or focus.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        // This constructor skips init, so no tint is read or applied until bindTint is called.
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.init(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.init(context, attributeSet, defStyle);
    }

    private void applyTint() {
        // The default SRC_IN mode keeps the drawable's alpha and replaces its colors with the
        // tint. A state with no matching entry gets color 0.
        if (tint != null) setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, AppStyles.Styleable.TintableImageView, defStyle, 0);
                // A resource reference is resolved through AppCompatResources. Otherwise the
                // attribute is read as a direct color or color list, which may be null when unset.
                int resourceId = typedArray.getResourceId(0, 0);
                if (resourceId != 0)
                    tint = AppCompatResources.getColorStateList(context, resourceId);
                else
                    tint = typedArray.getColorStateList(0);

                typedArray.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }

    }

    public static void bindTint(TintableImageView imageView, ObservableInt color) {
        // Wraps the single int color as a list that gives the same color for every state, and
        // resets the mode to SRC_IN, replacing any tint read from XML.
        ColorStateList tint = ColorStateList.valueOf(color.get());
        PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
        imageView.tint = tint;
        imageView.tintMode = tintMode;
        if (tint != null) {
            imageView.setColorFilter(tint.getColorForState(imageView.getDrawableState(), 0), tintMode);
            imageView.invalidate();
        } else {
            imageView.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only lists with per-state colors need reapplying; a single-color tint already set stays
        // correct.
        if (tint != null && tint.isStateful()) applyTint();

    }
}
