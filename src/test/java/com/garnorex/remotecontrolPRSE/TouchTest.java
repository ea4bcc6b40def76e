package com.garnorex.remotecontrolPRSE;

import static com.garnorex.remotecontrolPRSE.TestReceiver.await;
import static com.garnorex.remotecontrolPRSE.TestReceiver.dialog;
import static com.garnorex.remotecontrolPRSE.TestReceiver.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.garnorex.remotecontrolPRSE.activities.DiscoveryActivity;
import com.garnorex.remotecontrolPRSE.activities.TouchActivity;
import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.generic.ParrotMux;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {

    private static final int BTN_TOUCH = 0x14a, POSITION_X = 0x35, POSITION_Y = 0x36, TRACKING_ID = 0x39;
    private TestReceiver receiver;
    private ActivityController<TouchActivity> touch;
    private TouchActivity screen;

    @Before
    public void connect() throws Exception {
        receiver = TestReceiver.connect();
        touch = Robolectric.buildActivity(TouchActivity.class, new Intent().putExtra("IP", "127.0.0.1")).setup();
        screen = touch.get();
    }

    @After
    public void close() throws Exception {
        receiver.close();
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++) {
            SystemClock.sleep(30);
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Waits for the events sent after index from until one matches, and returns them. */
    private List<int[]> eventsUntil(int from, int... event) {
        await(() -> receiver.events(from).stream().anyMatch(e -> java.util.Arrays.equals(e, event)));
        return receiver.events(from);
    }

    private static int count(List<int[]> events, int type, int code, int value) {
        return (int) events.stream().filter(e -> e[0] == type && e[1] == code && e[2] == value).count();
    }

    private static byte[] payload(String tag, int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(tag.getBytes());
        out.writeBytes(ParrotMux.intToByteArray(values));
        return out.toByteArray();
    }

    @Test
    public void mouseModeMovesClicksAndScrolls() {
        View pad = screen.findViewById(R.id.mouseArea);
        int start = receiver.frames().size();
        drag(pad, 5, 5, pad.getWidth(), pad.getHeight());
        List<int[]> moves = eventsUntil(start, 0, 0, 0);
        for (int[] e : moves) {
            if (e[1] == POSITION_X) assertTrue(e[2] >= 0 && e[2] <= 1280);
            if (e[1] == POSITION_Y) assertTrue(e[2] >= 0 && e[2] <= 720);
        }
        assertTrue(count(moves, 3, POSITION_X, 1280) > 0);

        start = receiver.frames().size();
        screen.findViewById(R.id.buttonClick).performClick();
        List<int[]> click = eventsUntil(start, 1, BTN_TOUCH, 0);
        assertEquals(1, count(click, 1, BTN_TOUCH, 1));

        start = receiver.frames().size();
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_UP, 20, 20);
        SystemClock.sleep(100);
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        eventsUntil(start, 1, BTN_TOUCH, 0);
        touch(pad, MotionEvent.ACTION_UP, 20, 20);

        View vertical = screen.findViewById(R.id.scrollAreaV);
        start = receiver.frames().size();
        drag(vertical, 10, 10, 10, vertical.getHeight() - 10);
        List<int[]> scroll = eventsUntil(start, 1, BTN_TOUCH, 0);
        assertEquals(1, scroll.stream().filter(e -> e[1] == POSITION_X).mapToInt(e -> e[2]).distinct().count());
        assertTrue(scroll.stream().filter(e -> e[1] == POSITION_Y).mapToInt(e -> e[2]).distinct().count() > 2);

        View horizontal = screen.findViewById(R.id.scrollAreaH);
        start = receiver.frames().size();
        drag(horizontal, 10, 10, horizontal.getWidth() - 10, 10);
        scroll = eventsUntil(start, 1, BTN_TOUCH, 0);
        assertEquals(1, scroll.stream().filter(e -> e[1] == POSITION_Y).mapToInt(e -> e[2]).distinct().count());
        assertTrue(scroll.stream().filter(e -> e[1] == POSITION_X).mapToInt(e -> e[2]).distinct().count() > 2);
    }

    @Test
    public void gamepadSendsTouchModeAccelerometerAndTouches() {
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        int start = receiver.frames().size();
        screen.findViewById(R.id.radioGamePad).performClick();
        await(() -> screen.findViewById(R.id.content).getWidth() > 0);
        eventsUntil(start, 0x10, 3, 1);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {1, 2, 30}).build());
        await(() -> !receiver.payloads(6).isEmpty());
        byte[] acc = receiver.payloads(6).get(0);
        assertEquals("acc", new String(acc, 0, 3));
        assertEquals(18000, ParrotMux.parseInt(acc, 3), 1);
        assertEquals(21000, ParrotMux.parseInt(acc, 7), 1);
        assertEquals(40000, ParrotMux.parseInt(acc, 11));

        View area = ((android.view.ViewGroup) screen.findViewById(R.id.content)).getChildAt(0);
        start = receiver.frames().size();
        touch(area, MotionEvent.ACTION_DOWN, area.getWidth() / 2f, area.getHeight() / 2f);
        List<int[]> down = eventsUntil(start, 0, 0, 0);
        assertEquals(1, count(down, 1, BTN_TOUCH, 1));
        assertEquals(1, count(down, 3, POSITION_X, 640));

        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            ids[i].id = i;
            at[i].x = area.getWidth() / (2f + 2 * i);
            at[i].y = area.getHeight() / 2f;
        }
        start = receiver.frames().size();
        long now = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        List<int[]> second = eventsUntil(start, 0, 0, 0);
        assertEquals(1, count(second, 3, TRACKING_ID, 1));
        assertEquals(1, count(second, 3, POSITION_X, 320));
    }

    @Test
    public void aReconnectAppliesTheCurrentModeAgain() throws Exception {
        screen.findViewById(R.id.radioGamePad).performClick();
        eventsUntil(0, 0x10, 3, 1);
        receiver.drop();
        await(() -> !NetworkTask.getInstance().isConnected());
        receiver = new TestReceiver(1, 1280, 720);
        eventsUntil(0, 0x10, 3, 1);
        assertTrue(NetworkTask.getInstance().isConnected());
    }

    @Test
    public void keyboardModeSendsAndReceivesText() throws Exception {
        RadioButton keyboard = screen.findViewById(R.id.radioKeyboard);
        EditText edit = screen.findViewById(R.id.editText1);
        keyboard.performClick();
        edit.append("hi");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> receiver.texts(7).size() == 2);
        assertEquals(new String(payload("txt", 0, 0, 2)) + "\"hi\"", receiver.texts(7).get(0));
        assertEquals("oki", receiver.texts(7).get(1));

        int start = receiver.frames().size();
        screen.findViewById(R.id.dummyButton).performClick();
        eventsUntil(start, 1, 28, 0);
        assertEquals(1, count(receiver.events(start), 1, 28, 1));
        assertFalse(keyboard.isChecked());

        receiver.send(7, (new String(payload("shw", 1, 1, 3)) + "\"a\\\"b").getBytes());
        receiver.send(7, "c\"".getBytes());
        await(() -> keyboard.isChecked());
        assertEquals("a\"bc", edit.getText().toString());
        assertEquals(1, edit.getSelectionStart());
        assertEquals(3, edit.getSelectionEnd());

        receiver.send(7, (new String(payload("slt", 0, 2)) + "\"xy\"").getBytes());
        await(() -> edit.getText().toString().equals("xy"));
        assertEquals(2, edit.getSelectionEnd());
        receiver.send(7, "hid".getBytes());
        await(() -> !keyboard.isChecked());
        assertEquals(2, receiver.texts(7).size());
    }

    @Test
    public void keysSendPressAndReleaseAndTheLockDisablesTheBottomBar() {
        int[][] keys = {{R.id.btnBack, 158}, {R.id.btnHome, 102}, {R.id.btnMenu, 59}, {R.id.btnPlayerPrevious, 165},
                {R.id.btnPlayerStartStop, 201}, {R.id.btnPlayerNext, 163}, {R.id.btnVolumeDown, 114}, {R.id.btnVolumeUp, 115}};
        RadioButton keyboard = screen.findViewById(R.id.radioKeyboard);
        for (int[] key : keys) {
            keyboard.performClick();
            int start = receiver.frames().size();
            View button = screen.findViewById(key[0]);
            touch(button, MotionEvent.ACTION_DOWN, 1, 1);
            touch(button, MotionEvent.ACTION_UP, 1, 1);
            List<int[]> events = eventsUntil(start, 1, key[1], 0);
            assertEquals(1, count(events, 1, key[1], 1));
            assertEquals(key[1] == 158 || key[1] == 102, !keyboard.isChecked());
        }

        View lock = screen.findViewById(R.id.btnLockBottomBar);
        lock.performClick();
        for (int[] key : keys) {
            assertEquals(key[1] == 158 || key[1] == 102 || key[1] == 59, screen.findViewById(key[0]).isEnabled());
        }
        lock.performClick();
        assertTrue(screen.findViewById(R.id.btnVolumeUp).isEnabled());
    }

    @Test
    public void settingsSendTheirTagAndOne() {
        for (int item = 0; item < 4; item++) {
            screen.findViewById(R.id.btnSettings).performClick();
            shadowOf((ListView) dialog().findViewById(R.id.dialog_select_setting_list)).performItemClick(item);
            assertFalse(dialog().isShowing());
        }
        await(() -> receiver.texts(8).size() == 4);
        assertEquals(List.of("scr\u0001", "lkv\u0001", "lka\u0001", "led\u0001"), receiver.texts(8));
    }

    @Test
    public void theReceiverMakesThePhoneVibrate() throws Exception {
        Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
        receiver.send(5, payload("vib", 500));
        await(() -> shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        receiver.send(5, payload("vib", 0));
        await(() -> !shadowOf(vibrator).isVibrating());
    }

    @Test
    public void exitDialogChangesDevice() {
        screen.onBackPressed();
        dialog().findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog().isShowing());
        screen.onBackPressed();
        dialog().findViewById(R.id.btnChangeDevice).performClick();
        assertEquals(DiscoveryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(NetworkTask.getInstance());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void exitDialogQuitsAndLeavingEndsTheSession() {
        screen.onBackPressed();
        dialog().findViewById(R.id.btnQuit).performClick();
        assertTrue(screen.isFinishing());

        ActivityController<TouchActivity> other = Robolectric.buildActivity(TouchActivity.class).setup();
        other.userLeaving();
        assertNull(NetworkTask.getInstance());
        assertTrue(other.get().isFinishing());
    }
}
