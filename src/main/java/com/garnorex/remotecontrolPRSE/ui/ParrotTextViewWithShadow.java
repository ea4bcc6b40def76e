/*
 * Shows a white glow around a ParrotTextView's text while the view is pressed.
 * drawableStateChanged sets a 5 sp white shadow layer on press and clears it on release. While
 * pressed, draw paints the view five times, so the blurred shadow builds up over the same text.
 */
package com.garnorex.remotecontrolPRSE.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

public class ParrotTextViewWithShadow extends ParrotTextView {

    public ParrotTextViewWithShadow(Context context) {
        super(context);
    }


    public ParrotTextViewWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParrotTextViewWithShadow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        if(isPressed()) {
            // Each pass draws the same content again, so only the soft shadow edge gets visibly
            // denser.
            for (int i = 0; i < 5; i++) {
                super.draw(canvas);
            }
        } else {
            super.draw(canvas);
        }
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (isPressed()) {
            setShadowLayer(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics()), 0, 0, Color.WHITE);
        } else {
            setShadowLayer(0, 0, 0, 0);
        }
    }

}
