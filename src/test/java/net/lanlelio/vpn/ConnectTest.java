/*
 * Robolectric tests that drive MainActivity through an AppHost, which serves the config and runs
 * the engine service, covering connect, disconnect, login, warnings, autostart, event rendering,
 * profile choice, log parsing and byte formatting. Most tests start with launch, which starts the
 * host's servers, can rewrite the served config, launches the activity and waits until both the
 * server spinner and the engine's profile list are filled. A connect is a click on the start
 * button followed by grantAndWaitConnected, which answers the VPN permission request with
 * RESULT_OK and waits for the service to become active. Engine events are injected with send,
 * delayed UI work runs only when advance idles the main looper, and tearDown stops the host after
 * each test.
 */
package net.lanlelio.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import net.lanlelio.vpn.logger.fragment.LogFragment;
import net.openvpn.openvpn.OpenVPNService;
import net.openvpn.openvpn.OpenVPNService.EventMsg;
import net.openvpn.openvpn.PasswordUtil;
import net.openvpn.openvpn.PrefUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Connect and disconnect through the engine stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own AppHost,
     * stopped again in tearDown.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by launch, or by host.launch directly, and replaced when a test recreates the activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The flag is static and outlives a test, so it is cleared here; logParsesEngineLines
        // checks that engine log lines turn it on and off.
        MainActivity.isRunning = false;
        // Grants the notification permission up front, so the app runs as if the user had allowed
        // notifications.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void connectWithAFreeServerTurnsTheScreenConnected() throws Exception {
        launch(null);
        chooseServer(1, "TH Free 1");
        // The log list is static and keeps earlier tests' lines, so only the entries added after
        // this index are checked at the end.
        int logStart = LogFragment.getLogs().size();
        connect();
        assertEquals("TH-Free-1", host.service.get_current_profile().get_name());
        assertEquals(View.GONE, view(R.id.starts).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.stops).getVisibility());
        for (int id : new int[]{R.id.serverSpins, R.id.networkSpins, R.id.spinner_status}) {
            assertFalse(view(id).isEnabled());
        }
        advance(5000);
        // After five idled seconds the duration label, in hh:mm:ss form, should read 00:00:05;
        // until allows up to 3 s for it to be redrawn.
        assertTrue(host.until(() -> "00:00:05".equals(text(R.id.durations)), 3000));
        host.controller.pause(); // stops the stats timer, so the byte tweens settle
        advance(2000);
        // The byte labels divide by 1024 above 999 bytes: five seconds at 4096 B/s is 20480 B,
        // which renders as 20.00 KB, and the pattern accepts anything from 20.00 to 29.99 KB; the
        // output label accepts 5.00 to 5.99 KB in the same way.
        assertTrue(text(R.id.bytes_in), text(R.id.bytes_in).matches("2\\d\\.\\d\\d KB")); // 4096 B/s
        assertTrue(text(R.id.bytes_out), text(R.id.bytes_out).matches("5\\.\\d\\d KB")); // 1024 B/s
        assertEquals("Connected", text(R.id.statuss));
        host.controller.resume();
        List<String> log = LogFragment.getLogs().subList(logStart, LogFragment.getLogs().size());
        assertTrue(log.toString(), log.containsAll(List.of("<b>[START] Service requested</b>", "Resolving server host",
                "Getting server configuration", "<b><font color=#49C53C>Connected</font></b>")));
    }

    @Test
    public void connectChecksNetworkServerListAndFullServers() throws Exception {
        // The edited config marks SG Free 1 as full (online equals its limit of 40) and gives the
        // VIP network an empty server list.
        launch(data -> {
            data.getJSONObject("Online").put("SG Free 1", new JSONObject("{\"limit\":40,\"online\":40}"));
            data.getJSONObject("Servers").put("VIP", new JSONArray());
        });
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the start click only shows the no-network toast and does nothing
        // else.
        shadowOf(cm).setActiveNetworkInfo(null);
        view(R.id.starts).performClick();
        assertEquals("กรุณาเปิดใช้งานอินเทอร์เน็ต! \uD83D\uDEAB", ShadowToast.getTextOfLatestToast());
        // Restores the NetworkInfo saved before it was cleared, so later steps see a live network
        // again.
        shadowOf(cm).setActiveNetworkInfo(online);
        chooseServer(2, "SG Free 1"); // full, chosen by hand: no connect
        view(R.id.starts).performClick();
        host.pump(300);
        // No VPN permission request was started, which shows that no connect was attempted for the
        // full server.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ((Spinner) view(R.id.serverSpins)).setSelection(0); // Auto Select skips the full server
        // ServerSpin holds the selected spinner index, so 0 means Auto Select has been stored.
        assertTrue(host.until(() -> MainApplication.getSharedPreferences().getInt("ServerSpin", -1) == 0, 3000));
        connect();
        // Auto Select passed over the full SG server and connected TH-Free-1.
        assertEquals("TH-Free-1", host.service.get_current_profile().get_name());
        view(R.id.stops).performClick();
        ((Spinner) view(R.id.spinner_status)).setSelection(1); // VIP has no servers
        // Switching the network spinner to VIP, whose list is empty, leaves the server spinner
        // with no entries.
        assertTrue(host.until(() -> ((Spinner) view(R.id.serverSpins)).getAdapter().getCount() == 0, 3000));
        view(R.id.starts).performClick();
        // With no servers the start click only shows the no-server toast.
        assertEquals("ไม่พบเซิร์ฟเวอร์ที่รองรับ Network นี้", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vipAsksForLoginThenSavesItPerServerAndConnects() throws Exception {
        launch(null);
        ((Spinner) view(R.id.spinner_status)).setSelection(1);
        // Picking the VIP network selects SG [VIP] 1 and brings up the authPass button that opens
        // the login dialog.
        assertTrue(host.until(() -> "SG [VIP] 1".equals(MainApplication.getSharedPreferences().getString("ServerName", "")), 3000));
        assertEquals(View.VISIBLE, view(R.id.authPass).getVisibility());
        view(R.id.starts).performClick();
        host.pump(300);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        // The login dialog comes before the VPN permission request; nothing is requested until the
        // dialog's connect button is clicked.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        EditText password = login.findViewById(R.id.password);
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        password.setText("s3cret");
        // The first toggle click shows the password in plain text, and the second masks it again.
        login.findViewById(R.id.passtoggle).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.passtoggle).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        ((CheckBox) login.findViewById(R.id.password_save)).setChecked(true);
        login.findViewById(R.id.connect).performClick();
        assertFalse(login.isShowing());
        grantAndWaitConnected();
        assertEquals("SG-VIP-1", host.service.get_current_profile().get_name());
        // The username is stored per server name through PrefUtil, while the password goes to
        // PasswordUtil under the "auth" key for that server.
        assertEquals("alice", new PrefUtil(MainApplication.getDefSharedPreferences()).get_string_by_profile("SG [VIP] 1", "username"));
        PasswordUtil pwds = new PasswordUtil(MainApplication.getDefSharedPreferences());
        assertEquals("s3cret", pwds.get("auth", "SG [VIP] 1"));
        view(R.id.stops).performClick();
        // The test keeps using the earlier login reference, so authPass is expected to reopen that
        // same dialog.
        view(R.id.authPass).performClick();
        ((CheckBox) login.findViewById(R.id.password_save)).setChecked(false);
        login.findViewById(R.id.connect).performClick();
        grantAndWaitConnected();
        assertNull(pwds.get("auth", "SG [VIP] 1")); // not kept without "save"
    }

    @Test
    public void warningServerAsksFirst() throws Exception {
        launch(null);
        chooseServer(2, "SG Free 1");
        view(R.id.starts).performClick();
        host.pump(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button cancels: no permission request is started and the service stays
        // inactive.
        host.pump(100);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(host.service.is_active());
        // A second try shows the warning again, this time confirmed with the positive button.
        view(R.id.starts).performClick();
        host.pump(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the warning leads on to the permission request and then to a connect on
        // SG-Free-1.
        grantAndWaitConnected();
        assertEquals("SG-Free-1", host.service.get_current_profile().get_name());
    }

    @Test
    public void disconnectSendsTheIntentAndTurnsTheScreenDisconnectedAtOnce() throws Exception {
        launch(null);
        chooseServer(1, "TH Free 1");
        connect();
        view(R.id.stops).performClick();
        // peekNextStartedService reads the started intent without removing it from the shadow's
        // queue.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(OpenVPNService.ACTION_DISCONNECT, sent.getAction());
        // The buttons and spinners switch back right after the click, before the service has
        // handled the disconnect in the pump below.
        assertEquals(View.VISIBLE, view(R.id.starts).getVisibility());
        assertEquals(View.GONE, view(R.id.stops).getVisibility());
        assertTrue(view(R.id.serverSpins).isEnabled());
        host.pump(100);
        assertFalse(host.service.is_active());
        // The status text changes only after delayed main-looper work has run, so half a second is
        // idled before it is checked.
        advance(500);
        assertEquals("Disconnected", text(R.id.statuss));
    }

    @Test
    public void autostartIntentConnectsItsProfileOnceAndFinishes() throws Exception {
        // Intent extra that names the profile to start automatically.
        String autostart = "net.openvpn.openvpn.AUTOSTART_PROFILE_NAME";
        launch(null);
        chooseServer(1, "TH Free 1");
        // Makes the activity finish once the autostart connection is up.
        MainApplication.getDefSharedPreferences().edit().putBoolean("autostart_finish_on_connect", true).commit();
        host.controller.newIntent(new Intent(activity, MainActivity.class).putExtra(autostart, "TH-Free-2"));
        // The new intent is delivered and then the full lifecycle runs again, so the start and
        // resume steps see the extra.
        host.controller.pause().stop().restart().start().resume();
        grantAndWaitConnected();
        assertEquals("TH-Free-2", host.service.get_current_profile().get_name());
        // The extra is removed after use, so a later resume does not connect a second time.
        assertFalse(activity.getIntent().hasExtra(autostart));
        assertFalse(activity.isFinishing());
        // Finishing happens after a delay rather than at once, and one idled second is enough for
        // it.
        advance(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renderEventHoldsReconnectsAndShowsTunErrorsOnlyLive() throws Exception {
        launch(null);
        chooseServer(1, "TH Free 1");
        connect();
        // Reconnecting at priority 1 followed by the core thread going inactive keeps the screen
        // in its connected state.
        send(R.string.reconnecting, 1, null);
        send(R.string.core_thread_inactive, 0, null);
        advance(500);
        assertEquals("Reconnecting…", text(R.id.statuss));
        assertEquals(View.VISIBLE, view(R.id.stops).getVisibility()); // held while reconnecting
        send(R.string.core_thread_active, 0, null);
        send(R.string.reconnecting, 1, null);
        // Once auth_failed arrives during the reconnect, the core stopping now switches the screen
        // back to disconnected.
        send(R.string.auth_failed, 1, null);
        send(R.string.core_thread_inactive, 0, null);
        assertEquals(View.VISIBLE, view(R.id.starts).getVisibility()); // auth_failed ends the hold

        // Tunnel errors that arrive while the activity is live each open an alert with their own
        // title.
        send(R.string.tap_not_supported, 0, null);
        assertEquals("TAP not supported", alertTitle(ShadowDialog.getLatestDialog()));
        send(R.string.tun_iface_create, 0, null);
        Dialog live = ShadowDialog.getLatestDialog();
        assertEquals("Tunnel error", alertTitle(live));
        live.dismiss();
        MainApplication.getDefSharedPreferences().edit().putBoolean("privacy", true).commit();
        // The recreated activity binds to the service again and receives the last event once more,
        // but does not show its dialog a second time.
        activity = host.controller.recreate().get();
        host.pump(300);
        assertTrue(activity.is_active()); // bound again: the last event was replayed, without a dialog
        assertSame(live, ShadowDialog.getLatestDialog());
    }

    @Test
    public void uiSetupChoosesServiceThenRequestedThenStoredThenFirstProfile() throws Exception {
        launch(null);
        PrefUtil prefs = new PrefUtil(MainApplication.getDefSharedPreferences());
        // ui_reset with a profile override: a profile that exists is chosen and stored, an unknown
        // name keeps the stored profile, and if the stored one is gone too the first profile,
        // SG-Free-1, is used.
        send(R.string.ui_reset, 0, "TH-Free-2");
        assertEquals("TH-Free-2", prefs.get_string("profile"));
        send(R.string.ui_reset, 0, "missing");
        assertEquals("TH-Free-2", prefs.get_string("profile"));
        prefs.set_string("profile", "gone");
        send(R.string.ui_reset, 0, "missing");
        assertEquals("SG-Free-1", prefs.get_string("profile"));
        chooseServer(1, "TH Free 1");
        connect();
        // While connected, the service's current profile wins over the override.
        send(R.string.ui_reset, 0, "SG-Free-1");
        assertEquals("TH-Free-1", prefs.get_string("profile"));
    }

    @Test
    public void logParsesEngineLines() {
        // Launches without waiting for the server list, since only log parsing is tested.
        activity = host.launch();
        int start = LogFragment.getLogs().size();
        // Text with no newline is not split into lines, so nothing is logged.
        activity.log(new OpenVPNService.LogMsg("OpenVPN Start"));
        assertEquals(start, LogFragment.getLogs().size()); // no newline: ignored
        // With this flag set, the tunnel type line names the custom payload mode.
        MainApplication.getSharedPreferences().edit().putBoolean("custom_payload_key", true).commit();
        // Each engine line maps to one log entry: Start, TO PROXY, a 200 reply, a 503 reply quoted
        // after " -- ", and the two events, as listed in the expected output below.
        activity.log(new OpenVPNService.LogMsg("OpenVPN Start\nTO PROXY: GET /\nFROM PROXY: HTTP/1.1 200 Connection "
                + "established\nx -- FROM PROXY: HTTP/1.1 503 Busy\nEVENT: AUTH_FAILED\nEVENT: RECONNECTING\n"));
        assertTrue(MainActivity.isRunning);
        assertEquals(List.of("<b>[START] Service requested</b>", "<b>Tunnel Type ➔ OpenVPN (Custom Payload)",
                "Connecting to server", "Injecting",
                "<b>Status: 200 (Connection established)</b> Successful - The action requested by the client was successful.",
                "<b>  HTTP/1.1 503 Busy</b>", "Cannot authenticate - invalid pin", "<b>Reconnecting..</b>"),
                LogFragment.getLogs().subList(start, LogFragment.getLogs().size()));
        // The stop line clears the static running flag again.
        activity.log(new OpenVPNService.LogMsg("OpenVPN Stop\n"));
        assertFalse(MainActivity.isRunning);
    }

    @Test
    public void bandwidthRendersByDecimalThresholds() throws Exception {
        // render_bandwidth is private and static, so it is reached by reflection and invoked with
        // a null target.
        Method render = MainActivity.class.getDeclaredMethod("render_bandwidth", long.class);
        render.setAccessible(true);
        // Values under 1000 are shown as plain numbers; from 1000 on they are divided by 1024:
        // 1000/1024 = 0.98 KB, 1_500_000/1024² = 1.43 MB, 10⁹/1024³ = 0.93 GB and 10¹²/1024⁴ =
        // 0.91 TB.
        assertEquals("999", render.invoke(null, 999L));
        assertEquals("0.98 KB", render.invoke(null, 1000L));
        assertEquals("976.56 KB", render.invoke(null, 999_999L));
        assertEquals("1.43 MB", render.invoke(null, 1_500_000L));
        assertEquals("0.93 GB", render.invoke(null, 1_000_000_000L));
        assertEquals("0.91 TB", render.invoke(null, 1_000_000_000_000L));
    }

    /**
     * A config edit that may throw, which JSONObject's checked JSONException requires.
     */
    private interface DataEdit {
        void apply(JSONObject data) throws Exception;
    }

    /** Serves the config (changed by edit), launches, waits for the server list and the engine's profiles. */
    private void launch(DataEdit edit) throws Exception {
        // The servers have to run before the served data is read and changed below.
        host.startServers();
        if (edit != null) {
            // The data is copied through its string form, edited, and then set back as the served
            // config.
            JSONObject data = new JSONObject(host.configServer.getData().toString());
            edit.apply(data);
            host.configServer.setData(data);
        }
        // Both the spinner and the engine's profile list have to be filled, within 15 s, before a
        // test may choose a server or connect.
        activity = host.launch();
        assertTrue(host.until(() -> ((Spinner) view(R.id.serverSpins)).getCount() > 0
                && host.service.get_profile_list().size() > 0, 15000));
    }

    private void chooseServer(int position, String name) {
        ((Spinner) view(R.id.serverSpins)).setSelection(position);
        // The selection is applied asynchronously, so the stored ServerName is polled until it
        // matches.
        assertTrue(host.until(() -> name.equals(MainApplication.getSharedPreferences().getString("ServerName", "")), 3000));
    }

    private void connect() {
        view(R.id.starts).performClick();
        grantAndWaitConnected();
    }

    /** Answers the VPN permission request as the system does when granted; waits for the connection. */
    private void grantAndWaitConnected() {
        // The start click leads to the VPN permission activity being launched for a result; the
        // test waits up to 3 s for it.
        assertTrue(host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 3000));
        IntentForResult permission = shadowOf(activity).getNextStartedActivityForResult();
        // The app asks for VPN permission with request code 0.
        assertEquals(0, permission.requestCode);
        // Feeding RESULT_OK back is what lets the connect go ahead.
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null);
        assertTrue(host.until(() -> host.service.is_active(), 3000));
        // A short pump lets the UI catch up with the now active service.
        host.pump(50);
    }

    private void send(int resId, int priority, String profileOverride) {
        // Builds an engine event from a string resource id and a priority; profile_override stays
        // null unless a test gives one.
        EventMsg msg = new EventMsg(resId, priority, 0, "");
        msg.profile_override = profileOverride;
        host.service.send_event(msg);
    }

    private static String alertTitle(Dialog dialog) {
        // Reads the title that AppCompat's AlertDialog places in its alertTitle view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void advance(long ms) {
        // Idling the main looper for ms runs every delayed task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
