/*
 * Inflates a layout chosen by a subclass into a given container and, for top or bottom placement,
 * schedules the view to slide off screen later. The subclass gives the layout id, decides through
 * canShow whether anything appears, and fills the inflated view in setupView before it is added.
 * When canShow returns false, nothing is inflated, the container is left as it was and show
 * returns false.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class AnimatedPopup {
    Player callback;
    boolean isShowing = false;
    private boolean isDismissed = false;

    protected abstract int getLayoutId();
    protected void onPrepare(Activity activity) {}
    protected abstract boolean setupView(Activity activity, View view);
    protected abstract boolean canShow();
    protected void onHide(Activity activity) {}
    protected void onDismissed(Activity activity) {}

    /**
     * Returns true only when a view was inflated and added. A null activity, a null container, a
     * false canShow or a null inflater all give false. The boolean from setupView is not checked,
     * so the view is added even if setupView reports false.
     */
    public boolean show(Activity activity, ViewGroup viewGroup, int placement) {
        boolean result = false;
        if(activity != null && viewGroup != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            int layoutId = this.getLayoutId();
            View view;
            if(this.canShow() && inflater != null) {
                // With a null parent the view is not attached here; the addView call below
                // attaches it to the container.
                view = inflater.inflate(layoutId, (ViewGroup)null);
                if(view != null) {
                    this.setupView(activity, view);
                }
            } else {
                view = null;
            }

            if(view != null) {
                viewGroup.addView(view);
                TranslateAnimation animation;
                Handler handler;
                // After 20 seconds the view slides out towards its edge and is hidden
                switch(placement) {
                    case ActivityUtils.Placement.BOTTOM:
                        // The slide-out is scheduled only while the activity is alive, but the
                        // view stays added and true is returned either way.
                        if(ActivityUtils.AliveCheck.isAlive(activity)) {
                            handler = new Handler();
                            // Every axis uses type 1, which is relative to the view's own size. Y
                            // goes from 0 to 1.0, so the view moves down by its full height over
                            // 500 ms and speeds up as it goes.
                            animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, 1.0F);
                            animation.setDuration(500L);
                            animation.setInterpolator(new AccelerateInterpolator(1.0F));
                            animation.setAnimationListener(new ViewHideListener(view));
                            handler.postDelayed(new AnimationStarter(view, animation), 20000L);
                        }
                        result = true;
                        break;
                    case ActivityUtils.Placement.TOP:
                        if(ActivityUtils.AliveCheck.isAlive(activity)) {
                            handler = new Handler();
                            // Same as the bottom case, except that Y ends at -1.0, so the view
                            // moves up by its own height.
                            animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, -1.0F);
                            animation.setDuration(500L);
                            animation.setInterpolator(new AccelerateInterpolator(1.0F));
                            animation.setAnimationListener(new ViewHideListener(view));
                            handler.postDelayed(new AnimationStarter(view, animation), 20000L);
                        }
                    // Top placement has no break and falls into this case, which only sets the
                    // result to true.
                    case ActivityUtils.Placement.NONE:
                    default:
                        result = true;
                }
            }
        }

        return result;
    }
}
