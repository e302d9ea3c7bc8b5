/*
 * Robolectric tests of the FREE countdown, the time added after a watched ad, the banner and
 * interstitial ads and the consent step, all driven through MainActivity hosted by AppHost. setUp
 * clears the consent manager's static instance and starts the host's servers, so a test may change
 * the served config or seed the remaining seconds with setRemaining before launching. launchMain
 * waits for profile_group to become visible, connect picks TH Free 1 with VPN permission already
 * granted, and idleSeconds moves the clock one second at a time.
 */
package net.lanlelio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import net.lanlelio.vpn.db.DataBaseHelper;
import net.lanlelio.vpn.time.TimePref;
import net.lanlelio.vpn.ui.ProxySettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.GoogleMobileAdsConsentManager;

/** The FREE timer, rewarded time, the ads and the consent step, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FreeTimeAndAdsTest {
    /**
     * A new AppHost for each test instance, stopped in tearDown.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        GoogleMobileAdsConsentManager.instance = null; // holds the previous test's consent state
        // Started before each test so a test can edit the served config before the launch.
        host.startServers();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void freeTimerRunsDownWhileConnectedAndStopsTheVpnAtZero() {
        setRemaining(2);
        MainActivity a = launchMain();
        TextView timer = a.findViewById(R.id.tv_timer);
        assertEquals("00:00:02", timer.getText().toString());
        // While disconnected, two idled seconds leave the stored time at 2.
        idleSeconds(2); // disconnected: the time stands still
        assertEquals(2, new TimePref(a).getTime());

        connect(a);
        // Connected: 2 s drops to 1 s after one second, and the next second reaches 0 and stops
        // the VPN.
        idleSeconds(1);
        assertEquals("00:00:01", timer.getText().toString());
        assertEquals(1, new TimePref(a).getTime());
        idleSeconds(1);
        assertTrue(host.until(() -> !host.service.is_active(), 5000));
        assertEquals("00:00:00", timer.getText().toString());
        assertEquals(0, new TimePref(a).getTime());
    }

    @Test
    public void addTimeAsksForConsentThenTheWatchedVideoAddsTheHours() {
        // Only create runs, so no update has taken place and consent has not been given yet.
        host.controller = Robolectric.buildActivity(MainActivity.class).create(); // no update yet
        MainActivity a = host.controller.get();
        a.findViewById(R.id.add_timer).performClick();
        assertEquals("กรุณายอมรับนโยบาย GDPR", ShadowToast.getTextOfLatestToast());
        // Without consent the add-time dialog does not open; only the toast is shown.
        assertNull(addTimeDialog());

        // Start and resume trigger the update, which runs the consent step before profile_group
        // appears.
        host.controller.start().resume(); // the automatic update runs the consent step
        assertTrue(host.until(() -> a.findViewById(R.id.profile_group).getVisibility() == View.VISIBLE, 10000));
        long before = new TimePref(a).getTime();
        a.findViewById(R.id.add_timer).performClick();
        Dialog dialog = addTimeDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.watch_add_time).performClick();
        host.pump(200);
        // the server's bonus (2 hours), not the ad's amount
        assertEquals("เพิ่มเวลา 2 ชั่วโมง", ShadowToast.getTextOfLatestToast());
        // For example, a stored 5 s becomes 5 + 7200 = 7205 s, which the timer then shows as
        // 02:00:05.
        long after = before + 2 * 3600;
        assertEquals(after, new TimePref(a).getTime());
        assertEquals(String.format("%02d:%02d:%02d", after / 3600, after / 60 % 60, after % 60),
                ((TextView) a.findViewById(R.id.tv_timer)).getText().toString());
    }

    @Test
    public void bannerTakesTheBannerSettingAndFreeSeesAnInterstitialBeforeWifiShare() {
        // The Banner setting supplies the ad unit id of the banner placed in adView.
        MainApplication.getSharedPreferences().edit().putString("Banner", "banner-unit").commit();
        MainActivity a = launchMain();
        ViewGroup adView = a.findViewById(R.id.adView);
        assertEquals("banner-unit", ((AdView) adView.getChildAt(0)).getAdUnitId());

        connect(a);
        // Drains the activities opened during start-up, so the next started one comes from the
        // wifi item.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // drop what start-up opened
        }
        shadowOf(a).clickMenuItem(R.id.menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi).performClick();
        // the interstitial shows first: the share screen opens once it is dismissed
        assertNull(shadowOf(a).getNextStartedActivity());
        // After the pump the share screen, ProxySettings, is the next activity started.
        host.pump(100);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProxySettings.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void updateRunsTheConsentStepAndThePrivacyItemOpensTheAppsDialog() {
        host.controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = host.controller.get();
        ViewGroup adView = a.findViewById(R.id.adView);
        // No banner exists before the update has run.
        assertEquals(0, adView.getChildCount());

        host.controller.start().resume(); // updater() → Gdpr(): info update, then the form step
        // The banner is added once consent allows ads, within 5 s.
        assertTrue(host.until(() -> adView.getChildCount() == 1, 5000));
        assertTrue(GoogleMobileAdsConsentManager.instance.consentInformation.canRequestAds());

        // Clears older dialogs, so the latest one is the menu opened next.
        ShadowDialog.reset();
        shadowOf(a).clickMenuItem(R.id.menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_title).performClick();
        host.pump(100);
        // privacy options are not required here: the app's own privacy dialog opens
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.privacy_root));
    }

    @Test
    public void dayMismatchResetsTheRemainingTime() throws Exception {
        setRemaining(5000);
        // A served Date that differs from the current day makes App() reset the remaining time.
        host.configServer.getData().getJSONObject("App").put("Date", "01-01-2000");
        MainActivity a = host.launch();
        // App() zeroes the time (and kills the process 200 ms later: the clock is not advanced)
        assertTrue(host.until(() -> new TimePref(a).getTime() == 0, 10000));
    }

    private MainActivity launchMain() {
        MainActivity a = host.launch();
        // A visible profile_group is the sign the launch has finished before the test goes on.
        assertTrue(host.until(() -> a.findViewById(R.id.profile_group).getVisibility() == View.VISIBLE, 10000));
        return a;
    }

    private void connect(MainActivity a) {
        ShadowVpnService.setPrepareResult(null); // VPN permission granted
        ((Spinner) a.findViewById(R.id.serverSpins)).setSelection(1); // TH Free 1: no warning, unlike a random pick
        // Waits until the chosen index 1 has been stored.
        assertTrue(host.until(() -> MainApplication.getSharedPreferences().getInt("ServerSpin", 0) == 1, 5000));
        a.findViewById(R.id.starts).performClick();
        // The service may take up to 10 s to become active.
        assertTrue(host.until(() -> host.service.is_active(), 10000));
        host.pump(50);
    }

    private void idleSeconds(int n) {
        for (int i = 0; i < n; i++) {
            // Each second is idled separately and then pumped, so work started by the timer can
            // finish before the next tick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.pump(20);
        }
    }

    private static Dialog addTimeDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns the latest dialog only when it has the watch button, which marks it as the
        // add-time dialog, and null otherwise.
        return d != null && d.findViewById(R.id.watch_add_time) != null ? d : null;
    }

    private static void setRemaining(long seconds) {
        // Seeds the remaining seconds as a string in the remaining_time database before the
        // activity reads them.
        new DataBaseHelper(RuntimeEnvironment.getApplication(), "remaining_time").insertData(String.valueOf(seconds));
    }
}
