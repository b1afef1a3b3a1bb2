/*
 * Adds RecyclerView item spacing and draws dividers for a vertical or horizontal list.
 * getItemOffsets reserves extra space at the list ends and room for a divider before chosen items.
 * onDraw paints the divider into that reserved gap. A view holder decides whether it gets a
 * divider by implementing DividerSelector.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private int orientation;
    /**
     * Used for holders that do not implement DividerSelector. This class never assigns it, so it
     * stays false.
     */
    private boolean drawByDefault;
    private Drawable divider;
    private boolean skipFirst;
    /**
     * Extra space before the first counted item and after the last one.
     */
    private int spacing;
    /**
     * Gap added before each divider, on top of the divider's own size.
     */
    private int padding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        // With skipFirst, the leading spacing goes on position 1 rather than 0, and position 0
        // never gets a divider.
        skipFirst = true;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    /**
     * A DividerSelector holder decides for itself; any other holder gets drawByDefault.
     */
    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        return vh instanceof DividerSelector ? ((DividerSelector) vh).shouldDecorate() : drawByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int itemPosition = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        int before, after;
        // If the first counted position is also the last (for example position 1 of 2), this
        // branch wins and no trailing spacing is added.
        if (itemPosition == (skipFirst ? 1 : 0)) {
            before = spacing;
            after = 0;
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            before = 0;
            after = spacing;
        } else {
            before = 0;
            after = 0;
        }

        // Example, vertical, with padding and spacing 16 and a divider height of 2: position 1
        // gets top 16+16+2=34 and bottom 0. The last of five items (position 4) gets top 0+16+2=18
        // and bottom 16.
        if (itemPosition > 0 && shouldDivide(view, parent)) {
            before += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(
                        0,
                        divider.getIntrinsicHeight(),
                        0,
                        0);
                outRect.set(
                        0,
                        before + divider.getIntrinsicHeight(),
                        0,
                        after);
            } else {
                outRect.set(
                        divider.getIntrinsicWidth(),
                        0,
                        0,
                        0);
                outRect.set(
                        before + divider.getIntrinsicWidth(),
                        0,
                        after,
                        0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, before, 0, after);
            } else {
                outRect.set(before, 0, after, 0);
            }
        }
    }

    /**
     * Draws dividers only for visible children that pass the same position and shouldDivide test
     * as getItemOffsets, so each lands in space that was reserved for it.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();

            // Example: child top 100, translationY 0.6, topMargin 0 and space 2 give top (int)1.1
            // + 100 − 0 − 2 = 99 and bottom 101, just above the item.
            final int space = divider.getIntrinsicHeight();
            // As in getItemOffsets, position 0 never draws a divider.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params =
                            (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Translation is rounded to the nearest pixel so the divider follows item
                    // animations.
                    // The divider lies in the offset just above the item, not over it.
                    final int top = ((int) (child.getTranslationY() + 0.5f)) +
                            child.getTop() - params.topMargin - space;
                    final int bottom = top + space;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int space = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params =
                            (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Horizontal version of the vertical case: the divider sits in the reserved
                    // gap just left of the item, shifted by its rounded X translation.
                    final int left = ((int) (child.getTranslationX() + 0.5f)) +
                            child.getLeft() - params.leftMargin - space;
                    final int right = left + space;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders to decide per item whether a divider is drawn before it.
     */
    public interface DividerSelector {
        boolean shouldDecorate();
    }
}
