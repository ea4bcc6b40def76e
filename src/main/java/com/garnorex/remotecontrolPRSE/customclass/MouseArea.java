/*
 * Turns drags on a touchpad view into absolute cursor positions on the remote screen and double
 * taps into clicks, sending both through UinputHelper. Cursor position and resolution are static,
 * so they carry over to later instances, and only the first instance centers the cursor. Touch
 * coordinates are scaled to the remote resolution and multiplied by 1.3; each move adds the scaled
 * finger delta to the cursor and clamps it to the screen. Registered MouseListeners are told every
 * new position.
 */
package com.garnorex.remotecontrolPRSE.customclass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.generic.helpers.UinputHelper;

import java.util.ArrayList;

public class MouseArea extends View {

	private GestureDetector mGestureDetector;

	/**
	 * -1 in both means no cursor has been placed yet.
	 */
	private static int sCurrentX = -1;
	private static int sCurrentY = -1;
	private static int sResolutionX;
	private static int sResolutionY;
	private static int sLastTouchX;
	private static int sLastTouchY;
	private float mScaleX;
	private float mScaleY;

	private volatile ArrayList<MouseListener> mArrayListeners = null;
	private MyGestureListener mGestureListener;

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Click();
			return true;
		}
	}

	public MouseArea(Context context) {
		super(context);
		init(context);
	}

	public MouseArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MouseArea(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mGestureListener = new MyGestureListener();
		mGestureDetector = new GestureDetector(context, mGestureListener);

		// The remote resolution is read once at construction, so NetworkTask must know it before
		// this view is built.
		sResolutionX = NetworkTask.sWidth;
		sResolutionY = NetworkTask.sHeight;

		sLastTouchX = sLastTouchY = -1;
		// With a 1920x1080 remote screen the first cursor sits at 960,540; later instances keep
		// the last position.
		if ((sCurrentX == -1) && (sCurrentY == -1)) {
			sCurrentX = sResolutionX / 2;
			sCurrentY = sResolutionY / 2;
		}

		onUpdateCurrentPosition();

		// move mouse to center when user first start using
		UinputHelper.setMouseMode();
		UinputHelper.sendDoUpPoint(0, sCurrentX, sCurrentY);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: a 1920-wide remote screen on a 960-pixel view gives a scale of 2.0.
		mScaleX = (float) sResolutionX / getWidth();
		mScaleY = (float) sResolutionY / getHeight();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the view's bounds are refused and never reach the gesture detector.
		if (event.getX() < 0 || event.getX() > getWidth())
			return false;
		if (event.getY() < 0 || event.getY() > getHeight())
			return false;

		// Example: x=100 with scale 2.0 gives 100*2.0*1.3 = 260.
		int touchX = (int) (mScaleX * event.getX() * 1.3);
		int touchY = (int) (mScaleY * event.getY() * 1.3);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			sLastTouchX = touchX;
			sLastTouchY = touchY;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			sLastTouchX = sLastTouchY = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// This adds the finger's movement to the cursor: last 260 and now 286 move the cursor
			// 26 to the right.
			sCurrentX -= sLastTouchX - touchX;
			sCurrentY -= sLastTouchY - touchY;

			// The cursor stays within 0 to the resolution, both ends included.
			if (sCurrentX < 0)
				sCurrentX = 0;
			if (sCurrentX > sResolutionX)
				sCurrentX = sResolutionX;
			if (sCurrentY < 0)
				sCurrentY = 0;
			if (sCurrentY > sResolutionY)
				sCurrentY = sResolutionY;

			onUpdateCurrentPosition();

			UinputHelper.sendDoMovePoint(0, sCurrentX, sCurrentY, true);

			sLastTouchX = touchX;
			sLastTouchY = touchY;
			break;
		}

		// The detector sees every in-bounds event after the cursor update, and a double tap on it
		// calls Click.
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	private synchronized void onUpdateCurrentPosition() {
		if (mArrayListeners != null) {
			for (MouseListener item : mArrayListeners) {
				item.currentPositionMouse(sCurrentX, sCurrentY);
			}
		}
	}

	/**
	 * The list is created on first use, and a new listener gets the current position right away.
	 */
	public synchronized void addMouseListener(MouseListener listener) {
		if (mArrayListeners == null)
			mArrayListeners = new ArrayList<MouseListener>();

		mArrayListeners.add(listener);
		listener.currentPositionMouse(sCurrentX, sCurrentY);
	}

	public synchronized void resetAllListeners() {
		if (mArrayListeners != null)
			mArrayListeners.clear();
	}

	/**
	 * Click mode wraps a down and up pair at the current cursor position, without moving it.
	 */
	public void Click() {
		UinputHelper.setClickMode(true);
		UinputHelper.sendDoDownPoint(0, sCurrentX, sCurrentY);
		UinputHelper.sendDoUpPoint(0, sCurrentX, sCurrentY);
		UinputHelper.setClickMode(false);
	}
}
