package com.alriza.viewport;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: lets the main looper and the background threads that post to it run.
 */
public class Host {
    public static final File CONTENT = new File("stubs/content");

    public interface Condition {
        boolean met();
    }

    /**
     * Runs the main looper in 50 ms steps of the device clock until the condition holds, for at
     * most ten seconds of real time.
     */
    public static void idleUntil(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * A private field of the code under test.
     */
    public static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    /**
     * Gives the device a gyroscope and a rotation-vector sensor.
     */
    public static SensorManager addGyro() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        return sensors;
    }

    /**
     * A JPEG of the given size with the XMP packet, if any, in its APP1 segment.
     */
    public static File jpeg(File folder, String name, int width, int height, String xmp) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] image = out.toByteArray();
        out.reset();
        out.write(image, 0, 2);
        if (xmp != null) {
            byte[] segment = ("http://ns.adobe.com/xap/1.0/\0" + xmp).getBytes(StandardCharsets.UTF_8);
            out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((segment.length + 2) >> 8), (byte) (segment.length + 2)});
            out.write(segment);
        }
        out.write(image, 2, image.length - 2);
        File file = new File(folder, name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    public static String gpano(String properties) {
        return "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" " + properties
                + "/></rdf:RDF></x:xmpmeta>";
    }
}
