/*
 * Checks the tv_timer countdown MainActivity shows for VIP accounts, against the expiry server
 * that AppHost starts. Each test launches the app with the consent manager instance cleared and
 * waits until profile_group is visible. It then works the spinners: spinner_status position 1
 * picks VIP and 0 picks free, and a username saved per profile through PrefUtil decides which
 * account the app asks about. startCountdown registers an account with 26 h 30 s left, so the text
 * begins "1วัน:02ชม:00นาที:". idleSeconds advances Robolectric's main looper clock to let the
 * countdown tick.
 */
package net.lanlelio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.openvpn.openvpn.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.GoogleMobileAdsConsentManager;

/** The VIP expiry countdown against the expiry server stand-in the test starts. */
@RunWith(RobolectricTestRunner.class)
public class VipExpiryTest {
    private final AppHost host = new AppHost();
    private MainActivity a;
    private TextView timer;

    @Before
    public void setUp() throws Exception {
        // The static field outlives a test, so it is reset before each launch.
        GoogleMobileAdsConsentManager.instance = null;
        host.startServers();
        a = host.launch();
        // Later steps read the profile views, so the test waits up to 10 s for the group to show.
        assertTrue(host.until(() -> a.findViewById(R.id.profile_group).getVisibility() == View.VISIBLE, 10000));
        timer = a.findViewById(R.id.tv_timer);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void heldAccountCountsDownItsRemainingTime() {
        startCountdown();
        assertEquals(View.VISIBLE, a.findViewById(R.id.authPass).getVisibility());
        String first = timer.getText().toString();
        idleSeconds(2);
        // Two idle seconds must change the text, so it counts down rather than staying fixed.
        assertNotEquals(first, timer.getText().toString());
        // 26 h 30 s less about 2 s is still 1 day, 2 h, 0 min and some 28 seconds, so the prefix
        // holds.
        assertTrue(timer.getText().toString().startsWith("1วัน:02ชม:00นาที:"));
    }

    @Test
    public void accountTheServerDoesNotHoldShowsTheFallbackOverAnEarlierCountdown() {
        ((Spinner) a.findViewById(R.id.networkSpins)).setSelection(1); // TRUE SSL: both VIP servers
        host.pump(300);
        // Saved before startCountdown, so the later switch to JP [VIP] 1 finds "stranger" for that
        // profile.
        saveUsername("JP [VIP] 1", "stranger"); // an account the server does not hold
        startCountdown();
        ((Spinner) a.findViewById(R.id.serverSpins)).setSelection(1); // JP [VIP] 1
        settle(() -> "ตามจำนวนที่เช่า".contentEquals(timer.getText()));
        idleSeconds(2); // the earlier account's countdown does not write over it
        assertEquals("ตามจำนวนที่เช่า", timer.getText().toString());
    }

    @Test
    public void backToFreeStopsTheCountdownAndShowsTheFreeTimer() {
        startCountdown();
        chooseStatus(0);
        String free = timer.getText().toString();
        // The free timer is hh:mm:ss digits, unlike the VIP day-hour form.
        assertTrue(free, free.matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, a.findViewById(R.id.authPass).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_timer).getVisibility());
        idleSeconds(2);
        // Unchanged after 2 s: switching to free stopped the VIP countdown.
        assertEquals(free, timer.getText().toString());
    }

    @Test
    public void vipWithoutUsernameShowsTheRentalTextAndTheLoginButton() {
        chooseStatus(1);
        // With no username saved for the chosen server, the rental text shows instead of a
        // countdown.
        assertEquals("ตามจำนวนวันที่เช่า", timer.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.authPass).getVisibility());
    }

    /** VIP chosen with a saved username whose account has 1 day 2 hours (and 30 s) left. */
    private void startCountdown() {
        saveUsername("SG [VIP] 1", "vip-user"); // the VIP server chosen first
        // (26 * 3600 + 30) * 1000L = 93,630,000 ms from now; the extra 30 s keeps the minute at 00
        // through the tests' idle seconds.
        host.expiryServer.addAccount("vip-user", System.currentTimeMillis() + (26 * 3600 + 30) * 1000L);
        chooseStatus(1);
        settle(() -> timer.getText().toString().startsWith("1วัน:02ชม:00นาที:"));
    }

    /** Waits for the condition, then for the other answers: a selection may ask more than once. */
    private void settle(BooleanSupplier condition) {
        assertTrue(host.until(condition, 10000));
        // The extra 300 ms lets later answers to the same selection land before the test reads on.
        host.pump(300);
    }

    private static void saveUsername(String server, String user) {
        // Saved per profile, so only the named server's entry carries this user.
        new PrefUtil(MainApplication.getDefSharedPreferences()).set_string_by_profile(server, "username", user);
    }

    private void chooseStatus(int position) {
        ((Spinner) a.findViewById(R.id.spinner_status)).setSelection(position);
        host.pump(300);
    }

    private void idleSeconds(int n) {
        // Advances the main looper's clock by n seconds, running timers due in that span; the pump
        // after lets other work settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
        host.pump(50);
    }
}
