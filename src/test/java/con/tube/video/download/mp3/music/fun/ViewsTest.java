/*
 * Builds the app's custom views and helpers one at a time inside a plain Activity. Each is
 * measured and drawn, touched, focused or compared, and the test checks pixels, child positions or
 * state. Native graphics mode makes getPixel read what draw() painted. Small nested classes supply
 * the popup, view holder and scrolling parent the tests need.
 */
package con.tube.video.download.mp3.music.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.NestedScrollingParent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit makes a test instance per method, so each test has its own activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Exact specs force the size, and layout at the origin makes bitmap coordinates match view
     * coordinates.
     */
    static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void aScrimInsetsLayoutPaintsOnlyTheInsetsItIsGiven() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build());
        // Insets of 10 on top and 20 at the bottom of a 100 px layout: rows 0 to 9 and 80 to 99
        // get the red scrim. A true result means the insets were consumed.
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 20)));
        Bitmap bitmap = draw(layout, 100, 100);
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
    }

    @Test
    public void aTintableImageViewsTintFollowsItsState() {
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "@android:color/primary_text_light").build());
        int enabled = ((PorterDuffColorFilter) view.getColorFilter()).getColor();
        view.setEnabled(false);
        assertNotEquals(enabled, ((PorterDuffColorFilter) view.getColorFilter()).getColor());
    }

    /**
     * Does the least AnimatedPopup needs to show: a progress layout, no setup work and always
     * allowed.
     */
    static class Popup extends AnimatedPopup {
        protected int getLayoutId() {
            return R.layout.refresh_progress;
        }

        protected boolean setupView(Activity activity, View view) {
            return true;
        }

        protected boolean canShow() {
            return true;
        }
    }

    @Test
    public void anAnimatedPopupAtAnEdgeSlidesOutAndHides() {
        for (int placement : new int[]{ActivityUtils.Placement.TOP, ActivityUtils.Placement.BOTTOM, ActivityUtils.Placement.NONE}) {
            FrameLayout parent = new FrameLayout(activity);
            assertTrue(new Popup().show(activity, parent, placement));
            // show() adds the popup's view as the parent's first child.
            View view = parent.getChildAt(0);
            // For TOP and BOTTOM the view is still shown at 19 s and gone by 21 s; with NONE it
            // stays visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
            assertEquals(View.VISIBLE, view.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(placement == ActivityUtils.Placement.NONE ? View.VISIBLE : View.GONE, view.getVisibility());
        }
    }

    /**
     * Asks for a divider only when built with divide set.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerSelector {
        final boolean divide;

        Holder(View view, boolean divide) {
            super(view);
            this.divide = divide;
        }

        public boolean shouldDecorate() {
            return divide;
        }
    }

    /**
     * Four 20 px rows where only position 2 asks for a divider. With padding p the tops are 0, 20
     * + p and 42 + 2p; the last is the previous top plus a row, the padding and the 2 px divider.
     */
    @Test
    public void dividersStandOnlyBeforeTheItemsThatAskWithSpacingAtTheEnds() throws Exception {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(activity);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
                return new Holder(row, type == 1);
            }

            public void onBindViewHolder(Holder holder, int position) {
            }

            public int getItemViewType(int position) {
                return position == 2 ? 1 : 0;
            }

            public int getItemCount() {
                return 4;
            }
        });
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // The private divider is replaced by reflection with a blue drawable 2 px tall, so it can
        // be found by colour.
        java.lang.reflect.Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        divider.setAccessible(true);
        ColorDrawable blue = new ColorDrawable(Color.BLUE) {
            public int getIntrinsicHeight() {
                return 2;
            }
        };
        divider.set(decoration, blue);
        list.addItemDecoration(decoration);
        Bitmap bitmap = draw(list, 100, 400);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int[] tops = new int[4];
        for (int i = 0; i < 4; i++) {
            tops[i] = list.getChildAt(i).getTop();
        }
        assertEquals(0, tops[0]);
        assertEquals(20 + padding, tops[1]);
        assertEquals(tops[1] + 20 + padding + 2, tops[2]);
        // The pixel just above row 2 is divider; just above row 1 there is only padding.
        assertEquals(Color.BLUE, bitmap.getPixel(50, tops[2] - 1));
        assertNotEquals(Color.BLUE, bitmap.getPixel(50, tops[1] - 1));
        Rect last = new Rect();
        // The last row gets the padding as its bottom offset.
        decoration.getItemOffsets(last, list.getChildAt(3), list, null);
        assertEquals(padding, last.bottom);
    }

    /**
     * Accepts every nested scroll and sums the vertical amounts the child reports.
     */
    static class Parent extends FrameLayout implements NestedScrollingParent {
        int consumed, unconsumed;

        Parent(Activity activity) {
            super(activity);
        }

        public boolean onStartNestedScroll(View child, View target, int axes) {
            return true;
        }

        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            consumed += dyConsumed;
            unconsumed += dyUnconsumed;
        }
    }

    @Test
    public void aNestedScrollWebViewOffersItsParentWhatItDidNotConsume() {
        Parent parent = new Parent(activity);
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        // Starting 5 px down, a 20 px downward drag (dy -20) consumes only -5 before the top and
        // offers the other -15 to the parent.
        web.scrollTo(0, 5);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 520, 0));
        assertEquals(-5, parent.consumed);
        assertEquals(-15, parent.unconsumed);
    }

    @Test
    public void aScrollingTextViewKeepsItsMarqueeWithoutFocus() {
        ScrollingTextView text = new ScrollingTextView(activity);
        text.setFocusable(true);
        text.requestFocus();
        text.clearFocus();
        // After clearFocus and losing window focus, the view must still report focus, as its
        // marquee needs.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }

    @Test
    public void objectArraysEqualsHashCodeAndTextAgree() {
        // An empty default array and an empty array with capacity 3 must be equal, hash alike and
        // print alike.
        ObjectArray a = new ObjectArray();
        ObjectArray b = new ObjectArray(3);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(a.toString(), b.toString());
        assertNotEquals(a, null);
    }
}
