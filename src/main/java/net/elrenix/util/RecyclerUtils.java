/*
 * Attaches an ItemTouchHelper to a RecyclerView so rows can be dragged and swiped while a
 * BaseQuickAdapter's data list stays in step with the screen. In DragSwipeCallback,
 * getMovementFlags decides which gestures exist and onSelectedChanged marks when one starts.
 * onMove and onSwiped change the list and notify the adapter, and clearView reports the end of the
 * gesture that began. The two boolean fields carry state from the start of a gesture to clearView.
 */
package net.elrenix.util;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.chad.library.adapter.base.listener.OnItemSwipeListener;

import java.util.Collections;
import java.util.List;

public final class RecyclerUtils {
    private RecyclerUtils() {
    }

    /**
     * Long-press drag (when dragListener is given) and sideways swipe (when swipeListener is given)
     * for the rows of a RecyclerView whose adapter is a BaseQuickAdapter. As in BRVAH's own
     * draggable module, the adapter's data list is reordered while dragging and loses the row on a
     * swipe before the listener hears of it, so callers that share that list see the change.
     */
    public static void enableDragAndSwipe(RecyclerView recyclerView, OnItemDragListener dragListener,
                                          OnItemSwipeListener swipeListener) {
        new ItemTouchHelper(new DragSwipeCallback(dragListener, swipeListener)).attachToRecyclerView(recyclerView);
    }

    private static class DragSwipeCallback extends ItemTouchHelper.Callback {
        private final OnItemDragListener dragListener;
        private final OnItemSwipeListener swipeListener;
        private boolean dragging;
        private boolean swiping;

        DragSwipeCallback(OnItemDragListener dragListener, OnItemSwipeListener swipeListener) {
            this.dragListener = dragListener;
            this.swipeListener = swipeListener;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // A null listener gets no flags, so ItemTouchHelper never starts that gesture and that
            // listener is never called. Drag moves only up and down, and swipe goes to start or
            // end, which follow the layout direction.
            int dragFlags = dragListener == null ? 0 : ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipeFlags = swipeListener == null ? 0 : ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Only the drag and swipe states set a flag; the idle state that ItemTouchHelper
            // reports after a gesture, with a null holder, falls through here.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                dragging = true;
                dragListener.onItemDragStart(viewHolder, viewHolder.getAdapterPosition());
            } else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                swiping = true;
                swipeListener.onItemSwipeStart(viewHolder, viewHolder.getAdapterPosition());
            }
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
                              @NonNull RecyclerView.ViewHolder target) {
            // Adjacent swaps shift each row between from and to by one place. For example, moving
            // 1 to 3 on [a,b,c,d] swaps 1-2 and then 2-3, giving [a,c,d,b].
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            List<?> data = ((BaseQuickAdapter<?, ?>) recyclerView.getAdapter()).getData();
            if (from < to) {
                for (int i = from; i < to; i++) Collections.swap(data, i, i + 1);
            } else {
                for (int i = from; i > to; i--) Collections.swap(data, i, i - 1);
            }
            // The list changes before notifyItemMoved so the adapter binds the new order;
            // returning true tells ItemTouchHelper the move happened.
            recyclerView.getAdapter().notifyItemMoved(from, to);
            dragListener.onItemDragMoving(source, from, target, to);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            int position = viewHolder.getAdapterPosition();
            // The row is removed before notifyItemRemoved, so the item count the adapter reports
            // already matches when the removal is laid out.
            BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) viewHolder.getBindingAdapter();
            adapter.getData().remove(position);
            adapter.notifyItemRemoved(position);
            swipeListener.onItemSwiped(viewHolder, position);
        }

        @Override
        public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            // Forwarded on every swipe frame, including the settle animation after release, where
            // isCurrentlyActive is false; drag frames go to no listener.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                swipeListener.onItemSwipeMoving(c, viewHolder, dX, dY, isCurrentlyActive);
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Each flag lets only the listener whose gesture really started hear of its end, and
            // resetting it readies the next gesture.
            super.clearView(recyclerView, viewHolder);
            int position = viewHolder.getAdapterPosition();
            if (dragging) {
                dragging = false;
                dragListener.onItemDragEnd(viewHolder, position);
            }
            if (swiping) {
                swiping = false;
                swipeListener.clearView(viewHolder, position);
            }
        }
    }
}
