package com.alriza.viewport.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Follows the device's orientation through the rotation-vector sensor and gives it as a head-view
 * matrix: world to head, column-major, with the world's Y up and -Z the horizon ahead at the start
 * of the sensor's frame (north), and the head looking along its -Z out of the back of the screen.
 */
public class HeadTracker implements SensorEventListener {

    private final SensorManager sensorManager;
    private final int displayRotation;
    private final float[] headView = new float[16];
    private final float[] rotation = new float[16];
    private final float[] remapped = new float[16];

    private HeadTracker(SensorManager sensorManager, int displayRotation) {
        this.sensorManager = sensorManager;
        this.displayRotation = displayRotation;
        Matrix.setIdentityM(headView, 0);
    }

    public static HeadTracker createFromContext(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return new HeadTracker((SensorManager) context.getSystemService(Context.SENSOR_SERVICE),
                windowManager.getDefaultDisplay().getRotation());
    }

    public void startTracking() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopTracking() {
        sensorManager.unregisterListener(this);
    }

    public synchronized void getLastHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Row-major rotation from the device's axes to the sensor world's (x east, y north, z up).
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        switch (displayRotation) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapped);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remapped);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remapped);
                break;
            default:
                System.arraycopy(rotation, 0, remapped, 0, 16);
                break;
        }
        synchronized (this) {
            // Turning the world so that its up is Y and north is -Z takes the rows x, z, -y. The
            // head view is the transpose of that rotation, so its column-major form is the
            // rotation's row-major one.
            for (int column = 0; column < 3; column++) {
                headView[column] = remapped[column];
                headView[4 + column] = remapped[8 + column];
                headView[8 + column] = -remapped[4 + column];
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
