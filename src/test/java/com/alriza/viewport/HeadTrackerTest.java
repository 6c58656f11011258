package com.alriza.viewport;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.alriza.viewport.sensor.HeadTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeadTrackerTest {
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /**
     * Sends a game rotation vector reading (x, y, z, w of the rotation quaternion).
     */
    static void read(SensorManager sensors, float... quaternion) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)).setValues(quaternion).build());
    }

    private static float[] headView(HeadTracker tracker) {
        float[] headView = new float[17];
        tracker.getLastHeadView(headView, 1);
        float[] matrix = new float[16];
        System.arraycopy(headView, 1, matrix, 0, 16);
        return matrix;
    }

    @Test
    public void uprightTowardsNorthIsLookingStraightAheadAndFlatIsLookingDown() {
        SensorManager sensors = Host.addGyro();
        HeadTracker tracker = HeadTracker.createFromContext(RuntimeEnvironment.getApplication());
        assertArrayEquals(IDENTITY, headView(tracker), 0);
        tracker.startTracking();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // Screen upright, its back towards north: a quarter turn about east from lying flat.
        read(sensors, (float) Math.sqrt(0.5), 0, 0, (float) Math.sqrt(0.5));
        assertArrayEquals(IDENTITY, headView(tracker), 1e-6f);

        // Lying flat, face up: straight down is straight ahead of the head.
        read(sensors, 0, 0, 0, 1);
        float[] down = new float[4];
        android.opengl.Matrix.multiplyMV(down, 0, headView(tracker), 0, new float[]{0, -1, 0, 0}, 0);
        assertArrayEquals(new float[]{0, 0, -1, 0}, down, 1e-6f);

        tracker.stopTracking();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void landscapeDisplayIsTakenIntoAccount() {
        SensorManager sensors = Host.addGyro();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        HeadTracker tracker = HeadTracker.createFromContext(RuntimeEnvironment.getApplication());
        tracker.startTracking();

        // Turned a quarter counter-clockwise (device x up, y west), back towards north: the
        // landscape screen is upright.
        read(sensors, 0.5f, -0.5f, 0.5f, 0.5f);
        assertArrayEquals(IDENTITY, headView(tracker), 1e-6f);
    }
}
