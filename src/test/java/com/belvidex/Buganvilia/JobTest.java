package com.belvidex.Buganvilia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymLoginActivity;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;
import com.belvidex.Buganvilia.settings.SettingsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import gymapi.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's jobs under Robolectric against the stand-in of the gym's API server (a fresh one per test). */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(new URL(Constants.BASE_URL).getPort());
        RestClient.currentToken = "";
        RestClient.lang = "";
        VirtualGymMainLoginActivity.automaticLoginDone = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper run until the condition holds, while the app's HTTP calls are answered. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("condition not reached in 15 s");
    }

    /** What the stand-in answers 200 at this address of a page or picture (its spaces sent as a browser sends them). */
    protected static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    protected static String get(String url) throws Exception {
        return new String(fetch(url), StandardCharsets.UTF_8);
    }

    /** The number of calls of a method that reached the stand-in. */
    protected int calls(String method) {
        synchronized (server.data()) {
            JSONArray calls = server.data().optJSONArray("calls");
            int n = 0;
            for (int i = 0; i < calls.length(); i++) {
                if (method.equals(calls.optJSONObject(i).optString("method"))) n++;
            }
            return n;
        }
    }

    protected JSONObject member(String numSocio) throws Exception {
        synchronized (server.data()) {
            JSONArray members = server.data().getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                if (members.getJSONObject(i).getString("numSocio").equals(numSocio)) return members.getJSONObject(i);
            }
            return null;
        }
    }

    /** Logs in through VirtualGymLoginActivity and returns the MainActivity it starts. */
    protected MainActivity login(String username, String password) {
        return login(username, password, new Intent());
    }

    /** The same, the login screen opened with this intent (a notification's). */
    protected MainActivity login(String username, String password, Intent opening) {
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class, opening).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.connectToServer_DataBase();
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null && started[0].getComponent() != null);
        assertTrue(started[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    protected MainActivity loginAsMember() {
        return login("ana", "ana123");
    }

    /** Taps the menu entry of this title (a MenuTitles title): its cell of the home grid or its tab of the bottom bar. */
    protected static void openMenu(MainActivity main, String title) {
        View entry = find(main.getWindow().getDecorView(), title);
        assertTrue("no menu entry " + title, entry != null);
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String title) {
        if (view.getId() == R.id.textViewOfType && title.equals(((TextView) view).getText().toString())) return view;
        if (view.getTag() instanceof SettingsFragment.Adapter.SettingsItem
                && title.equals(((SettingsFragment.Adapter.SettingsItem) view.getTag()).name)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The activity of this class that the app starts next from this one (passing over permission requests). */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }
}
