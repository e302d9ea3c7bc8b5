/*
 * Robolectric tests that drive the config update through the UI against loopback config and expiry
 * servers started by AppHost. Each test edits a copy of the data file, installs it with
 * configServer.setData, presses the reload or update button, then pumps the main looper through
 * host.until until a toast, dialog or view state appears. MainActivity's static server and network
 * caches are nulled before each test and the host is stopped after it, so one test's lists never
 * reach the next.
 */
package net.lanlelio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lanlelio.vpn.time.TimePref;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ConfigServer;

/** The config update: updater → UpdateAsync → the config server stand-in → updateSuccess. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {
    /**
     * Upper bound in ms for each wait; an unmet condition then fails its assertion instead of
     * hanging.
     */
    private static final long WAIT = 8000;
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void resetCaches() throws Exception {
        // These static fields outlive the activity; without nulling them a later test would start
        // with the previous test's parsed lists.
        for (String name : new String[]{"cachedServerData", "cachedNetworkData"}) {
            Field cache = MainActivity.class.getDeclaredField(name);
            cache.setAccessible(true);
            cache.set(null, null);
        }
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void freshInstallUpdateFromReloadScreenFillsHome() throws Exception {
        // Launched before the servers start, so the launch-time check cannot reach them and the
        // reload screen stays; settle waits for that failed check to release the guard.
        activity = host.launch();
        settle();
        host.startServers();
        press(R.id.load_server);
        assertToast("อัปเดตไฟล์สำเร็จ");
        assertEquals(View.GONE, activity.findViewById(R.id.layout_home).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_group).getVisibility());
        assertEquals(Arrays.asList("FREE", "VIP"), items(R.id.spinner_status));
        // The data file holds four networks; the server spinner lists Auto Select before the FREE
        // entries.
        assertEquals(4, items(R.id.networkSpins).size());
        assertEquals(Arrays.asList("Auto Select", "TH Free 1", "SG Free 1"), items(R.id.serverSpins));
        assertEquals("เวอร์ชั่น 3", text(R.id.configVersions));
    }

    @Test
    public void newerConfigOnHomeAsksWithReleaseNotes() throws Exception {
        launchUpdated();
        host.configServer.setData(newer(4));
        press(R.id.updateFile);
        // A higher ConfigVersion opens the bottom-sheet prompt with ReleaseNotes as its message
        // instead of updating at once.
        BottomSheetDialog prompt = awaitPrompt();
        assertEquals("- TH Free 9", ((TextView) prompt.findViewById(R.id.message)).getText().toString());
        assertEquals("ภายหลัง", ((TextView) prompt.findViewById(R.id.close)).getText().toString());
        // Declining with close leaves the version label and the server list as they were.
        prompt.findViewById(R.id.close).performClick();
        host.pump(100);
        assertEquals("เวอร์ชั่น 3", text(R.id.configVersions));
        assertTrue(!items(R.id.serverSpins).contains("TH Free 9"));

        // A second press asks again; the active button applies the update, raising the label to
        // version 4 and adding TH Free 9.
        press(R.id.updateFile);
        prompt = awaitPrompt();
        assertEquals("อัพเดต", ((TextView) prompt.findViewById(R.id.active)).getText().toString());
        prompt.findViewById(R.id.active).performClick();
        assertToast("อัปเดตไฟล์สำเร็จ");
        assertEquals("เวอร์ชั่น 4", text(R.id.configVersions));
        assertTrue(items(R.id.serverSpins).contains("TH Free 9"));
    }

    @Test
    public void nothingNewerRefreshesOnlyOnlineCounts() throws Exception {
        launchUpdated();
        // The Auto Select entry's online text is 71 before any change.
        assertEquals("<font color=green>ว่างใช้งาน 71 เครื่อง</font>", autoSelectText());
        JSONObject data = copy();
        data.getJSONObject("Online").getJSONObject("TH Free 1").put("online", 50);
        // Network 0 is swapped for Other while ConfigVersion stays 3, so a re-read of Networks
        // would show up in the spinner.
        data.put("Networks", new JSONArray(data.getJSONArray("Networks").toString()).put(0, new JSONObject()
                .put("Name", "Other").put("server_groups", new JSONArray())));
        host.configServer.setData(data);
        press(R.id.updateFile);
        assertToast("เวอร์ชั่นล่าสุดแล้ว");
        // Only TH Free 1's online figure changed, yet the count drops from 71 to 33: the Online
        // block is re-read even when nothing is newer, while Networks are not.
        assertEquals("<font color=green>ว่างใช้งาน 33 เครื่อง</font>", autoSelectText());
        assertTrue(!items(R.id.networkSpins).contains("Other"));
        assertEquals("เวอร์ชั่น 3", text(R.id.configVersions));
    }

    @Test
    public void brokenConfigOnHomeRestoresTheOld() throws Exception {
        launchUpdated();
        List<String> servers = items(R.id.serverSpins);
        JSONObject broken = newer(4);
        // Version 4 still passes the version check, so the prompt appears; confirming it then
        // fails validation.
        broken.remove("Servers");
        host.configServer.setData(broken);
        press(R.id.updateFile);
        awaitPrompt().findViewById(R.id.active).performClick();
        assertToast("Update Fail: Missing Servers");
        // The failure leaves the UI, the stored CurrentConfigVersion and the ConfigsData database
        // all at version 3, and the server list equal to the one read before.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_group).getVisibility());
        assertEquals("เวอร์ชั่น 3", text(R.id.configVersions));
        assertEquals(3, MainApplication.getSharedPreferences().getInt("CurrentConfigVersion", 0));
        assertEquals(servers, items(R.id.serverSpins));
        assertEquals(3, new JSONObject(new net.lanlelio.vpn.db.DataBaseHelper(activity, "ConfigsData").getData())
                .getInt("ConfigVersion"));
    }

    @Test
    public void unreachableServerShowsErrorAndNextPressWorks() throws Exception {
        activity = host.launch();
        settle();
        press(R.id.load_server);
        // The toast text is only checked to contain onnect, covering both capitalisations of the
        // connection error.
        assertTrue(host.until(() -> ShadowToast.getTextOfLatestToast() != null, WAIT));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("onnect"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_home).getVisibility());
        // The failed press must have released the guard, or this second press would be refused.
        host.startServers();
        press(R.id.load_server);
        assertTrue(host.until(() -> activity.findViewById(R.id.profile_group).getVisibility() == View.VISIBLE, WAIT));
    }

    @Test
    public void announcementIsPostedOncePerVersion() throws Exception {
        launchUpdated();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The launch-time update posted one announcement; pressing with the same Notify version
        // adds none.
        assertEquals(1, shadowOf(nm).size());
        press(R.id.updateFile);
        assertToast("เวอร์ชั่นล่าสุดแล้ว");
        assertEquals(1, shadowOf(nm).size());

        JSONObject data = copy();
        data.getJSONObject("Notify").put("Version", 2).put("Title", "ประกาศ 2");
        host.configServer.setData(data);
        // A new Notify version adds exactly one notification: the first press posts it, the second
        // finds the version already posted, so both expect 2.
        for (int press = 0; press < 2; press++) {
            ShadowToast.reset();
            press(R.id.updateFile);
            assertToast("เวอร์ชั่นล่าสุดแล้ว");
            assertEquals(2, shadowOf(nm).size());
        }
        // The notification under id 4132 carries the Title from the new Notify block.
        assertEquals("ประกาศ 2", shadowOf(nm).getNotification(4132).extras.getString("android.title"));
    }

    /** validateConfigForUpdate's rules, each on a fresh install: the reload screen stays. */
    @Test
    public void validationRulesRejectAndKeepReloadScreen() throws Exception {
        activity = host.launch();
        settle();
        host.startServers();
        // Each row is the key to change, its replacement JSON (null removes the key, a leading
        // bracket means an array, else an object) and the message after Update Fail. An empty
        // Servers array counts as missing, and Servers with empty FREE and VIP lists counts as
        // empty even though OTHER has an entry.
        String[][] cases = {
                {"Servers", null, "Missing Servers"},
                {"Servers", "[]", "Missing Servers"},
                {"Networks", null, "Missing Networks"},
                {"Networks", "[]", "Networks is empty"},
                {"Servers", "{\"FREE\":[],\"VIP\":[],\"OTHER\":[{}]}", "Servers is empty"},
                {"ConfigCertOvpn", null, "Missing ConfigCertOvpn"},
                {"ConfigType", null, "Missing ConfigType"},
        };
        for (String[] c : cases) {
            // Rebuilt from the file each time, so only one rule is broken per case.
            JSONObject data = copy();
            if (c[1] == null) data.remove(c[0]);
            else data.put(c[0], c[1].startsWith("[") ? new JSONArray(c[1]) : new JSONObject(c[1]));
            host.configServer.setData(data);
            ShadowToast.reset();
            press(R.id.load_server);
            assertToast("Update Fail: " + c[2]);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_home).getVisibility());
            // -1 as default makes a missing key fail; 0 means no config was ever stored.
            assertEquals(0, MainApplication.getSharedPreferences().getInt("CurrentConfigVersion", -1));
        }
    }

    /** The `updating` guard: a press while a check runs or while the prompt is open only says so. */
    @Test
    public void secondPressWhileUpdatingIsRefused() throws Exception {
        launchUpdated();
        host.configServer.setData(newer(4));
        // The second press runs before the looper does, so the first check is still in flight and
        // the guard answers with a toast.
        press(R.id.updateFile);
        press(R.id.updateFile);
        assertEquals("กำลังตรวจสอบ...", ShadowToast.getTextOfLatestToast());
        BottomSheetDialog prompt = awaitPrompt();
        ShadowToast.reset();
        press(R.id.updateFile);
        assertEquals("กำลังตรวจสอบ...", ShadowToast.getTextOfLatestToast());
        // Closing the prompt releases the guard, so the next press prompts again.
        prompt.findViewById(R.id.close).performClick();
        press(R.id.updateFile);
        assertNotNull(awaitPrompt());
    }

    /** App(): bonus and limit through TimeAPI, ad unit ids, the forced-update dialog. */
    @Test
    public void appBlockSavesTimesAdsAndForcesNewerApp() throws Exception {
        launchUpdated();
        // The App block's bonus of 2 and limit of 24 reach TimePref.
        assertEquals(2, new TimePref(activity).getBonus());
        assertEquals(24, new TimePref(activity).getLimit());
        SharedPreferences sp = MainApplication.getSharedPreferences();
        JSONObject admob = copy().getJSONObject("App").getJSONObject("admob");
        // Each admob field is stored under its capitalised key; Inter and Reward are the keys the
        // interstitial and rewarded ad classes read.
        for (String[] k : new String[][]{{"Banner", "banner"}, {"Inter", "inter"}, {"Reward", "reward"}, {"Open", "open"}}) {
            assertEquals(admob.getString(k[1]), sp.getString(k[0], null));
        }

        JSONObject data = copy();
        // App.VersionCode 2 makes the update show the forced-update AlertDialog.
        data.getJSONObject("App").put("VersionCode", 2);
        host.configServer.setData(data);
        press(R.id.updateFile);
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), WAIT));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Drops activities started earlier, so getNextStartedActivity returns the one the positive
        // button starts.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals("ยกเลิก", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(50);
        // The positive button starts a chooser wrapping an intent whose data is the App block's
        // link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(data.getJSONObject("App").getString("link"),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    /** The chain when the server asks for Play Integrity: the update carries no made-up token. */
    @Test
    public void integrityAskedUpdateNeedsARealToken() throws Exception {
        activity = host.launch();
        settle();
        host.startServers();
        host.configServer.setData(copy().put("PlayIntegrity", true));
        press(R.id.load_server);
        // With PlayIntegrity asked and no project number set, the toast shows Volley's
        // AuthFailureError class name.
        assertToast("com.android.volley.AuthFailureError");
        // With a project number the app requests an integrity token, which fails here; the finally
        // block clears the property so later tests run without it.
        System.setProperty("lanlelio.playIntegrityProject", "123");
        try {
            ShadowToast.reset();
            press(R.id.load_server);
            assertTrue(host.until(() -> ShadowToast.getTextOfLatestToast() != null, WAIT));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Integrity API error"));
        } finally {
            System.clearProperty("lanlelio.playIntegrityProject");
        }
        // Neither failure left the reload screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_home).getVisibility());
    }

    private void launchUpdated() throws Exception {
        // Servers start before the launch, so the launch-time check loads the config and the home
        // profile group appears.
        host.startServers();
        activity = host.launch();
        assertTrue(host.until(() -> activity.findViewById(R.id.profile_group).getVisibility() == View.VISIBLE, WAIT));
        settle();
    }

    /** Waits until no check is in flight (the `updating` guard re-armed). */
    private void settle() throws Exception {
        Field updating = MainActivity.class.getDeclaredField("updating");
        updating.setAccessible(true);
        assertTrue(host.until(() -> {
            try {
                // true means the guard is re-armed and a new check may start.
                return Boolean.TRUE.equals(updating.get(activity));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, WAIT));
    }

    private void press(int id) {
        // performClick returns false when no click listener ran, so a missing listener fails here.
        assertTrue(activity.findViewById(id).performClick());
    }

    private void assertToast(String text) {
        // The wait's result is not asserted; after a timeout assertEquals reports the toast
        // actually shown.
        host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private BottomSheetDialog awaitPrompt() {
        assertTrue(host.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // update_dialog_root tells the update prompt apart from any other bottom sheet.
            return d instanceof BottomSheetDialog && d.isShowing() && d.findViewById(R.id.update_dialog_root) != null;
        }, WAIT));
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    /** A copy of the stubs' data file. */
    private JSONObject copy() throws Exception {
        return ConfigServer.readData(new File(ConfigServer.DEFAULT_DATA_FILE));
    }

    /** The served config with a newer version, one more AIS server and its release note. */
    private JSONObject newer(int version) throws Exception {
        JSONObject data = copy().put("ConfigVersion", version).put("ReleaseNotes", "- TH Free 9");
        JSONArray free = data.getJSONObject("Servers").getJSONArray("FREE");
        // The new entry copies FREE entry 0 through its JSON text, so renaming it leaves entry 0
        // unchanged.
        free.put(new JSONObject(free.getJSONObject(0).toString()).put("Name", "TH Free 9"));
        return data;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> items(int id) {
        Spinner spinner = activity.findViewById(id);
        List<String> names = new ArrayList<>();
        // A null adapter gives an empty list; JSONObject items are named by their Name field,
        // others by String.valueOf.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            names.add(item instanceof JSONObject ? ((JSONObject) item).optString("Name") : String.valueOf(item));
        }
        return names;
    }

    private String autoSelectText() {
        // Item 0 of the server spinner is the Auto Select entry; its ServerType holds the HTML
        // online-count text.
        return ((JSONObject) ((Spinner) activity.findViewById(R.id.serverSpins)).getAdapter().getItem(0))
                .optString("ServerType");
    }
}
