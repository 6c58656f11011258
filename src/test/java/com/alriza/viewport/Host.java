package com.alriza.viewport;

import java.io.File;
import java.time.Duration;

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
}
