/*
 * Draws one key of an on-screen keyboard from XML attributes and reports releases to an
 * OnKeyBtnListener. init reads two labels, two key codes and an icon resource from the Parrot
 * styleable; with no label the key shows only the centered icon, otherwise a white centered main
 * label and a grey small label in the top-right corner. onTouchEvent swaps the pressed and default
 * backgrounds and, on release, reports the secondary label and code after a long press when a
 * secondary code exists, else the main pair.
 */
package com.garnorex.remotecontrolPRSE.customclass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnorex.remotecontrolPRSE.R;

public class KeyBtn extends RelativeLayout {

	private static final String TAG = "KeyBtn";
	/**
	 * Marks a code attribute that was not set; it also serves as the default icon resource id.
	 */
	private static final int UNKNOWN_KEYCODE = -1;

	private OnKeyBtnListener mListener;

	private TextView textCenter;
	private TextView textSm;
	private ImageView icon;
	private String sm1;
	private String sm2;
	private int code1;
	private int code2;

	/**
	 * Milliseconds; the threshold is checked only when an ACTION_MOVE event arrives, not by a
	 * timer.
	 */
	private static final long LONG_PRESS_TIME = 350;

	private long timePress;

	/**
	 * Set by a late MOVE, cleared on each DOWN and after a long-press key is reported.
	 */
	boolean longPressed = false;

	public KeyBtn(Context context) {
		super(context);
		init(context, null);
	}

	public KeyBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public KeyBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Parrot);

		sm1 = a.getString(R.styleable.Parrot_sm1);
		sm2 = a.getString(R.styleable.Parrot_sm2);
		code1 = a.getInt(R.styleable.Parrot_code1, UNKNOWN_KEYCODE);
		code2 = a.getInt(R.styleable.Parrot_code2, UNKNOWN_KEYCODE);
		int icon1 = a.getResourceId(R.styleable.Parrot_icon, UNKNOWN_KEYCODE);

		// All attribute values are read before this, since the TypedArray must not be used after
		// recycling.
		a.recycle();

		// The icon view exists only in this branch, so setIcon works only on keys declared without
		// either label.
		if ((sm1 == null) && (sm2 == null)) {
			icon = new ImageView(context);
			icon.setImageResource(icon1);
			RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramsIcon.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			paramsIcon.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			addView(icon, paramsIcon);
		} else {

			if (sm1 != null) {
				textCenter = new TextView(context);
				textCenter.setText(sm1);
				textCenter.setTextColor(0xFFFFFFFF);

				// getDimension already returns pixels, so the PX unit keeps the size from being
				// scaled a second time.
				textCenter.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
						.getResources().getDimension(
								R.dimen.keyboard_text_size_main));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				addView(textCenter, params);
			}

			if (sm2 != null) {
				textSm = new TextView(context);
				textSm.setText(sm2);
				textSm.setTextColor(0xFF888888);
				textSm.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
						.getResources().getDimension(
								R.dimen.keyboard_text_size_small));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				addView(textSm, params);
			}
		}

	}

	public String getSm1() {
		return sm1;
	}

	public String getSm2() {
		return sm2;
	}

	public int getCode1() {
		return code1;
	}

	public int getCode2() {
		return code2;
	}

	public void setIcon(int id) {
		icon.setImageResource(id);
	}

	@SuppressLint("DefaultLocale")
	public void upperCase() {
		if (sm1 != null) {
			sm1 = sm1.toUpperCase();
			// textCenter exists exactly when sm1 was set in init, which the null check relies on.
			textCenter.setText(sm1);
		}
	}

	@SuppressLint("DefaultLocale")
	public void lowerCase() {
		if (sm1 != null) {
			sm1 = sm1.toLowerCase();
			textCenter.setText(sm1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The return value of super is ignored; returning true keeps this view receiving the rest
		// of the gesture.
		super.onTouchEvent(event);
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP) {
			this.setBackgroundResource(R.drawable.keyboard_btn_key_default);

			if (mListener != null) {
				// Example: DOWN at 1000 ms and a MOVE at 1400 ms set longPressed, so UP reports
				// sm2 and code2; if code2 is -1, the main pair is sent instead.
				if (longPressed && code2 != UNKNOWN_KEYCODE) {
					mListener.key(this, sm2, code2);
					longPressed = false;
				} else
					mListener.key(this, sm1, code1);
			}
		} else if (action == MotionEvent.ACTION_DOWN) {

			timePress = System.currentTimeMillis();
			longPressed = false;
			this.setBackgroundResource(R.drawable.keyboard_btn_key_pressed);

		} else if (action == MotionEvent.ACTION_MOVE) {
			// Example: DOWN at t=1000 means the first MOVE after t=1350 marks the press as long.
			if (System.currentTimeMillis() > timePress + LONG_PRESS_TIME) {
				longPressed = true;
			}
		}

		return true;
	}

	public void setOnKeyBtnListener(OnKeyBtnListener listener) {
		mListener = listener;
	}
}
