/*
 * Starts ApiServer on the port taken from Constants.BASE_URL, builds and sets up the login
 * activity under Robolectric, and lets queued work and HTTP answers arrive. It then draws the
 * decor view into a bitmap and writes it as a PNG. The server is stopped in the finally block, so
 * the port is freed even when the activity fails.
 */
package com.belvidex.Buganvilia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.URL;

import gymapi.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the stand-in of the gym's API server, launches the
 * launcher activity under Robolectric and saves a picture of its screen in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from BASE_URL so that the app's requests reach this server; a URL with no
        // explicit port gives -1 here.
        ApiServer server = ApiServer.start(new URL(Constants.BASE_URL).getPort());
        try {
            VirtualGymMainLoginActivity activity = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
            // Each of the twenty rounds runs what is posted to the main looper, then sleeps 100 ms
            // of real time so that network threads can post their answers.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved in target/screen.png");
        } finally {
            server.stop();
        }
    }
}
