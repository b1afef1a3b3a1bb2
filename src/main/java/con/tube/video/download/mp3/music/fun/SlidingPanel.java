/*
 * A LinearLayout that reads an animation duration from XML and loads a fade animation, with a
 * listener that hides the panel when an animation ends. Its SavedState writes the visibility as an
 * int into a Parcel after the parent's state.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean isAnimating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, AppStyles.Styleable.SlidingPanel, 0, 0);
        // Index 0 of the SlidingPanel styleable is read as an int and falls back to 300 ms when
        // unset. recycle must follow so the TypedArray goes back to its pool.
        animationDuration = typedArray.getInt(0, 300);
        typedArray.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so after the animation the panel also stops taking up
            // layout space.
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        /**
         * Rebuilds a SavedState from a Parcel; the constructor reads fields in the same order
         * writeToParcel wrote them.
         */
        public static final Creator<SavedState> CREATOR = new Creator() {
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Read after super(in) to match writeToParcel, which writes the parent state first and
            // the visibility last.
            this.visibility = in.readInt();
        }

        /**
         * The byte parameter is ignored; this constructor only delegates to the private one.
         */
        SavedState(Parcel in, byte marker) {
            this(in);
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }
    }
}
