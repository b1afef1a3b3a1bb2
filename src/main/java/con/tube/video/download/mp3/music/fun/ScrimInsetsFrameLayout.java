package con.tube.video.download.mp3.music.fun;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that paints its scrim drawable only over the system-bar inset strips along its
 * edges, not over its content area.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(
            Context context, AttributeSet attrs, int defStyle) {
        TypedArray atts = context.obtainStyledAttributes(attrs,
                AppStyles.Styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (atts != null) {
            // Index 0 is the first attribute in the styleable array.
            scrim = atts.getDrawable(0);
            atts.recycle();

            // we don't really want to draw an entire ScrimInsetsFrameLayout, but rather just the
            // scrims corresponding to the system bar insets on each side
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Nothing is drawn until fitSystemWindows has supplied insets.
        if (insets != null && scrim != null) {
            // draw scrims corresponding to the system bars

            // Translate to scroll position
            int sc = canvas.save();
            // Moves the strips by the scroll offset so they stay fixed on screen while the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // restore scroll position
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The rect is copied because the framework may reuse the object it passes in.
        this.insets = new Rect(insets);

        // we don't really want to draw an entire ScrimInsetsFrameLayout, but rather just the
        // scrims corresponding to the system bar insets on each side
        setWillNotDraw(scrim == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views do not pad for the system bars a
        // second time.
        return true; // true means we've handled insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The drawable needs a callback to invalidate this view when it animates. It is
            // cleared on detach so the view is not kept alive.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    /**
     * Stores a callback for inset changes.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
