/*
 * Tests the custom widgets on their own, outside any screen layout, inside a bare Activity built
 * for each test. KeyBtn instances come from attribute sets built in code, and each reported key is
 * recorded as its label plus its code. TouchArea is checked through the frames a connected
 * TestReceiver decodes. ParrotTextView is checked for font loading, text fitting and the pressed
 * glow.
 */
package com.garnorex.remotecontrolPRSE;

import static com.garnorex.remotecontrolPRSE.TestReceiver.await;
import static com.garnorex.remotecontrolPRSE.TestReceiver.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnorex.remotecontrolPRSE.customclass.KeyBtn;
import com.garnorex.remotecontrolPRSE.customclass.TouchArea;
import com.garnorex.remotecontrolPRSE.ui.ParrotTextView;
import com.garnorex.remotecontrolPRSE.ui.ParrotTextViewWithShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own activity and an empty key
     * list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> keys = new ArrayList<>();

    /**
     * The attributes alternate an attribute id and its string value, for example (R.attr.sm1, "a",
     * R.attr.code1, "30"). The listener records "a30" for that key.
     */
    private KeyBtn key(Object... attributes) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attributes.length; i += 2) {
            builder.addAttribute((Integer) attributes[i], (String) attributes[i + 1]);
        }
        KeyBtn key = new KeyBtn(activity, builder.build());
        key.setOnKeyBtnListener((btn, sm, code) -> keys.add(sm + code));
        return key;
    }

    private static void press(KeyBtn key, boolean longPress) throws InterruptedException {
        touch(key, MotionEvent.ACTION_DOWN, 1, 1);
        // Holding for 400 ms before the move and release makes the press a long one.
        if (longPress) Thread.sleep(400);
        touch(key, MotionEvent.ACTION_MOVE, 1, 1);
        touch(key, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void keyButtonsSendTheirMainOrSecondaryKey() throws Exception {
        // Expected results: a short press sends the main key as a30, a long press sends the
        // secondary key as A215, and a long press on a key with no secondary still sends its main
        // key, b48.
        KeyBtn both = key(R.attr.sm1, "a", R.attr.sm2, "A", R.attr.code1, "30", R.attr.code2, "215");
        assertEquals(activity.getResources().getDimension(R.dimen.keyboard_text_size_main),
                ((TextView) both.getChildAt(0)).getTextSize(), 0.01);
        press(both, false);
        press(both, true);
        KeyBtn mainOnly = key(R.attr.sm1, "b", R.attr.code1, "48");
        press(mainOnly, true);
        assertEquals(List.of("a30", "A215", "b48"), keys);

        // A key with an icon holds a single ImageView with that drawable and no text child.
        KeyBtn icon = key(R.attr.icon, "@drawable/ic_enter", R.attr.code1, "28");
        assertEquals(1, icon.getChildCount());
        assertEquals(R.drawable.ic_enter, shadowOf(((ImageView) icon.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void touchAreaSendsThrottledAbsoluteFramesClampedToThePanel() throws Exception {
        try (TestReceiver receiver = TestReceiver.connect()) {
            TouchArea area = new TouchArea(activity, Robolectric.buildAttributeSet().build());
            int start = receiver.frames().size();
            // The screen reported by the receiver is 1280 by 720. The filter keeps type-1 events
            // and type-3 events whose code is below 2. Three positional events are sent but only
            // two position pairs are expected, so one of them must be throttled out. The 30 ms
            // pause before the far move is what lets it through. That move lands at 736 and 480,
            // not at 2000 and 1000.
            touch(area, MotionEvent.ACTION_DOWN, 650, 355);
            touch(area, MotionEvent.ACTION_MOVE, 700, 400);
            SystemClock.sleep(30);
            touch(area, MotionEvent.ACTION_MOVE, 2000, 1000);
            touch(area, MotionEvent.ACTION_UP, 2000, 1000);
            await(() -> receiver.events(start).size() >= 11);
            List<String> positions = new ArrayList<>();
            for (int[] e : receiver.events(start)) {
                if (e[0] == 3 && e[1] < 2 || e[0] == 1) positions.add(e[1] + "=" + e[2]);
            }
            assertEquals(List.of("330=1", "0=368", "1=240", "0=736", "1=480", "330=0"), positions);
        }
    }

    @Test
    public void parrotTextViewsLoadTheirFontFitTheirBoxAndGlowWhilePressed() {
        ParrotTextView label = activity.getLayoutInflater().inflate(R.layout.dialog_discovery, null).findViewById(R.id.linearInfo);
        assertNotEquals(Typeface.DEFAULT, label.getTypeface());
        assertFalse(label.setCustomFont(activity, "NoSuchFont"));

        float size = label.getTextSize();
        // Setting text before the view has a size must leave the text size unchanged.
        label.setText(R.string.no_device); // before the box is laid out
        label.layout(0, 0, 200, 50);
        assertEquals(size, label.getTextSize(), 0);
        // Once the view is laid out 200 px wide, long text must shrink until its bounds fit the
        // width minus both paddings and a further 10 px.
        label.setText("a text much too long for a box two hundred pixels wide");
        Rect bounds = new Rect();
        label.getPaint().getTextBounds(label.getText().toString(), 0, label.getText().length(), bounds);
        assertTrue(label.getTextSize() < size);
        assertTrue(bounds.width() <= 200 - label.getPaddingLeft() - label.getPaddingRight() - 10);

        ParrotTextViewWithShadow button = new ParrotTextViewWithShadow(activity);
        // Pressing turns on a white glow, and releasing sets the shadow radius back to 0.
        button.setPressed(true);
        assertTrue(button.getShadowRadius() > 0);
        assertEquals(Color.WHITE, button.getShadowColor());
        button.setPressed(false);
        assertEquals(0, button.getShadowRadius(), 0);
    }
}
