/*
 * Extends TextView with an optional font loaded from the app's assets and an optional
 * shrink-to-fit mode. The Parrot styleable attributes choose the font and turn fitting on at
 * construction. When fitting is on, text changes and width changes lower the text size in 2-pixel
 * steps until the text fits the padded width, and an optional listener is told after each step.
 */
package com.garnorex.remotecontrolPRSE.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.garnorex.remotecontrolPRSE.R;

public class ParrotTextView extends TextView {
    private static final String TAG = "ParrotTextView";
    /**
     * Set from the fitTextToBox attribute (false when absent) or by setFitTextToBox; it is read
     * only on later text or width changes, so setting it does not resize text already shown.
     */
    boolean mIsFit;

    private OnTextResizeListener mTextResizeListener;

    /**
     * Built without attributes, so the font stays the default and fitting stays off until set in
     * code.
     */
    public ParrotTextView(Context context) {
        super(context);
    }

    public ParrotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public ParrotTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs,
                R.styleable.Parrot);
        String customFont = typedArray.getString(R.styleable.Parrot_font);
        mIsFit = typedArray.getBoolean(R.styleable.Parrot_fitTextToBox, false);
        if(customFont != null) {
            setCustomFont(ctx, customFont);
        }
        // Recycled only after both attributes have been read; the array must not be used after
        // this.
        typedArray.recycle();
    }

    /**
     * Loads fonts/<asset>.otf from the app assets; on any exception it logs, keeps the current
     * typeface and returns false, otherwise applies it and returns true.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + asset + ".otf");
        } catch (Exception e) {
            Log.d(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }

    public void setFitTextToBox(Boolean fit) {
        mIsFit = fit;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        if (mIsFit) {
            shrinkToFit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a width change refits; a height-only change leaves the size as it is.
        if (w != oldw) {
            if(mIsFit) {
                shrinkToFit();
            }
        }
    }
    /**
     * Measures the text with the current paint and, while its width is over the box width minus
     * both paddings and 10 more pixels, lowers the size by 2 px and calls itself again. Example:
     * size 30 px, box 200, paddings 10 each gives a limit of 170; text 185 wide drops to 28 and is
     * measured again. Nothing here enlarges the text, so shorter text keeps the reduced size.
     */
    private void shrinkToFit() {
        // width of the box
        int widthBox = getWidth();
        // bounds of the text
        Rect bounds = new Rect();
        Paint textPaint = getPaint();
        textPaint.getTextBounds(getText().toString(), 0,  getText().length(), bounds);
        int widthText = bounds.width();
        float size = getTextSize();

        // a box not laid out yet has no width to fit: onSizeChanged fits the text once it has one
        if(widthBox > 0 && widthText > (widthBox - this.getPaddingLeft() - this.getPaddingRight()-10))
        {
            float nSize = size -2;
            Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!" + nSize);
            // The step that would go below 5 px is not taken, which ends the recursion; text
            // starting at 30 px stops at 6 px even if it still overflows.
            if (nSize < 5) {
                return;
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, nSize);
            if(mTextResizeListener!=null) {
                // Passes the size before this step and the size read back after it, both in
                // pixels.
                mTextResizeListener.onTextResize(size, getTextSize());
            }
            Log.e(TAG, "old size = " + size + "new size = " + getTextSize());
            shrinkToFit();
        }
    }

    public void setTextResizeListener(OnTextResizeListener listener) {
        mTextResizeListener = listener;
    }

    public interface OnTextResizeListener {
        void onTextResize(float oldSize, float newSize);
    }
}
