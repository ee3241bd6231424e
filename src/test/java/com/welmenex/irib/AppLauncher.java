/*
 * start() resolves an intent against this app's manifest, builds the activity and runs the looper
 * for 6 s. It then prints and saves the screen and follows the next activity that screen started.
 * The walk ends after six screens, when nothing resolves, when nothing was started, or when a
 * started intent has no component. settle advances the looper in 50 ms steps with short real
 * sleeps, so work finished on other threads can post back to the main thread.
 */
package com.welmenex.irib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric. Starts the server stand-in, opens the manifest's launcher
 * activity (or the deep link given as -Dstart.uri=...), follows each activity that one starts, prints each
 * screen's visible texts and saves a PNG of each screen under target/screens/.
 * Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        ServerStandIn server = ServerStandIn.start(18089);
        // Marks the network as validated, because ExoPlayer's downloads wait for that.
        AppTestBase.validateNetwork();
        try {
            String uri = System.getProperty("start.uri");
            // A missing or empty start.uri falls back to the launcher intent.
            Intent intent = uri == null || uri.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // Restricts resolution to this app's own activities.
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The cap of six screens stops the walk when activities keep starting one another.
            for (int screen = 1; intent != null && screen <= 6; screen++) {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                if (info == null) { System.out.println("No activity of this app handles " + intent); break; }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                settle(6000);
                System.out.println("=== Screen " + screen + ": " + type.getSimpleName() + " ===");
                View root = activity.getWindow().getDecorView().getRootView();
                printTexts(root);
                save(root, "screen" + screen + "-" + type.getSimpleName());
                // getNextStartedActivity takes the recorded intent off the queue. Any intent
                // without a component is treated as leaving the app and ends the walk.
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null && intent.getComponent() == null) {
                    System.out.println("Leaves the app with " + intent);
                    intent = null;
                }
            }
        } finally {
            // In finally, so the port is released even when a screen throws.
            server.stop();
        }
    }

    /** Runs the main looper for the given time, so replies from the server reach the screen. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each pass advances 50 ms of looper time but sleeps only 20 ms of real time, so over 6000
        // ms the looper moves ahead of the clock.
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static void printTexts(View view) {
        // An invisible view hides its whole subtree. Text that is empty or only whitespace is not
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }

    static void save(View root, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // still gets a 1x1 image.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, and that result is ignored.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (saved " + file + ")");
    }
}
