/*
 * Implements Animation.AnimationListener, doing nothing on start and repeat. At the end it sets
 * the view to GONE, which also frees its layout space.
 */
package con.tube.video.download.mp3.music.fun;

import android.view.View;
import android.view.animation.Animation;

/* Hides its view when the animation it listens to ends. */
final class ViewHideListener implements Animation.AnimationListener {
    private final View view;

    ViewHideListener(View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }
}
