/*
 * Stand-in for the SlideAndDragListView library (com.yydcdut.sdlv), which no registry here serves:
 * a ListView whose rows slide sideways to show their menu buttons, and whose rows can be dragged
 * to a new place once startDrag is called. There are no animations.
 */
package com.yydcdut.sdlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SlideAndDragListView extends ListView {

    public interface OnDragDropListener {
        void onDragViewStart(int beginPosition);

        void onDragDropViewMoved(int fromPosition, int toPosition);

        void onDragViewDown(int finalPosition);
    }

    public interface OnSlideListener {
        void onSlideOpen(View view, View parentView, int position, int direction);

        void onSlideClose(View view, View parentView, int position, int direction);
    }

    public interface OnMenuItemClickListener {
        /** Returns 2 to remove the row, 0 to leave it. */
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnItemDeleteListener {
        void onItemDeleteAnimationFinished(View view, int position);
    }

    private static final int NONE = -1;

    private Menu mMenu = new Menu(false);
    private OnDragDropListener mOnDragDropListener;
    private OnSlideListener mOnSlideListener;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnItemDeleteListener mOnItemDeleteListener;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDownPosition = NONE;
    private boolean mSliding;
    private int mOpenPosition = NONE;
    private int mOpenDirection;
    private int mDragPosition = NONE;

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    public void setOnDragDropListener(OnDragDropListener listener) {
        mOnDragDropListener = listener;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        mOnSlideListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        mOnItemDeleteListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Starts dragging the row at this adapter position; the touch that follows moves it. */
    public void startDrag(int position) {
        closeMenu();
        mDragPosition = position;
        if (mOnDragDropListener != null) {
            mOnDragDropListener.onDragViewStart(position);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleTouch(ev) || super.onTouchEvent(ev);
    }

    /** Returns true when the event is taken for a slide or a drag. */
    private boolean handleTouch(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position != INVALID_POSITION) {
            position -= getHeaderViewsCount();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mDragPosition != NONE) {
                    return true;
                }
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPosition = position;
                if (mOpenPosition != NONE && position != mOpenPosition) {
                    closeMenu();
                    // Kept until UP: onTouchEvent sees this DOWN again, and the touch must not tap.
                    mSliding = true;
                }
                return mSliding;
            case MotionEvent.ACTION_MOVE:
                if (mDragPosition != NONE) {
                    int target = position < 0 ? mDragPosition : Math.min(position, dataCount() - 1);
                    while (mDragPosition != target) {
                        int next = mDragPosition + (target > mDragPosition ? 1 : -1);
                        if (mOnDragDropListener != null) {
                            mOnDragDropListener.onDragDropViewMoved(mDragPosition, next);
                        }
                        mDragPosition = next;
                        invalidateViews();
                    }
                    return true;
                }
                float dx = ev.getX() - mDownX;
                if (!mSliding && mDownPosition >= 0 && Math.abs(dx) > mTouchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSliding = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    // Sliding to the left shows the right-side buttons (direction -1).
                    int direction = dx < 0 ? -1 : 1;
                    if (mOpenPosition == mDownPosition && mOpenDirection != direction) {
                        closeMenu();
                    } else if (mOpenPosition == NONE) {
                        openMenu(mDownPosition, direction);
                    }
                }
                return mSliding;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragPosition != NONE) {
                    int finalPosition = mDragPosition;
                    mDragPosition = NONE;
                    if (mOnDragDropListener != null) {
                        mOnDragDropListener.onDragViewDown(finalPosition);
                    }
                    invalidateViews();
                    return true;
                }
                boolean slid = mSliding;
                mSliding = false;
                return slid;
            default:
                return false;
        }
    }

    private int dataCount() {
        return getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private View rowAt(int position) {
        return getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
    }

    private void openMenu(int position, int direction) {
        boolean hasButtons = false;
        for (MenuItem item : mMenu.items) {
            hasButtons |= item.direction == direction;
        }
        if (!hasButtons) {
            return;
        }
        mOpenPosition = position;
        mOpenDirection = direction;
        View row = rowAt(position);
        showButtons(row, position);
        if (mOnSlideListener != null) {
            mOnSlideListener.onSlideOpen(row, this, position, direction);
        }
    }

    private void closeMenu() {
        if (mOpenPosition == NONE) {
            return;
        }
        int position = mOpenPosition;
        mOpenPosition = NONE;
        View row = rowAt(position);
        showButtons(row, position);
        if (mOnSlideListener != null) {
            mOnSlideListener.onSlideClose(row, this, position, mOpenDirection);
        }
    }

    /** Shows the buttons of the side that is open on this row, and hides the others. */
    private void showButtons(View row, int position) {
        if (!(row instanceof LinearLayout) || ((LinearLayout) row).getChildCount() != 3) {
            return;
        }
        LinearLayout r = (LinearLayout) row;
        boolean open = position == mOpenPosition;
        r.getChildAt(0).setVisibility(open && mOpenDirection == 1 ? VISIBLE : GONE);
        r.getChildAt(2).setVisibility(open && mOpenDirection == -1 ? VISIBLE : GONE);
    }

    private void onButtonClick(View button, int position, int buttonPosition, int direction) {
        if (mOnMenuItemClickListener == null) {
            return;
        }
        int result = mOnMenuItemClickListener.onMenuItemClick(button, position, buttonPosition, direction);
        if (result == 2) {
            View row = rowAt(position);
            mOpenPosition = NONE;
            showButtons(row, position);
            if (mOnItemDeleteListener != null) {
                // The delete listener is called right away, with no delete animation run first. In
                // the library, this callback comes only once the row's delete animation has ended.
                mOnItemDeleteListener.onItemDeleteAnimationFinished(row, position + getHeaderViewsCount());
            }
        }
    }

    /** Wraps each row of the app's adapter as [left buttons][row][right buttons]. */
    private class MenuAdapter implements ListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            View item = mAdapter.getView(position, row == null ? null : row.getChildAt(1), parent);
            if (row == null || row.getChildAt(1) != item) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.addView(buttons(1), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(buttons(-1), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            for (int side = 0; side <= 2; side += 2) {
                ViewGroup group = (ViewGroup) row.getChildAt(side);
                for (int i = 0; i < group.getChildCount(); i++) {
                    final int buttonPosition = i;
                    final int direction = side == 0 ? 1 : -1;
                    group.getChildAt(i).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButtonClick(v, position, buttonPosition, direction);
                        }
                    });
                }
            }
            showButtons(row, position);
            return row;
        }

        private LinearLayout buttons(int direction) {
            LinearLayout group = new LinearLayout(getContext());
            for (MenuItem item : mMenu.items) {
                if (item.direction == direction) {
                    ImageView button = new ImageView(getContext());
                    button.setScaleType(ImageView.ScaleType.CENTER);
                    if (item.background != null) {
                        button.setBackground(item.background.getConstantState().newDrawable());
                    }
                    button.setImageDrawable(item.icon);
                    group.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            group.setVisibility(GONE);
            return group;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
