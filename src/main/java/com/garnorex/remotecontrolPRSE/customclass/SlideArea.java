/*
 * Forwards multi-touch on this view to the remote screen as absolute touch points keyed by pointer
 * id, through UinputHelper in touch mode. Coordinates are scaled from the view size to the remote
 * resolution. Downs and ups are sent per pointer, and moves for all pointers are sent as one batch
 * at most every 25 ms, with the last point of each batch flagged.
 */
package com.garnorex.remotecontrolPRSE.customclass;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.generic.helpers.UinputHelper;

public class SlideArea extends View {

	private static final String TAG = "SlideArea";
	/**
	 * 1000 / 40 is integer division, giving 25 ms.
	 */
	private static final float DELAY = 1000 / 40;

	private static int sResolutionX;
	private static int sResolutionY;
	private long mUpdateTime = 0;

	float mScaleX;
	float mScaleY;

	public SlideArea(Context context) {
		super(context);
		init();
	}

	public SlideArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlideArea(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		sResolutionX = NetworkTask.sWidth;
		sResolutionY = NetworkTask.sHeight;

		UinputHelper.setTouchMode();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mScaleX = (float) sResolutionX / getWidth();
		mScaleY = (float) sResolutionY / getHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index so the secondary down and up actions match their cases.
		final int action = (event.getAction() & MotionEvent.ACTION_MASK);
		int id;
		int touchCounter;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			id = event.getPointerId(0);
			doDownPoint(id, event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			id = event.getPointerId(getIndex(event));
			doDownPoint(id, event);
			break;
		case MotionEvent.ACTION_CANCEL:
			touchCounter = event.getPointerCount();
			// A cancel lifts every pointer still down, each with the flag set.
			for (int i = 0; i < touchCounter; ++i) {
				id = event.getPointerId(i);
				UinputHelper.sendDoUpPoint(id, true);
			}
			break;
		case MotionEvent.ACTION_UP:
			id = event.getPointerId(0);
			// The last finger's up carries true, while ACTION_POINTER_UP below carries false
			// because other fingers remain down.
			UinputHelper.sendDoUpPoint(id, true);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			id = event.getPointerId(getIndex(event));
			UinputHelper.sendDoUpPoint(id, false);
			break;
		case MotionEvent.ACTION_MOVE:
			long time = SystemClock.elapsedRealtime();
			// throttle move updates
			if (time > mUpdateTime + DELAY) {
				touchCounter = event.getPointerCount();
				for (int t = 0; t < touchCounter; ++t) {
					id = event.getPointerId(t);

					UinputHelper.sendDoMovePoint(id,
							(int) (mScaleX * event.getX(t)),
							(int) (mScaleY * event.getY(t)),
							t == touchCounter - 1);
				}

				mUpdateTime = time;
			}

			break;
		}

		return true;
	}

	private int getIndex(MotionEvent event) {
		// Pulls the pointer index out of the action bits for POINTER_DOWN and POINTER_UP.
		return (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	}

	private void doDownPoint(int id, MotionEvent event) {
		try {
			UinputHelper.sendDoDownPoint(id, (int) (mScaleX * event.getX(id)),
					(int) (mScaleY * event.getY(id)));
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Nu i hto eto sdelal? scha po rukam dam!", e);
		}
	}
}
