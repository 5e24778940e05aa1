/*
 * Lets the user swipe rows of the list built by ContasAdapter. A swipe is passed to the listener
 * given at construction, with the view holder, the direction and the holder's adapter position.
 * While a row is selected, drawn or cleared, only the holder's viewForeground layout goes to the
 * default ItemTouchUIUtil. So only that layer moves and the rest of the item stays in place. Every
 * holder it receives must be a ContasAdapter.ViewHolder, or the casts throw.
 */
package movi.admin.gerencial;

import android.graphics.Canvas;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ContaItemTouchHelper extends ItemTouchHelper.SimpleCallback{
    private RecyclerItemTouchHelperListener _listener;

    public interface RecyclerItemTouchHelperListener
    {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    public ContaItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener)
    {
        super(dragDirs, swipeDirs);
        _listener = listener;

    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Reports every move as accepted without changing any adapter data; dragging only starts
        // if the dragDirs given to the constructor allow it.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read at swipe time and can be RecyclerView.NO_POSITION (-1) while the
        // adapter has pending updates, so the listener must handle it.
        _listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper calls this with a null holder when the gesture ends and the state goes
        // back to idle; the check skips the cast in that case.
        if (viewHolder != null) {
            LinearLayout foregroundView = ((ContasAdapter.ViewHolder)viewHolder).viewForeground;

            getDefaultUIUtil().onSelected(foregroundView);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                                boolean isCurrentlyActive) {

        LinearLayout foregroundView = ((ContasAdapter.ViewHolder) viewHolder).viewForeground;
        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY,
                actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs when a swipe finishes or is cancelled, and resets the translation that onChildDraw
        // put on the foreground.
        LinearLayout foregroundView = ((ContasAdapter.ViewHolder)viewHolder).viewForeground;

        getDefaultUIUtil().clearView(foregroundView);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {

        // Moving only the foreground by dX leaves viewBackground in place, so the background shows
        // in the gap during the swipe.
        LinearLayout foregroundView = ((ContasAdapter.ViewHolder)viewHolder).viewForeground;

        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY,
                actionState, isCurrentlyActive);
    }
}
