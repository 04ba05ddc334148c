package com.belvidex.Buganvilia;

import android.widget.TextView;

import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Issue 11: open the app, log in, register, recover the password, keep the session, home and menu. */
public class LoginJobsTest extends JobTest {

    @Test
    public void memberLogsInAndReachesHome() {
        MainActivity main = loginAsMember();
        assertEquals("Ana Silva", ((TextView) main.findViewById(R.id.textViewName)).getText().toString());
    }
}
