/*
 * Draws a sticky section header over the top of a RecyclerView. On each draw pass it takes the
 * adapter position of the first child, asks the listener which header covers it, and inflates,
 * binds and measures a fresh header view to the list width. If the child at the header's bottom
 * edge is itself a header, the current header is drawn shifted up so the next one seems to push it
 * out. Otherwise it is drawn at the top. All section logic comes from the StickyHeaderInterface
 * listener.
 */
package movi.componentes.classes;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class HeaderItemDecoration extends RecyclerView.ItemDecoration {

    private int mStickyHeaderHeight;
    private StickyHeaderInterface mListener;

    public HeaderItemDecoration(StickyHeaderInterface listener) {
        mListener = listener;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // Child 0 is taken as the item at the top of the list.
        View topChild = parent.getChildAt(0);

        if (topChild == null) {
            return;
        }

        int topChildPosition = parent.getChildAdapterPosition(topChild);
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // A new header view is inflated and bound on every draw pass.
        View currentHeader = getHeaderViewForItem(topChildPosition, parent);
        fixLayoutSize(parent, currentHeader);
        // The header is laid out at y 0, so its bottom is also the y coordinate in the list where
        // it meets the items below.
        View childInContact = getChildInContact(parent, currentHeader.getBottom());

        // If no child spans that y, no header is drawn this pass.
        if (childInContact == null)
            return;

        if (mListener.isHeader(parent.getChildAdapterPosition(childInContact))) {
            moveHeader(c, currentHeader, childInContact);
            return;
        }

        drawHeader(c, currentHeader);
    }

    private View getHeaderViewForItem(int itemPosition, RecyclerView parent) {
        int headerPosition = mListener.getHeaderPositionForItem(itemPosition);
        int layoutResId = mListener.getHeaderLayout(headerPosition);
        View header = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        mListener.bindHeaderData(header, headerPosition);

        return header;
    }

    private void drawHeader(Canvas c, View header) {
        c.save();
        // A zero translation draws the header at the top edge of the list.
        c.translate(0, 0);
        header.draw(c);
        c.restore();
    }

    private void moveHeader(Canvas c, View currentHeader, View header) {
        c.save();
        // Example: next header top 30 and current header height 48 give a shift of -18, so only
        // the current header's lower 30 px show, and its bottom touches the next header.
        c.translate(0, header.getTop() - currentHeader.getHeight());
        currentHeader.draw(c);
        c.restore();
    }

    /**
     * Returns the first child whose top <= contactPoint < bottom. A child whose bottom equals
     * contactPoint does not count.
     */
    private View getChildInContact(RecyclerView parent, int contactPoint) {
        View childInContact = null;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            if (child.getBottom() > contactPoint)
                if (child.getTop() <= contactPoint) {
                    childInContact = child;
                    break;
                }
        }

        return childInContact;
    }

    /**
     * The width is exactly the list width less its horizontal padding. The height is unspecified,
     * so the header takes its own wrapped height, and it is laid out at (0, 0).
     */
    private void fixLayoutSize(ViewGroup parent, View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

        view.measure(childWidthSpec, childHeightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), mStickyHeaderHeight = view.getMeasuredHeight());
    }

    /**
     * The position returned by getHeaderPositionForItem is the one passed to getHeaderLayout and
     * bindHeaderData.
     */
    public interface StickyHeaderInterface {

        int getHeaderPositionForItem(int itemPosition);

        int getHeaderLayout(int headerPosition);

        void bindHeaderData(View header, int headerPosition);

        boolean isHeader(int itemPosition);
    }
}
