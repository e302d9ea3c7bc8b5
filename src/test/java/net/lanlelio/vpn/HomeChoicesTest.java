/*
 * Drives the home screen of a launched MainActivity against the config that the automatic update
 * fetches at start-up, and checks what the status, network and server spinners store and show.
 * Each test calls start(), which launches the activity and polls until the server spinner's
 * adapter lists at least one name, so every choice is made on a loaded config. Tests that alter
 * the served config do so before start(). choose() and pickServer() make a selection and then
 * poll, with a time limit, for the rebuilt server list or the stored preference keys. Server rows
 * are read back as the adapter's JSONObject items, by their Name, and a row's text through
 * getDropDownView.
 */
package net.lanlelio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lanlelio.vpn.db.DataBaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ConfigServer;
import unnamed.ActivityUtil;

/**
 * The home screen's status, network and server choices, on the config that the automatic
 * update at start-up fetches from the config server stand-in and stores.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeChoicesTest {
    /** The FREE server lists under the networks AIS (["ais"]), TRUE ("true") and DTAC (["DTAC"]). */
    private static final String[] AIS = {"Auto Select", "TH Free 1", "SG Free 1"};
    /**
     * TRUE also equals the config's full FREE list, which is what shows once no network can be
     * read in networkListIsDecryptedOrReadPlainElseItsKeysAreCleared.
     */
    private static final String[] TRUE = {"Auto Select", "TH Free 1", "TH Free 2", "SG Free 1"};
    private static final String[] DTAC = {"Auto Select", "TH Free 2", "SG Free 1"};

    /**
     * Owns the stub servers and the activity controller; tearDown() stops it after every test.
     */
    private final AppHost host = new AppHost();
    private MainActivity activity;
    /**
     * The prefs from MainApplication.getSharedPreferences(), set by start(); the status choice is
     * read from the separate default prefs instead.
     */
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        // isRunning is static, so it is set back to false before each test and a value left by an
        // earlier test cannot carry into this one.
        MainActivity.isRunning = false;
        // The servers must be up before start() launches the app, since the start-up update
        // fetches the config from them.
        host.startServers();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void statusChoiceStoresItAndRebuildsTheServerList() {
        start();
        // Status row 1 lists only the VIP server, with no Auto Select row.
        choose(R.id.spinner_status, 1, "SG [VIP] 1");
        assertEquals("VIP", MainApplication.getDefSharedPreferences().getString("statusText", ""));
        // Back on row 0, the FREE list for network row 0 returns.
        choose(R.id.spinner_status, 0, AIS);
        assertEquals("FREE", MainApplication.getUtils().getStatus());
    }

    @Test
    public void networkChoiceStoresItsSettingsAndFiltersTheServers() {
        start();
        // ["DTAC"] meets "dtac, true" and ["ais","dtac","true"], not ["ais","true"].
        choose(R.id.networkSpins, 2, DTAC);
        // Each of these keys comes from the chosen network's entry, so choosing a network also
        // rewrites the stored tunnel settings.
        assertEquals("DTAC Direct", sp.getString("NetworkName", ""));
        assertEquals(2, sp.getInt("NetworkSpin", -1));
        assertEquals("DTAC เชื่อมต่อตรง", text(R.id.detail));
        assertEquals("direct.example", sp.getString("Direct", ""));
        assertEquals(2, sp.getInt("VPNMod", -1));
        assertEquals("UDP", sp.getString("ServerProtocol", ""));
    }

    @Test
    public void serverChoiceIsStoredAndComesBackAfterARestart() {
        start();
        // AIS lists Auto Select, TH Free 1, SG Free 1: row 2 is the third FREE server of the config.
        pickServer(2, "SG Free 1");
        // ServerSpin keeps the row and ServerHost the chosen server's host from the config.
        assertEquals(2, sp.getInt("ServerSpin", -1));
        assertEquals("203.0.113.20", sp.getString("ServerHost", ""));
        assertTrue(sp.getBoolean("WarnMsg", false));
        assertEquals("free-sg1", MainApplication.getUtils().userUDP());

        // restart() destroys the activity; the new one must restore row 2 from the stored
        // ServerSpin, which the poll waits for.
        restart();
        assertTrue(host.until(() -> spinner(R.id.serverSpins).getSelectedItemPosition() == 2, 10000));
        // The extra pump lets a late rebuild of the list finish, so the name check reads the final
        // adapter.
        host.pump(300);
        assertEquals("SG Free 1", names().get(spinner(R.id.serverSpins).getSelectedItemPosition()));
    }

    @Test
    public void serverLinesShowGroupTextElseServerTextElseTypeElseUnlimited() throws Exception {
        start();
        // These three lines are what the served config and its group entries give before anything
        // is removed.
        assertEquals("ว่างใช้งาน 71 เครื่อง", line(0));
        assertEquals("ฟรี", line(1));
        assertEquals("ว่าง 33 เครื่อง", line(2));
        // Without group entries the rows fall back to the server's own text, then its ServerType,
        // then the unlimited line.
        new DataBaseHelper(activity, "OnlineGroup").updateData("{}");
        assertEquals("ฟรี", line(1));
        assertEquals("ว่าง 33 เครื่อง", line(2));
        ((JSONObject) spinner(R.id.serverSpins).getAdapter().getItem(1)).remove("ServerType");
        assertEquals("ไม่จำกัดจำนวนใช้งาน", line(1));
    }

    @Test
    public void roundedPopupMarksTheChosenRowAndChoosesTheTouchedOne() {
        start();
        Spinner servers = spinner(R.id.serverSpins);
        // The tap opens the popup as a Dialog, which is then found as the latest shown one.
        touch(servers);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        List<View> rows = rows(popup);
        // Three rows, one per entry of the FREE list for network row 0.
        assertEquals(3, rows.size());
        // Row 0 is the selection at start, so only it carries the selected background.
        assertEquals(R.drawable.spinner_popup_row_selected, background(rows.get(0)));
        assertEquals(R.drawable.spinner_popup_row, background(rows.get(1)));

        // Clicking a row closes the popup and applies that row; the new ServerName in the prefs
        // shows the choice went through.
        rows.get(2).performClick();
        assertFalse(popup.isShowing());
        assertTrue(host.until(() -> "SG Free 1".equals(sp.getString("ServerName", "")), 5000));
        assertEquals(2, servers.getSelectedItemPosition());

        // A disabled spinner must not open a popup, so the latest dialog stays the one already
        // closed.
        servers.setEnabled(false);
        touch(servers);
        assertSame(popup, ShadowDialog.getLatestDialog());
    }

    /** Groups as array or text; an empty network list takes every server, an empty server list none. */
    @Test
    public void serverGroupsFilterTheServerList() throws Exception {
        // The served data is changed before start(), because start() is where the app fetches it.
        JSONObject data = host.configServer.getData();
        data.getJSONObject("Servers").getJSONArray("FREE")
                .put(new JSONObject().put("Name", "Open 1").put("ServerHost", "203.0.113.30")
                        .put("groups", new JSONArray()));
        // A network whose server_groups is the text "[]" rather than an array; it lands at row 4,
        // after the config's own four networks.
        data.getJSONArray("Networks").put(new JSONObject().put("Name", "Text").put("server_groups", "[]"));
        host.configServer.setData(data);
        start();
        // Open 1 has an empty groups array, so network row 0 leaves it out.
        assertEquals(Arrays.asList(AIS), names());
        choose(R.id.networkSpins, 3, "Auto Select", "TH Free 1", "TH Free 2", "SG Free 1", "Open 1"); // []
        // TRUE leaves Open 1 out as well; only networks with an empty server list take it.
        choose(R.id.networkSpins, 1, TRUE);
        choose(R.id.networkSpins, 4, "Auto Select", "TH Free 1", "TH Free 2", "SG Free 1", "Open 1"); // "[]"
    }

    /** Free slots summed over the listed servers; missing limits count as unlimited; never below 0. */
    @Test
    public void onlineSlotsMakeTheAutoSelectText() throws Exception {
        start();
        // TH Free 1 gets a limit written as the text "10" with 4 online; no other server has
        // figures.
        online("{\"TH Free 1\":{\"limit\":\"10\",\"online\":4}}");
        choose(R.id.networkSpins, 2, DTAC); // no figures
        // Neither TH Free 2 nor SG Free 1 has figures, so row 0 counts the 2 servers instead of
        // free slots and row 1 shows the unlimited line.
        assertEquals("พร้อมใช้งาน 2 เซิร์ฟเวอร์", line(0));
        assertEquals("ไม่จำกัดใช้งาน", line(1));
        choose(R.id.networkSpins, 0, AIS); // limit given as text
        // 10 − 4 = 6 free slots come from TH Free 1 alone; SG Free 1 has no entry, adds nothing to
        // the sum, and its row 2 shows the unlimited line.
        assertEquals("ว่างใช้งาน 6 เครื่อง", line(0));
        assertEquals("ไม่จำกัดใช้งาน", line(2));

        online("{\"TH Free 1\":{\"limit\":5,\"online\":9},\"SG Free 1\":{\"limit\":5,\"online\":2}}");
        choose(R.id.networkSpins, 1, TRUE); // 10 slots, 11 online
        // Limits and online counts are summed before subtracting: 5 + 5 = 10 against 9 + 2 = 11
        // gives −1, held at 0, so row 0 shows the full line although SG Free 1 alone still has 3
        // free.
        assertEquals("เซิร์ฟเวอร์เต็ม", line(0));

        online("{\"TH Free 1\":{\"limit\":5,\"online\":5},\"SG Free 1\":{\"limit\":5,\"online\":1}}");
        choose(R.id.networkSpins, 0, AIS);
        // 10 − (5 + 1) = 4 free slots.
        assertEquals("ว่างใช้งาน 4 เครื่อง", line(0));
        // Auto Select takes a server with a free slot: never the full TH Free 1.
        pickServer(1, "TH Free 1");
        // Row 1 is picked first so that row 0 is a new selection whose stored ServerName can be
        // told apart; Auto Select then stores SG Free 1, the server with free slots.
        pickServer(0, "SG Free 1");
    }

    /** The stored network list may be AES text or plain JSON; an unreadable list clears the network keys. */
    @Test
    public void networkListIsDecryptedOrReadPlainElseItsKeysAreCleared() throws Exception {
        // The key comes from ActivityUtil.getKey() on a plain Activity, so encrypting the served
        // Networks field needs no MainActivity.
        Activity plain = Robolectric.buildActivity(Activity.class).create().get();
        JSONObject data = host.configServer.getData();
        data.put("Networks", ConfigServer.encrypt(data.getJSONArray("Networks").toString(),
                ActivityUtil.getKey(plain)));
        host.configServer.setData(data);
        start();
        // The app decrypted the text: all four networks are listed and a Payload from the applied
        // network is stored.
        assertEquals(4, spinner(R.id.networkSpins).getAdapter().getCount());
        assertEquals("GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]", sp.getString("Payload", ""));

        // ConfigVersion is raised to 4 so the wait below can tell when the restarted app has
        // stored the new data; its Networks is plain JSON whose only entry is not an object.
        host.configServer.setData(data.put("ConfigVersion", 4).put("Networks", new JSONArray().put("x")));
        restart();
        assertTrue(host.until(() -> sp.getInt("CurrentConfigVersion", 0) == 4, 10000));
        host.pump(300);
        assertEquals(0, spinner(R.id.networkSpins).getAdapter().getCount());
        // Each network key must be gone, not left over from the earlier config.
        for (String key : new String[]{"NetworkName", "Payload", "VPNMod", "SquidPort", "WarningMsg"}) {
            assertFalse(key, sp.contains(key));
        }
        // With no network to filter by, the full FREE list shows, which equals TRUE.
        assertEquals(Arrays.asList(TRUE), names());
    }

    /**
     * Waits up to 15 s for the first server list, as the config update runs after launch, then
     * pumps 300 ms so later posted work settles.
     */
    private void start() {
        activity = host.launch();
        sp = MainApplication.getSharedPreferences();
        assertTrue(host.until(() -> names().size() > 0, 15000));
        host.pump(300);
    }

    private void restart() {
        // The old activity goes through pause, stop and destroy before a new one is launched.
        host.controller.pause().stop().destroy();
        activity = host.launch();
    }

    /** Chooses a status or network and waits for the server list that choice should rebuild. */
    private void choose(int spinnerId, int position, String... servers) {
        List<String> expected = Arrays.asList(servers);
        spinner(spinnerId).setSelection(position);
        // The result of until() is ignored so that on a timeout the assertEquals below reports the
        // list actually shown.
        host.until(() -> expected.equals(names()), 5000);
        assertEquals(expected, names());
    }

    private void pickServer(int row, String stored) {
        spinner(R.id.serverSpins).setSelection(row);
        // Both keys are polled: ServerSpin could already hold the row from before, while
        // ServerName must match the newly chosen server.
        assertTrue(host.until(() -> sp.getInt("ServerSpin", -1) == row
                && stored.equals(sp.getString("ServerName", "")), 5000));
    }

    private void online(String json) {
        // Rewrites the Online table that the server lines take their limit and online figures
        // from.
        new DataBaseHelper(activity, "Online").updateData(json);
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        SpinnerAdapter adapter = spinner(R.id.serverSpins).getAdapter();
        // A null adapter yields an empty list, which keeps start()'s poll waiting until the list
        // exists.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((JSONObject) adapter.getItem(i)).optString("Name"));
        }
        return names;
    }

    /** The online text that the server spinner's row shows. */
    private String line(int row) {
        Spinner servers = spinner(R.id.serverSpins);
        // A null convertView makes the adapter inflate a fresh row, so the text reflects the
        // item's data at this moment.
        View view = servers.getAdapter().getDropDownView(row, null, servers);
        return ((TextView) view.findViewById(R.id.serverType)).getText().toString();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same instant at (5, 5) inside the view make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static List<View> rows(Dialog popup) {
        // The popup's rows are the children of the single child of its ScrollView.
        ViewGroup list = (ViewGroup) find(popup.getWindow().getDecorView(), ScrollView.class);
        list = (ViewGroup) list.getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static View find(View view, Class<?> type) {
        // Searches depth-first, a parent before its children, and returns the first match or null.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int background(View row) {
        // The shadow reports which drawable resource the background was created from.
        return shadowOf(row.getBackground()).getCreatedFromResId();
    }
}
