/*
 * Launches MainActivity with no stub servers and no stored config, and checks that the first
 * screen shows layout_home with profile_group gone.
 */
package net.lanlelio.vpn;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void freshInstallShowsTheReloadScreen() {
        MainActivity activity = host.launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_home).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.profile_group).getVisibility());
    }
}
