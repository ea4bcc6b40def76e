/*
 * Reads the device accelerometer and forwards changes over sensor channel DLCI 6 through the
 * NetworkTask singleton. startSensorListening registers this object at game rate. onSensorChanged
 * then drops readings that arrive within 30 ms of the last handled one, clamps and scales each
 * axis to a non-negative int, and swaps axes for the portrait state chosen at construction. It
 * sends an "acc" payload only when at least one value changed, and stopSensorListening must be
 * called to stop the callbacks.
 */
package com.garnorex.remotecontrolPRSE.generic.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

import com.garnorex.remotecontrolPRSE.generic.NetworkTask;
import com.garnorex.remotecontrolPRSE.generic.ParrotMux;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SensorHelper implements SensorEventListener {

    private static final String TAG = "SensorHelper";

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    /**
     * Elapsed-realtime millis of the last handled reading; starting at 0 lets the first event
     * through.
     */
    private long mUpdateTime= 0;

    private static final float MAX_ACCELERO = 20.0f;
    private static final float DELAY = 30.0f;
    private static final float STEP_ACCELERO = 0.001f;

    private static final int DLCI_SENSOR = 6;
    private boolean mIsNormalPortraitState = true;

    /**
     * Last values sent, used to suppress repeats; they start at 0, which is the encoding of -20 on
     * an axis.
     */
    private int acc_x = 0;
    private int acc_y = 0;
    private int acc_z= 0;

    public SensorHelper(Context c, boolean isNormalState) {
        mIsNormalPortraitState = isNormalState;
        mSensorManager = (SensorManager)c.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        debugShowSensor(mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), "acc");
        debugShowSensor(mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), "ori");
        debugShowSensor(mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), "mag");
        debugShowSensor(mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), "light");
        debugShowSensor(mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), "pro");
        debugShowSensor(mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), "gyr");
        debugShowSensor(mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), "pre");
        debugShowSensor(mSensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE), "tmp");
    }

    public void startSensorListening() {
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopSensorListening() {
        mSensorManager.unregisterListener(this);
    }

    /**
     * Payload is the tag's bytes followed by x, y and z as 12 little-endian bytes, so "acc" gives
     * 15 bytes; being static, it can be called without a registered listener.
     */
    public static void SendSensor(String sensor, int x, int y, int z) {

        try {
            if (NetworkTask.getInstance() != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(sensor.getBytes());
                baos.write(ParrotMux.intToByteArray(x, y, z));
                byte[] b = baos.toByteArray();
                NetworkTask.getInstance().write(DLCI_SENSOR, b, b.length);
                baos.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }


    private int normalizeAccelero(float f) {
        float value = f;

        if (value > MAX_ACCELERO) {
            Log.e(TAG, "accelero out of range");
            value = MAX_ACCELERO;
        }

        else if (value < -MAX_ACCELERO) {
            Log.e(TAG, "accelero out of range");
            value = -MAX_ACCELERO;
        }

        // Shifts the clamped range [-20, 20] to [0, 40] and divides by 0.001, giving 0 to 40000
        // after truncation: 0 maps to 20000, and 9.81 to about 29810.
        return (int)((value + MAX_ACCELERO) / STEP_ACCELERO);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = SystemClock.elapsedRealtime();

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (now > mUpdateTime + DELAY) {
                int x, y;

                // In the normal portrait state the device's first axis becomes y and the negated
                // second axis becomes x; otherwise both pass through, and z is never swapped.
                if (mIsNormalPortraitState) {
                    y = normalizeAccelero(event.values[0]);
                    x = normalizeAccelero(- event.values[1]);
                }
                else {
                    x = normalizeAccelero(event.values[0]);
                    y = normalizeAccelero(event.values[1]);
                }

                int z = normalizeAccelero(event.values[2]);

                // filter values to process changes only
                if (x != acc_x || y != acc_y || z != acc_z) {
                    acc_x = x;
                    acc_y = y;
                    acc_z = z;
                    SendSensor("acc", acc_x, acc_y, acc_z);
                }

                mUpdateTime = now;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * getDefaultSensor returns null for a type the device lacks, so such sensors are skipped
     * silently.
     */
    private void debugShowSensor(Sensor s, String name){
        if(s != null){
            Log.e(TAG, name +" Max: " + s.getMaximumRange()+" name: " + s.getName()+" delay: " + s.getMinDelay()+" resolution: " + s.getResolution());
        }
    }
}
