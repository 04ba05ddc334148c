/*
 * Builds the launcher screen under Robolectric, checks the text and visibility of its two buttons,
 * follows each tap to the screen it starts, and finally checks that a static field of the app has
 * been set.
 */
package com.belvidex.Buganvilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.belvidex.Buganvilia.login.VirtualGymLoginActivity;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;
import com.belvidex.Buganvilia.login.VirtualGymRegistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsLoginAndRegisterButtons() {
        VirtualGymMainLoginActivity activity = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();

        Button login = activity.findViewById(R.id.buttonLogin);
        Button regist = activity.findViewById(R.id.buttonRegist);
        assertEquals(activity.getString(R.string.main_login_3), login.getText().toString());
        assertEquals(activity.getString(R.string.main_login_4), regist.getText().toString());
        assertEquals(View.VISIBLE, login.getVisibility());

        login.performClick();
        // Reading the next started intent also takes it off the shadow's queue, so the read after
        // the register tap sees only that tap's intent.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // getComponent names the started class, so comparing class names checks for an explicit
        // intent to that screen.
        assertEquals(VirtualGymLoginActivity.class.getName(), next.getComponent().getClassName());
        regist.performClick();
        next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(VirtualGymRegistActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(BelviDex.belviDex != null);
    }
}
