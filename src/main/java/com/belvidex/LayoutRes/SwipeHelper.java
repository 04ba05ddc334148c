/*
 * Reveals per-row buttons on a left swipe. While a row is dragged, onChildDraw builds that
 * position's buttons once through instantiateUnderlayButton, keeps them in buttonsBuffer, shrinks
 * the row's shift to the buttons' total width and paints them in the gap. onSwiped marks the row
 * open in swipedPos and takes its list into buttons. Later taps reach the gesture detector through
 * the item touch listener, which checks them against the rectangles each button stored while it
 * was drawn. recoverSwipedItem clears swipedPos and asks the adapter to rebind the row.
 */
package com.belvidex.LayoutRes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swiping a row of the RecyclerView to the left opens the buttons given by instantiateUnderlayButton
 * under it; a tap on a button calls its listener with the row's position, a tap elsewhere closes the row.
 * The helper attaches itself to the RecyclerView.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {
    /**
     * Scaled by the screen density in the constructor: for example, 80 dp at density 2.75 gives
     * 220 px.
     */
    private static final int BUTTON_WIDTH_DP = 80;

    private final RecyclerView recyclerView;
    private final int buttonWidth;
    private final float density;
    /**
     * The open row's buttons, the only ones a tap is tested against.
     */
    private List<UnderlayButton> buttons = new ArrayList<>();
    /**
     * Button lists by adapter position, filled while rows are dragged and emptied on each
     * completed swipe.
     */
    private final Map<Integer, List<UnderlayButton>> buttonsBuffer = new HashMap<>();
    /**
     * -1 while no row is open.
     */
    private int swipedPos = -1;
    private final GestureDetector gestureDetector;

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            for (UnderlayButton button : buttons) {
                // Click regions come from the last draw in RecyclerView coordinates, the same
                // coordinates as the intercepted event.
                if (button.onClick(e.getX(), e.getY())) {
                    // After a button's listener has run, the open row is closed.
                    recoverSwipedItem();
                    return true;
                }
            }
            return false;
        }
    };

    private final RecyclerView.OnItemTouchListener onItemTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (swipedPos < 0) {
                return false;
            }
            // The open row may be scrolled off screen; with no holder there is nothing to tap, so
            // it is closed.
            RecyclerView.ViewHolder swipedViewHolder = rv.findViewHolderForAdapterPosition(swipedPos);
            if (swipedViewHolder == null) {
                recoverSwipedItem();
                return false;
            }
            View swipedItem = swipedViewHolder.itemView;
            Rect rect = new Rect(swipedItem.getLeft(), swipedItem.getTop(), swipedItem.getRight(), swipedItem.getBottom());
            // A tap inside the open row goes to the button detector, and a press elsewhere closes
            // the row; returning false in every case leaves the event to the RecyclerView and the
            // ItemTouchHelper.
            if (rect.contains((int) e.getX(), (int) e.getY())) {
                gestureDetector.onTouchEvent(e);
            } else if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                recoverSwipedItem();
            }
            return false;
        }
    };

    public SwipeHelper(Context context, RecyclerView recyclerView) {
        // No drag directions, and left as the only swipe direction.
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        this.density = context.getResources().getDisplayMetrics().density;
        this.buttonWidth = (int) (BUTTON_WIDTH_DP * density);
        this.gestureDetector = new GestureDetector(context, gestureListener);
        // This listener is added before the ItemTouchHelper attaches its own, so it is offered
        // each event first.
        recyclerView.addOnItemTouchListener(onItemTouchListener);
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Dragging is off, so no move is ever accepted.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        // Swiping a different row closes the row that was open before.
        if (swipedPos != pos) {
            recoverSwipedItem();
        }
        swipedPos = pos;
        // The list built while this row was dragged becomes the open row's buttons; a row with no
        // buffered list gets none.
        if (buttonsBuffer.containsKey(pos)) {
            buttons = buttonsBuffer.get(pos);
        } else {
            buttons = new ArrayList<>();
        }
        buttonsBuffer.clear();
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // When a row's view settles, its buffered list is dropped.
        buttonsBuffer.remove(viewHolder.getAdapterPosition());
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;

        // A holder with no adapter position (-1) stores that value and returns before super, so no
        // translation is applied.
        if (pos < 0) {
            swipedPos = pos;
            return;
        }

        // Buttons are built and drawn only during a left swipe (negative dX).
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buffer = buttonsBuffer.get(pos);
            if (buffer == null) {
                // The open row reuses its own list; any other row gets a new one. The subclass
                // fills a list only while it is empty.
                buffer = pos == swipedPos ? buttons : new ArrayList<UnderlayButton>();
                if (buffer.isEmpty()) {
                    instantiateUnderlayButton(viewHolder, buffer, pos);
                }
                buttonsBuffer.put(pos, buffer);
            }
            // The row moves only as far as its buttons are wide: 2 buttons of 220 px on a 1080 px
            // row dragged to dX -1080 give -1080 * 2 * 220 / 1080 = -440. With no buttons the row
            // does not move.
            translationX = dX * buffer.size() * buttonWidth / itemView.getWidth();
            drawButtons(c, itemView, buffer, pos, translationX);
        }

        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float translationX) {
        if (buffer.isEmpty()) {
            return;
        }
        // Buttons share the gap between the shifted right edge and the row's right edge: at -440
        // with 2 buttons, each is 220 px wide, the first starting 440 px left of the right edge.
        float left = itemView.getRight() + translationX;
        float width = -translationX / buffer.size();
        for (UnderlayButton button : buffer) {
            float right = left + width;
            // Each draw also stores the button's rectangle and position for hit-testing.
            button.onDraw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos, density);
            left = right;
        }
    }

    private void recoverSwipedItem() {
        // swipedPos is reset before the rebind request, so the touch listener stops routing taps
        // to this row.
        int pos = swipedPos;
        swipedPos = -1;
        if (pos > -1 && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemChanged(pos);
        }
    }

    /**
     * Adds a row's buttons to underlayButtons; it is called only while the list for that position
     * is empty.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons, Integer position);

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    public static class UnderlayButton {
        private final String text;
        private final Bitmap image;
        private final int color;
        private final UnderlayButtonClickListener clickListener;
        private int pos;
        private RectF clickRegion;

        public UnderlayButton(String text, Bitmap image, int color, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.image = image;
            this.color = color;
            this.clickListener = clickListener;
        }

        public boolean onClick(float x, float y) {
            // A button that has never been drawn has no region and takes no taps.
            if (clickRegion != null && clickRegion.contains(x, y)) {
                clickListener.onClick(pos);
                return true;
            }
            return false;
        }

        public void onDraw(Canvas c, RectF rect, int pos, float density) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            p.setColor(color);
            c.drawRect(rect, p);

            p.setColor(Color.WHITE);
            p.setTextSize(12 * density);
            p.setTextAlign(Paint.Align.CENTER);

            float spacing = 4 * density;
            // Image height, spacing (only when both image and text are present) and text height
            // are stacked and centred: 48 + 11 + 40 = 99 in a rect centred at 100 gives top = 100
            // - 49.5 = 50.5.
            float textHeight = text == null ? 0 : p.descent() - p.ascent();
            float imageHeight = image == null ? 0 : image.getHeight();
            float top = rect.centerY() - (imageHeight + (image != null && text != null ? spacing : 0) + textHeight) / 2;

            c.save();
            // Clipping keeps a partly revealed button's content inside its cell.
            c.clipRect(rect);
            if (image != null) {
                c.drawBitmap(image, rect.centerX() - image.getWidth() / 2f, top, p);
                top += imageHeight + spacing;
            }
            if (text != null) {
                // ascent is negative, so top minus ascent places the text's top edge at top.
                c.drawText(text, rect.centerX(), top - p.ascent(), p);
            }
            c.restore();

            clickRegion = rect;
            this.pos = pos;
        }
    }
}
