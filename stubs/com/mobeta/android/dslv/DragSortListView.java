// Stand-in for the third-party drag-to-reorder list widget: a ListView whose rows can be
// dragged by their drag handle (id drag_handle, tag Boolean.TRUE). On release it reports the
// move to the DropListener as adapter positions; it never reorders the adapter itself.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private View dragView;
	private int dragFrom;
	private float downY;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	/** Moves the checked state of adapter position from to to, shifting the rows in between. */
	public void moveCheckState(int from, int to) {
		if (getChoiceMode() == CHOICE_MODE_NONE || from == to) {
			return;
		}
		int offset = getHeaderViewsCount();
		boolean moved = isItemChecked(from + offset);
		int step = from < to ? 1 : -1;
		for (int i = from; i != to; i += step) {
			setItemChecked(i + offset, isItemChecked(i + step + offset));
		}
		setItemChecked(to + offset, moved);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (dragView == null) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
				return true;
			}
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragView.setTranslationY(ev.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
			int to = rowAt(ev.getY());
			int from = dragFrom;
			endDrag();
			if (dropListener != null && to >= 0 && to != from) {
				dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return true;
	}

	/** Starts a drag when the touch lands on a row's drag handle whose tag is Boolean.TRUE. */
	private boolean startDrag(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = pointToPosition(x, y);
		int from = position - getHeaderViewsCount();
		if (position == INVALID_POSITION || from < 0 || from >= itemCount()) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(com.draratro.singstar.R.id.drag_handle);
		if (handle == null || !handle.isShown() || !Boolean.TRUE.equals(handle.getTag())) {
			return false;
		}
		Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		offsetDescendantRectToMyCoords(handle, rect);
		if (!rect.contains(x, y)) {
			return false;
		}
		dragView = row;
		dragFrom = from;
		downY = ev.getY();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	private void endDrag() {
		dragView.setTranslationY(0);
		dragView = null;
		invalidate();
	}

	/** Adapter position of the row at y by layout position (clamped to the rows shown), or -1. */
	private int rowAt(float y) {
		int row = -1;
		for (int i = 0; i < getChildCount(); i++) {
			if (i == 0 || y >= getChildAt(i).getTop()) {
				row = getFirstVisiblePosition() + i - getHeaderViewsCount();
			}
		}
		return Math.min(Math.max(row, 0), itemCount() - 1);
	}

	private int itemCount() {
		return getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}

	/** Draws the dragged row last, so it stays above the rows it passes. */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		int dragged = dragView == null ? -1 : indexOfChild(dragView);
		if (dragged < 0) {
			return i;
		}
		if (i == childCount - 1) {
			return dragged;
		}
		return i >= dragged ? i + 1 : i;
	}
}
