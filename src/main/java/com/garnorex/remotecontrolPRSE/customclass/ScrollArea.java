/*
 * Turns a one-axis drag into a scroll gesture at the current remote mouse cursor. As a
 * MouseListener it tracks the cursor, and the view's shape picks the axis: in a view taller than
 * wide only Y follows the finger while X stays at the cursor, otherwise the reverse. The first
 * onScroll of a gesture enters scroll mode and sends a down at the position saved in onDown; later
 * scrolls send moves. An up or cancel the GestureDetector leaves unhandled then sends the up and
 * leaves scroll mode.
 */
package com.garnorex.remotecontrolPRSE.customclass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.generic.helpers.UinputHelper;

@SuppressLint("ClickableViewAccessibility")
public class ScrollArea extends View implements MouseListener {
	private GestureDetector mGestureDetector;
	private MyGestureListener mGestureListener;

	private int mResolutionX;
	private int mResolutionY;
	private float mScaleX;
	private float mScaleY;

	/**
	 * True when the view is taller than wide; updated in onSizeChanged.
	 */
	private boolean mIsVertical = true;

	private int mCurrentPositionMouseX = 0;
	private int mCurrentPositionMouseY = 0;
	private int mCurrentX = 0;
	private int mCurrentY = 0;

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		private int downX;
		private int downY;
		private boolean isTouch = false;
		private boolean isMove = false;

		/**
		 * True from the first scroll until resetState, so the up is sent only for gestures that
		 * scrolled.
		 */
		public boolean isMoved() {
			return isMove;
		}

		public void resetState() {
			isTouch = false;
			isMove = false;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			Log.i("AI", "onDown: ACTION_DOWN");
			// The down position is only remembered here; nothing is sent until the finger actually
			// scrolls, so taps produce no remote events.
			calcPosition(event.getX(), event.getY());
			downX = mCurrentX;
			downY = mCurrentY;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent eventStart, MotionEvent eventMove,
				float distanceX, float distanceY) {
			calcPosition(eventMove.getX(), eventMove.getY());
			// Only the first scroll callback of a gesture opens the remote touch.
			if (!isTouch) {
				Log.d("AI", "onScroll: ACTION_DOWN x=" + downX + " y=" + downY);
				isTouch = true;
				isMove = true;
				UinputHelper.setScrollMode(true);
				UinputHelper.sendDoDownPoint(0, downX, downY);
			}
			Log.d("AI", "onScroll: ACTION_MOVE x=" + mCurrentX + " y="
					+ mCurrentY);
			UinputHelper.sendDoMovePoint(0, mCurrentX, mCurrentY, true);
			return true;
		}
	}

	public ScrollArea(Context context) {
		super(context);
		init(context);
	}

	public ScrollArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollArea(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mResolutionX = NetworkTask.sWidth;
		mResolutionY = NetworkTask.sHeight;

		mGestureListener = new MyGestureListener();
		mGestureDetector = new GestureDetector(context, mGestureListener);
	}

	@Override
	public void currentPositionMouse(int x, int y) {
		mCurrentPositionMouseX = x;
		mCurrentPositionMouseY = y;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mIsVertical = h > w;
		// Scales view pixels to remote pixels; only the scale on the active axis is used.
		mScaleX = (float) mResolutionX / getWidth();
		mScaleY = (float) mResolutionY / getHeight();
	}

	private void calcPosition(float x, float y) {

		if (mIsVertical) {
			mCurrentX = mCurrentPositionMouseX;
			// Example: a view 800 high on a 1080-high remote screen gives 1.35, so y=400 maps to
			// 540.
			mCurrentY = (int) (mScaleY * y);
		} else {
			mCurrentX = (int) (mScaleX * x);
			mCurrentY = mCurrentPositionMouseY;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isHandled = true;
		// Down and scroll are consumed by the detector; an up or cancel it does not consume falls
		// through to the switch.
		if (mGestureDetector.onTouchEvent(event)) {
			isHandled = true;
		} else {

			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mGestureListener != null && mGestureListener.isMoved()) {
					Log.i("AI", "onTouchEvent: ACTION_UP");
					// The up goes to the cursor position, not to the last scrolled point.
					UinputHelper.sendDoUpPoint(0, mCurrentPositionMouseX,
							mCurrentPositionMouseY);
					UinputHelper.setScrollMode(false);
					mGestureListener.resetState();
					isHandled = true;
				}
				break;

			default:
				// Other unconsumed actions return false.
				isHandled = false;
				break;
			}
		}

		return isHandled;
	}
}
