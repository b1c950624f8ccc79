/*
 * Drives the app's first launch inside Robolectric and reports what the home screen shows instead
 * of asserting it. A BackendServer is started before any activity and stopped in the finally
 * block, so the activities' requests have an answer and the server shuts down even when a step
 * throws. The splash and main screens are separate instances: the intent the splash started is
 * taken from its shadow and used to build a fresh MainActivity.
 */
package com.seltalia.wisdomclean;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltalia.wisdomclean.ui.activitys.MainActivity;
import com.seltalia.wisdomclean.ui.activitys.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.BackendServer;

/**
 * The start, with Robolectric as the host: the backend stand-in runs, SplashActivity launches, the privacy
 * dialog is agreed to, the one-second countdown opens MainActivity, and the home tab's texts are printed and
 * drawn to target/start.png. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialogper_next).performClick();
            // Moves the main looper's clock on one second so the countdown can fire and the splash
            // starts its next activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("Splash opened: " + next.getComponent().getClassName());

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Let the home tab sign the device in with the backend stand-in and the guide pager settle.
            long end = System.currentTimeMillis() + 5000;
            // Polls until the backend has recorded the sign-in path or five seconds of real time
            // pass; the backend's answers need real time, and idle() runs whatever has been posted
            // to the main thread meanwhile. A timeout just ends the loop without failing.
            while (!server.paths().contains("api/user/saveTerminalInfo") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("Backend calls: " + server.paths());

            View root = main.getWindow().getDecorView();
            System.out.println("Home screen texts:");
            printTexts(root);
            // The bitmap takes the decor view's laid-out size, so its dimensions follow the screen
            // set by the @Config qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        } finally {
            server.stop();
        }
    }

    /**
     * Prints visible non-empty texts depth first; isShown() is false when the view or any ancestor
     * is hidden, so a hidden group's whole subtree is skipped, and newlines become spaces to keep
     * one text per output line.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
