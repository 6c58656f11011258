package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.alriza.viewport.ViewportImageView;
import com.evtara.virtualreality.vrvideo.MainActivity;
import com.evtara.virtualreality.vrvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android device: Robolectric hosts the app as a phone would. It creates App,
 * launches what the system property "start" names, prints what the screen shows and writes it as a
 * PNG under target/. Run: mvn -q test -Dtest=Start -Dstart="main [folder]" (see README.md).
 * <ul>
 * <li>main [folder]: MainActivity from the launcher intent, with the permission to read videos
 * granted and the media store listing the folder's videos (by default target/start-videos, filled
 * with a few small files)</li>
 * <li>panorama &lt;image&gt;: PanoramaVrActivity for an image file</li>
 * <li>content &lt;id&gt;: PanoramaVrActivity for a content id of the content server</li>
 * <li>video &lt;file&gt;: VideoActivity for a video file</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start", "main").trim().split("\\s+", 2);
        Application app = RuntimeEnvironment.getApplication();
        // Native graphics looks up the NIO buffer classes on the first call that takes a buffer; made
        // first from Glide's decoding threads, that lookup can fail and abort the VM, so make it here.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // A phone with a gyroscope and a rotation sensor.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        switch (args[0]) {
            case "main":
                File folder = args.length > 1 ? new File(args[1]) : sampleVideos();
                shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE);
                MediaStoreStandIn.install(folder);
                Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
                RecyclerView list = main.findViewById(R.id.recycler_view);
                for (int i = 0; i < 100 && (list == null || list.getChildCount() == 0); i++) {
                    idle(100);
                    list = main.findViewById(R.id.recycler_view);
                }
                idle(500);
                System.out.println("Videos of " + folder);
                printMain(main);
                screenshot(main, "main");
                break;
            case "panorama":
                show(ViewportImageView.getViewerIntent(app, "", new ArrayList<>(Collections.singletonList(Uri.fromFile(new File(args[1])))),
                        ViewportImageView.MODE_NONE, false, false), "panorama");
                break;
            case "content":
                show(ViewportImageView.getViewerIntent(app, args[1], null, ViewportImageView.MODE_NONE, false, false), "content");
                break;
            case "video":
                show(ViewportImageView.getVideoViewerIntent(app, Uri.fromFile(new File(args[1])),
                        ViewportImageView.VIDEO_TYPE_360, false, false, false), "video");
                break;
            default:
                throw new IllegalArgumentException("start: main [folder] | panorama <image> | content <id> | video <file>");
        }
    }

    private static File sampleVideos() throws IOException {
        File folder = new File("target/start-videos");
        folder.mkdirs();
        String[] names = {"Alps flight 360.mp4", "Beach walk 180 SBS.mp4", "City tour.mkv"};
        for (int i = 0; i < names.length; i++) {
            Files.write(new File(folder, names[i]).toPath(), new byte[1024 * (i + 1)]);
        }
        return folder;
    }

    /**
     * Starts the activity that the intent names and shows its screen after a few seconds.
     */
    private static void show(Intent intent, String name) throws Exception {
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle(3000);
        System.out.println(activity.getClass().getSimpleName() + " for " + intent.getData() + " " + intent.getExtras()
                + (activity.isFinishing() ? " (finished with result " + shadowOf(activity).getResultCode() + ")" : ""));
        printViews(activity.getWindow().getDecorView(), "  ");
        screenshot(activity, name);
    }

    private static void idle(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void printMain(MainActivity main) {
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        System.out.println("Menu:");
        printMenu(menu, "  ");
        RecyclerView list = main.findViewById(R.id.recycler_view);
        System.out.println("List (" + list.getAdapter().getItemCount() + " videos):");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.title) + " | " + text(row, R.id.duration) + " | " + text(row, R.id.resolution));
        }
    }

    private static void printMenu(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println(indent + (item.isChecked() ? "[x] " : "") + item.getTitle());
                if (item.hasSubMenu()) {
                    printMenu(item.getSubMenu(), indent + "  ");
                }
            }
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Prints each shown view that has an id or a text.
     */
    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (id != null || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "") + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
