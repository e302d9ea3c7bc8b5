/*
 * Tests the toolbar menu, the bottom sheet it opens, the privacy consent dialog, the Wi-Fi share
 * path, the back key and quiter() on a launched MainActivity, reading started activities, dialogs
 * and toasts through Robolectric shadows. Tests that need the config or a running tunnel go
 * through ready() and connect(); these and sheet() are static and take the host, so TweaksTest
 * uses them too. The remaining tests call host.launch() alone, without the stub servers. next()
 * consumes the shadow's queue of started activities, so tests clear that queue before the action
 * whose intent they read.
 */
package net.lanlelio.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import net.lanlelio.vpn.ui.ProxySettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.ActivityUtil;

/** The toolbar menu, bottom sheet, privacy dialog, Wi-Fi share, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndPrivacyTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        // isRunning is static; it is cleared before and after each test because connect() leaves
        // it true.
        MainActivity.isRunning = false;
    }

    @After
    public void tearDown() {
        host.stop();
        MainActivity.isRunning = false;
    }

    /** Stub servers up, app launched, config update done (both lists filled). */
    static MainActivity ready(AppHost host) throws Exception {
        // startServers() returns the host, so the launch follows in one chain.
        MainActivity a = host.startServers().launch();
        Spinner net = a.findViewById(R.id.networkSpins), srv = a.findViewById(R.id.serverSpins);
        // A server count above 1 means a server follows the Auto Select row, so connect() has a
        // row 1 to select.
        assertTrue(host.until(() -> net.getAdapter() != null && net.getAdapter().getCount() > 0
                && srv.getAdapter() != null && srv.getAdapter().getCount() > 1, 15000));
        return a;
    }

    /** Chooses the first FREE server and taps connect until the tunnel runs. */
    static void connect(AppHost host, MainActivity a) {
        ((Spinner) a.findViewById(R.id.serverSpins)).setSelection(1);
        host.pump(50);
        // A null prepare result makes VpnService.prepare() report consent as already given, so the
        // click starts the tunnel with no consent activity.
        ShadowVpnService.setPrepareResult(null);
        a.findViewById(R.id.starts).performClick();
        assertTrue(host.until(() -> a.is_active() && MainActivity.isRunning, 10000));
    }

    /** Opens the bottom sheet through the toolbar's menu item. */
    static Dialog sheet(MainActivity a) {
        shadowOf(a).clickMenuItem(R.id.menu);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static Intent next(MainActivity a) {
        // Removes and returns the oldest started intent, or null when none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertHome(Intent intent) {
        assertTrue(Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME));
    }

    private static void assertBatteryRequest(MainActivity a) {
        Intent intent = next(a);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:" + a.getPackageName(), intent.getDataString());
    }

    private static void exempt(MainActivity a) {
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
    }

    private static Dialog privacyShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The privacy dialog is told apart from other shown dialogs by its privacy_root view;
            // null when none of them is showing.
            if (d.isShowing() && d.findViewById(R.id.privacy_root) != null) return d;
        }
        return null;
    }

    private static Intent chosen(MainActivity a) {
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void privacyOnFirstStartStoresConsentAndThenOffersWithdrawal() throws Exception {
        MainActivity a = ready(host);
        // On a first start with no stored consent, the privacy dialog is already up once the
        // config has loaded.
        Dialog dialog = privacyShowing();
        assertTrue(text(dialog, R.id.text).startsWith("เราให้ความสำคัญ"));
        // Cleared so that the next started intent must come from the consent click.
        shadowOf(a).clearNextStartedActivities();
        dialog.findViewById(R.id.active).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(MainApplication.getDefSharedPreferences().getBoolean("privacy", false));
        // The battery request is checked only after a second of main-looper time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertBatteryRequest(a);

        // Reopened from the sheet (the consent form is not required, so the app's dialog opens).
        sheet(a).findViewById(R.id.privacy_title).performClick();
        host.pump(50);
        Dialog again = privacyShowing();
        // With consent stored, the close button offers withdrawal and the text ends with a line on
        // the given consent.
        assertEquals("ถอนการยินยอม", text(again, R.id.close));
        assertTrue(text(again, R.id.text).endsWith("คุณได้ยินยอมนโยบายของเราแล้ว"));

        // After a recreate the stored consent keeps the dialog from showing again.
        host.controller.recreate();
        host.pump(50);
        assertNull(privacyShowing());
    }

    @Test
    public void menuSheetShowsBatteryLockVersionAndPrivacy() throws Exception {
        // No stub servers here: the sheet's texts do not need the config.
        MainActivity a = host.launch();
        Dialog sheet = sheet(a);
        // Before exemption, textbk shows one status and textNetwork, with lock_network at its
        // default, the other.
        assertEquals("สถานะ: ปิดใช้งาน", text(sheet, R.id.textbk));
        assertEquals("สถานะ: เปิดใช้งาน", text(sheet, R.id.textNetwork));
        assertEquals(a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName,
                text(sheet, R.id.app_version));
        assertEquals("นโยบายความเป็นส่วนตัว", text(sheet, R.id.privacy_title));

        exempt(a);
        MainApplication.getSharedPreferences().edit().putBoolean("lock_network", false).commit();
        // The sheet is cancelled and reopened so its texts are read afresh; after exemption and
        // with lock_network off, the two statuses swap.
        sheet.cancel();
        sheet = sheet(a);
        assertEquals("สถานะ: เปิดใช้งาน", text(sheet, R.id.textbk));
        assertEquals("สถานะ: ปิดใช้งาน", text(sheet, R.id.textNetwork));
    }

    @Test
    public void batteryItemAsksForExemptionOrSaysItIsOn() {
        MainActivity a = host.launch();
        shadowOf(a).clearNextStartedActivities();
        Dialog sheet = sheet(a);
        // Without exemption the battery item starts the settings request and closes the sheet.
        sheet.findViewById(R.id.battery).performClick();
        assertBatteryRequest(a);
        assertFalse(sheet.isShowing());

        exempt(a);
        sheet(a).findViewById(R.id.battery).performClick();
        // Once exempt, no activity starts and a toast answers instead.
        assertNull(next(a));
        assertEquals("เปิดใช้งานแล้ว", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkLockItemTogglesSpinnerAndIconButNotWhileConnected() throws Exception {
        MainActivity a = ready(host);
        Spinner net = a.findViewById(R.id.networkSpins);
        ImageView lock = a.findViewById(R.id.lock_network);
        sheet(a).findViewById(R.id.networkStatus).performClick();
        // The first click turns lock_network off, disables the network spinner and shows the lock
        // icon.
        assertFalse(MainApplication.getSharedPreferences().getBoolean("lock_network", true));
        assertFalse(net.isEnabled());
        assertEquals(R.drawable.lock, shadowOf(lock.getDrawable()).getCreatedFromResId());

        sheet(a).findViewById(R.id.networkStatus).performClick();
        assertTrue(MainApplication.getSharedPreferences().getBoolean("lock_network", false));
        assertTrue(net.isEnabled());
        assertEquals(R.drawable.right_ic, shadowOf(lock.getDrawable()).getCreatedFromResId());

        connect(host, a); // off and on again: stored, but the spinner stays locked
        sheet(a).findViewById(R.id.networkStatus).performClick();
        sheet(a).findViewById(R.id.networkStatus).performClick();
        assertTrue(MainApplication.getSharedPreferences().getBoolean("lock_network", false));
        // While connected the spinner stays disabled even with lock_network back on.
        assertFalse(net.isEnabled());
        assertEquals(R.drawable.lock, shadowOf(lock.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void wifiShareNeedsTheTunnelAndOpensProxySettingsAfterTheAd() throws Exception {
        MainActivity a = ready(host);
        sheet(a).findViewById(R.id.wifi).performClick();
        assertEquals("กรุณากดเชื่อมต่อก่อนแชร์ไวไฟ", ShadowToast.getTextOfLatestToast());

        connect(host, a);
        shadowOf(a).clearNextStartedActivities();
        Dialog sheet = sheet(a);
        sheet.findViewById(R.id.wifi).performClick();
        assertFalse(sheet.isShowing());
        assertNull(next(a)); // FREE: the held interstitial shows first
        host.pump(50);
        Intent intent = next(a);
        assertEquals(new ComponentName(a, ProxySettings.class), intent.getComponent());

        // ProxySettings is built from the captured intent, so it starts exactly as MainActivity
        // asked, and then shows port 2080 and a non-empty address.
        ProxySettings screen = Robolectric.buildActivity(ProxySettings.class, intent).setup().get();
        assertEquals("2080", ((TextView) screen.findViewById(R.id.textport)).getText().toString());
        assertFalse(((TextView) screen.findViewById(R.id.ip_layout)).getText().toString().isEmpty());
    }

    @Test
    public void facebookLineAndShareOpenAChooser() {
        MainActivity a = host.launch();
        shadowOf(a).clearNextStartedActivities();
        sheet(a).findViewById(R.id.fb).performClick();
        assertEquals(ActivityUtil.FACEBOOK_URL, chosen(a).getDataString());
        sheet(a).findViewById(R.id.line).performClick();
        assertEquals(ActivityUtil.LINE_URL, chosen(a).getDataString());
        shadowOf(a).clickMenuItem(R.id.share);
        Intent share = chosen(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(ActivityUtil.shareText, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backGoesHomeAndQuiterOffersExitMinimizeCancel() {
        MainActivity a = host.launch();
        shadowOf(a).clearNextStartedActivities();
        // Back sends a home intent and leaves the activity running.
        a.onBackPressed();
        assertHome(next(a));
        assertFalse(a.isFinishing());

        a.quiter();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Minimize", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog delivers a button's listener through a posted message, so the main looper is
        // idled before the home intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertHome(next(a));
    }
}
