/*
 * Runnable that starts a given animation on a view held only through a weak reference, so holding
 * the runnable does not keep the view reachable.
 */
package con.tube.video.download.mp3.music.fun;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        Animation anim = animation;
        // Does nothing once the view is collected, the animation is null or the view is GONE.
        if(view != null && anim != null && view.getVisibility() != View.GONE) {
            view.startAnimation(anim);
        }
    }
}
