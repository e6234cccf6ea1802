/*
 * ListView that acts on finished touches. A leftward swipe on a row hides the up, edit and delete
 * buttons of all other rows, then shows that row's buttons. A tap outside the open row hides them
 * again. Only one row is open at a time, tracked by its adapter position. The owner is told
 * through onBack when an open row closes and through onSingleTapUp on every tap.
 */
package com.qy13.expresshandy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.qy13.expresshandy.R;

/**
 * 可左滑的列表：一行向左滑动后显示该行的操作（上移、编辑、删除），并隐藏其它行的操作
 */
public class DelSlideListView extends ListView {

	private static final int[] ACTIONS = { R.id.up_temp_action, R.id.edit_action, R.id.delete_action };

	private OnDeleteListioner mOnDeleteListioner;
	private ListViewonSingleTapUpListenner mSingleTapUpListenner;
	private float mDownX;
	private float mDownY;
	/**
	 * Adapter position of the row whose buttons are showing, or INVALID_POSITION when no row is
	 * open.
	 */
	private int mOpenPosition = INVALID_POSITION;
	private final int mTouchSlop;

	public DelSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Distance in pixels below which a move counts as a tap rather than a swipe.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDeleteListioner(OnDeleteListioner listioner) {
		mOnDeleteListioner = listioner;
	}

	public void setSingleTapUpListenner(ListViewonSingleTapUpListenner listenner) {
		mSingleTapUpListenner = listenner;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			// A swipe must travel more than the slop to the left and further sideways than
			// vertically. With dx -50 and dy 10 the row opens; with dx -50 and dy 60 it does not.
			// The row is found from the down point. Returning true keeps the list from handling
			// this up event.
			if (-dx > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
				showActions(pointToPosition((int) mDownX, (int) mDownY));
				return true;
			}
			// A tap moves no more than the slop in both directions; moves between a tap and a
			// swipe fall through with no action.
			if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
				if (mOpenPosition != INVALID_POSITION) {
					// 点在打开的行之外时收起操作
					View open = getChildAt(mOpenPosition - getFirstVisiblePosition());
					// A null child means the open row has scrolled off screen, which also closes
					// it.
					if (open == null || ev.getY() < open.getTop() || ev.getY() > open.getBottom()) {
						reload();
					}
				}
				if (mSingleTapUpListenner != null) {
					mSingleTapUpListenner.onSingleTapUp();
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void showActions(int position) {
		if (position == INVALID_POSITION) {
			return;
		}
		// Closes any open row first, calling onBack if one was open, so at most one row shows its
		// buttons.
		reload();
		// If the row is not attached, no buttons show, but the position is still recorded.
		setActionsVisibility(getChildAt(position - getFirstVisiblePosition()), View.VISIBLE);
		mOpenPosition = position;
	}

	private static void setActionsVisibility(View row, int visibility) {
		if (row == null) {
			return;
		}
		for (int id : ACTIONS) {
			View action = row.findViewById(id);
			if (action != null) {
				action.setVisibility(visibility);
			}
		}
	}

	/** 收起打开的行 */
	public void reload() {
		boolean wasOpen = mOpenPosition != INVALID_POSITION;
		// The flag is read before deleteItem clears the position, so onBack fires only when a row
		// was actually open.
		deleteItem();
		if (wasOpen && mOnDeleteListioner != null) {
			mOnDeleteListioner.onBack();
		}
	}

	/** 忘记刚删除的行 */
	public void deleteItem() {
		mOpenPosition = INVALID_POSITION;
		// Hides the buttons on every attached child, not only on the open row.
		for (int i = 0; i < getChildCount(); i++) {
			setActionsVisibility(getChildAt(i), View.GONE);
		}
	}
}
