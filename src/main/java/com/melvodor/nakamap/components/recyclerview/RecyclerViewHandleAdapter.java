/*
 * Keeps the rows in the caller's own list and reorders them with an ItemTouchHelper that only
 * handle drags start. A touch on a view given to setAsHandle starts the drag, and DragCallback
 * turns each step over another row into moveItem. The hooks onStartDrag, onMoveItem and
 * onFinishDrag bracket the gesture for subclasses. The helper follows the adapter onto and off its
 * RecyclerView. While a dragged row is past the list's edge, the auto-scroll is raised to the
 * layout manager's least speed.
 */
package com.melvodor.nakamap.components.recyclerview;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Adapter whose rows are reordered by dragging a handle view. The items move in the given list.
 * A tap on a row goes to {@link #onItemClick}.
 */
public abstract class RecyclerViewHandleAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * The list passed in, not a copy, so every move also reorders the caller's list.
     */
    private final List<T> mItems;
    private final ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(new DragCallback());

    public RecyclerViewHandleAdapter(List<T> items) {
        mItems = items;
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Attaching to null takes the helper's listeners off the old RecyclerView.
        mItemTouchHelper.attachToRecyclerView(null);
    }

    @Override
    public void onBindViewHolder(@NonNull final VH holder, int position) {
        // Only the tap listener is set here; a subclass that overrides this must call super to
        // keep onItemClick working.
        holder.itemView.setOnClickListener(v -> onItemClick(holder));
    }

    /** A touch on the handle starts dragging the row, when {@link #dispatchDrag} allows it. */
    @SuppressLint("ClickableViewAccessibility")
    protected void setAsHandle(final VH holder, View handle) {
        handle.setOnTouchListener((v, event) -> {
            // Only the first touch of a gesture can start a drag. When dispatchDrag refuses,
            // returning false lets the touch go on to the row. The position can be
            // RecyclerView.NO_POSITION while a layout is pending.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && dispatchDrag(holder.getAdapterPosition())) {
                mItemTouchHelper.startDrag(holder);
                return true;
            }
            return false;
        });
    }

    /** Moves an item from one position to another, in the list and on the screen. */
    protected void moveItem(int from, int to) {
        // Adjacent swaps shift every item in between, so the row is taken out and put back, which
        // is what notifyItemMoved describes. For example, moving from 1 to 4 on [A,B,C,D,E] swaps
        // (1,2), (2,3) and (3,4), giving [A,C,D,E,B]. When from equals to, nothing is swapped, but
        // the move is still notified and onMoveItem still runs.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(mItems, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(mItems, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
        onMoveItem();
    }

    protected void onStartDrag(RecyclerView.ViewHolder holder) {
    }

    protected void onMoveItem() {
    }

    protected void onFinishDrag() {
    }

    protected boolean dispatchDrag(int position) {
        return true;
    }

    protected void onItemClick(RecyclerView.ViewHolder holder) {
    }

    private class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Drags go up and down only; the swipe flags are 0, so rows never swipe and onSwiped
            // stays empty.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Long press is off, so a handle from setAsHandle is the only way a drag starts.
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
            moveItem(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // The holder is null when the state returns to idle, so only the start of a drag
            // reaches onStartDrag.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                onStartDrag(viewHolder);
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Runs once the dragged row has settled, which ends the gesture for subclasses.
            onFinishDrag();
        }

        @Override
        public int interpolateOutOfBoundsScroll(@NonNull RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
            final int scroll = super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
            // Raises a small non-zero scroll to the least speed and keeps its sign. With a minimum
            // of 10, 3 becomes 10 and -2 becomes -10. A scroll of 0 stays 0, so nothing scrolls
            // while the row is in bounds, and a minimum of 0 changes nothing.
            if (recyclerView.getLayoutManager() instanceof RecyclerViewLayoutManager) {
                final int min = ((RecyclerViewLayoutManager) recyclerView.getLayoutManager()).getMinScrollSpeed();
                if (scroll != 0 && Math.abs(scroll) < min) {
                    return scroll > 0 ? min : -min;
                }
            }
            return scroll;
        }
    }
}
