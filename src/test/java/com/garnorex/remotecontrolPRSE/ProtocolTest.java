/*
 * Checks ParrotMux's framing and number helpers directly, then two consumers of it:
 * KeyboardManager with malformed input and SensorHelper's accelerometer frames. Decoded frames
 * reach the dlci listeners registered here, which record each delivery as "dlci:[bytes]". Because
 * registration is static, every test's dlcis are cleared afterwards. Encoded frames come from
 * TestReceiver.frame, which calls the app's own encoder.
 */
package com.garnorex.remotecontrolPRSE;

import static com.garnorex.remotecontrolPRSE.TestReceiver.await;
import static com.garnorex.remotecontrolPRSE.TestReceiver.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garnorex.remotecontrolPRSE.activities.TouchActivity;
import com.garnorex.remotecontrolPRSE.generic.ParrotMux;
import com.garnorex.remotecontrolPRSE.generic.helpers.SensorHelper;
import com.garnorex.remotecontrolPRSE.generic.manager.KeyboardManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private final List<String> received = new ArrayList<>();

    @After
    public void unregister() {
        // ParrotMux registrations are static, so dlcis 9 to 11 are removed after each test so that
        // no listener leaks into the next one.
        for (int dlci = 9; dlci <= 11; dlci++) ParrotMux.unRegisterDlci(dlci);
    }

    private void listen(int dlci) {
        ParrotMux.registerDlci(dlci, (d, buffer, length) -> received.add(d + ":" + Arrays.toString(Arrays.copyOf(buffer, length))));
    }

    @Test
    public void framesWithFlagAndEscapeBytesDecodeWholeOrSplit() {
        listen(9);
        byte[] data = {1, 0x7E, 2, 0x7D, 3};
        byte[] frame = frame(9, data);
        // The expected length is 12 bytes: 5 data bytes, plus 2 escape bytes for 0x7E and 0x7D,
        // plus 2 flags, plus the address byte, the byte after it and the check byte that
        // TestReceiver.frames() expects.
        assertEquals(data.length + 7, frame.length);
        ParrotMux.muxDecodeFrame(frame, frame.length);
        // The same frame is then fed in two pieces. Getting a second identical delivery shows that
        // the decoder carries its state across calls.
        ParrotMux.muxDecodeFrame(Arrays.copyOf(frame, 4), 4);
        ParrotMux.muxDecodeFrame(Arrays.copyOfRange(frame, 4, frame.length), frame.length - 4);
        assertEquals(List.of("9:" + Arrays.toString(data), "9:" + Arrays.toString(data)), received);
    }

    @Test
    public void badFramesAndUnregisteredDlcisDispatchNothing() {
        listen(10);
        byte[] badFcs = frame(10, new byte[] {1, 2});
        // Flips a bit in the byte just before the closing flag, which is the check byte, so the
        // frame must be rejected.
        badFcs[badFcs.length - 2] ^= 1;
        byte[] highDlci = frame(42, new byte[] {1, 2});
        byte[] unregistered = frame(11, new byte[] {1, 2});
        for (byte[] f : new byte[][] {badFcs, highDlci, unregistered}) ParrotMux.muxDecodeFrame(f, f.length);
        assertTrue(received.isEmpty());
        byte[] good = frame(10, new byte[] {1, 2});
        ParrotMux.muxDecodeFrame(good, good.length);
        assertEquals(List.of("10:[1, 2]"), received);
    }

    @Test
    public void escapingAndIntegersRoundTrip() {
        String text = "say \"hi\" \\ bye";
        // Quotes and backslashes each gain a leading backslash, and unEscape reverses it.
        assertEquals("say \\\"hi\\\" \\\\ bye", ParrotMux.escape(text));
        assertEquals(text, ParrotMux.unEscape(ParrotMux.escape(text)));
        byte[] ints = ParrotMux.intToByteArray(258, -7);
        // Ints are written low byte first: 258 is 0x0102, giving 2, 1, 0, 0. For -7, the two's
        // complement gives -7, -1, -1, -1.
        assertArrayEquals(new byte[] {2, 1, 0, 0, -7, -1, -1, -1}, ints);
        assertEquals(258, ParrotMux.parseInt(ints, 0));
        assertEquals(-7, ParrotMux.parseInt(ints, 4));
    }

    @Test
    public void aShortOrUnquotedShowChangesNothing() {
        TouchActivity touch = Robolectric.buildActivity(TouchActivity.class).setup().get();
        KeyboardManager manager = new KeyboardManager(touch);
        ByteArrayOutputStream show = new ByteArrayOutputStream();
        show.writeBytes("shw".getBytes());
        // The first message is "shw" followed by three ints, 15 bytes in all, and is fed on dlci
        // 7. The second adds text without an opening quote. Neither may check the keyboard radio
        // button or fill the text field.
        show.writeBytes(ParrotMux.intToByteArray(1, 0, 0));
        byte[] shortShow = show.toByteArray();
        manager.process(7, shortShow, shortShow.length);
        show.writeBytes("xab\"".getBytes());
        byte[] unquoted = show.toByteArray();
        manager.process(7, unquoted, unquoted.length);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(((RadioButton) touch.findViewById(R.id.radioKeyboard)).isChecked());
        assertEquals("", ((EditText) touch.findViewById(R.id.editText1)).getText().toString());
    }

    @Test
    public void sensorReadingsAreThrottledClampedAndSentOnChange() throws Exception {
        try (TestReceiver receiver = TestReceiver.connect()) {
            SensorHelper helper = new SensorHelper(RuntimeEnvironment.getApplication(), false);
            Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            float[][] readings = {{1, 2, 3}, {4, 5, 6}, {25, -25, 3}, {25, -25, 3}};
            for (int i = 0; i < readings.length; i++) {
                // The second reading comes with no pause and is expected to be throttled. The
                // third comes after 40 ms and is sent. The fourth repeats the third, so no change
                // means nothing is sent.
                if (i > 1) SystemClock.sleep(40);
                helper.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(readings[i]).build());
            }
            await(() -> receiver.payloads(6).size() >= 2);
            // Waits a little longer so that a late third payload would be caught by the size
            // check.
            Thread.sleep(200);
            List<byte[]> sent = receiver.payloads(6);
            assertEquals(2, sent.size());
            // The expected values fit v × 1000 + 20000 kept within 0 to 40000. For example, 1
            // gives 21000, 25 gives 45000 which is held at 40000, and -25 gives -5000 which is
            // held at 0.
            int[][] expected = {{21000, 22000, 23000}, {40000, 0, 23000}};
            for (int i = 0; i < 2; i++) {
                // Each payload is "acc" followed by three ints at offsets 3, 7 and 11.
                byte[] acc = sent.get(i);
                assertEquals("acc", new String(acc, 0, 3));
                for (int axis = 0; axis < 3; axis++) {
                    assertEquals(expected[i][axis], ParrotMux.parseInt(acc, 3 + 4 * axis), 1);
                }
            }
        }
    }
}
