/*
 * Tests the admin tweak path on a MainActivity brought up by MenuAndPrivacyTest.ready(): jomsss()
 * opens a passcode dialog whose unlock button leads to the tweak dialog, which saves into the
 * Network table and the network spinner. Dialogs are taken from ShadowDialog.getLatestDialog() and
 * their fields found by each TextInputLayout's hint or each RadioButton's text. The network
 * spinner's context menu offers edit, delete and a third item, with edit and delete enabled only
 * for custom entries. Tests match the table's JSON array against the spinner's adapter by
 * position.
 */
package net.lanlelio.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import net.lanlelio.vpn.db.DataBaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ActivityUtil;

/** Adding, generating, editing and deleting network tweaks. */
@RunWith(RobolectricTestRunner.class)
public class TweaksTest {
    private final AppHost host = new AppHost();
    private MainActivity a;
    private Spinner net;

    @Before
    public void setUp() throws Exception {
        MainActivity.isRunning = false;
        a = MenuAndPrivacyTest.ready(host);
        net = a.findViewById(R.id.networkSpins);
    }

    @After
    public void tearDown() {
        host.stop();
        // isRunning is static and connect() leaves it true, so it is cleared after each test.
        MainActivity.isRunning = false;
    }

    /** jomsss() with the passcode; returns the latest dialog after unlock. */
    private AlertDialog unlock(String passcode) {
        a.jomsss();
        AlertDialog pass = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pass.findViewById(R.id.admin_login)).setText(passcode);
        pass.findViewById(R.id.unlock).performClick();
        // Returns whichever dialog is latest after the click: the tweak dialog on success; callers
        // check isShowing() to detect a refusal.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first view of exactly this class (with this text or hint, when given) under root. */
    private static <T extends View> T find(View root, Class<T> type, String label) {
        // The label is a TextInputLayout's hint or a TextView's text; other views have none and
        // match only when label is null.
        String l = root instanceof TextInputLayout ? String.valueOf(((TextInputLayout) root).getHint())
                : root instanceof TextView ? ((TextView) root).getText().toString() : null;
        // The class must be equal, not just assignable, so a subclass never matches.
        if (root.getClass() == type && (label == null || label.equals(l))) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }

    private static TextInputLayout layout(AlertDialog d, String hint) {
        return find(d.getWindow().getDecorView(), TextInputLayout.class, hint);
    }

    private static EditText field(AlertDialog d, String hint) {
        return layout(d, hint).getEditText();
    }

    private void save(AlertDialog d, String mode) {
        // The mode is the text of the radio button to check, such as HTTP or SSL.
        find(d.getWindow().getDecorView(), RadioButton.class, mode).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(50);
    }

    private JSONArray table() throws Exception {
        // The stored Network rows, in the same order as the spinner's items.
        return new JSONArray(new DataBaseHelper(a, "Network").getData());
    }

    /** Adds a custom HTTP tweak through the admin entry, selects it and returns its position. */
    private int addCustom() {
        AlertDialog d = unlock("YOUR_ADMIN_PASSCODE");
        field(d, "Payload Name").setText("My Tweak");
        field(d, "Payload").setText("GET / HTTP/1.1");
        save(d, "HTTP");
        // A new tweak is appended, so it is the spinner's last row.
        int last = net.getAdapter().getCount() - 1;
        net.setSelection(last);
        host.pump(50);
        return last;
    }

    /** Opens the network spinner's context menu; returns its items. */
    private MenuItem[] contextMenu(android.app.AlertDialog[] shown) {
        a.openContextMenu(net);
        // Robolectric shows the context menu as an AlertDialog; the array carries that dialog back
        // so a test can click its items.
        shown[0] = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        MenuItem[] items = new MenuItem[3];
        // Item 0 is edit and item 1 delete, as the tests click them.
        for (int i = 0; i < 3; i++) items[i] = (MenuItem) shown[0].getListView().getAdapter().getItem(i);
        return items;
    }

    @Test
    public void addWithPasscodeAppendsACustomNetwork() throws Exception {
        int before = net.getAdapter().getCount();
        assertEquals(before, addCustom());
        // The table row at the old count is the new entry, matching the spinner row at the same
        // position.
        JSONObject added = table().getJSONObject(before);
        assertEquals("Custom Payload", added.getString("Info"));
        assertEquals("GET / HTTP/1.1", added.getString("Payload"));
        // HTTP mode stores VPNMod 0.
        assertEquals(0, added.getInt("VPNMod"));
        assertEquals("My Tweak", ((JSONObject) net.getAdapter().getItem(before)).getString("Name"));
    }

    @Test
    public void addRefusesWrongPasscodeAndARunningTunnel() {
        assertFalse(unlock("1234").isShowing());
        assertEquals("Wrong Admin Passcode", ShadowToast.getTextOfLatestToast());
        // adminPasscode is static, so the finally puts it back for later tests.
        String setting = ActivityUtil.adminPasscode;
        ActivityUtil.adminPasscode = null; // without the setting no passcode opens the dialog
        try {
            assertFalse(unlock("YOUR_ADMIN_PASSCODE").isShowing());
        } finally {
            ActivityUtil.adminPasscode = setting;
        }
        MenuAndPrivacyTest.connect(host, a);
        // With the tunnel up, even the right passcode is turned away with a toast.
        unlock("YOUR_ADMIN_PASSCODE");
        assertEquals("Disconnect the vpn to add tweaks.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void generatorWritesAPayloadIntoTheDialog() {
        AlertDialog tweak = unlock("YOUR_ADMIN_PASSCODE");
        EditText payload = field(tweak, "Payload");
        find(layout(tweak, "Payload"), ImageView.class, null).performClick(); // the generator button
        AlertDialog generator = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(tweak, generator);
        generator.findViewById(R.id.buttonGenerate).performClick(); // no inject URL: nothing written
        assertTrue(generator.isShowing());
        assertEquals("", payload.getText().toString());

        ((EditText) generator.findViewById(R.id.editTextInjectUrl)).setText("bug.example.com");
        ((Spinner) generator.findViewById(R.id.spinnerRequestMethod)).setSelection(4); // CONNECT
        ((Spinner) generator.findViewById(R.id.spinnerInjectMethod)).setSelection(1); // Front Inject
        generator.findViewById(R.id.buttonGenerate).performClick();
        assertFalse(generator.isShowing());
        // Front Inject puts a GET request for the inject URL ahead of the CONNECT request to
        // bug.example.com:80, with CRLF line ends and a blank line after each request.
        assertEquals("GET http://bug.example.com HTTP/1.1\r\nHost: bug.example.com\r\n\r\n"
                + "CONNECT bug.example.com:80 HTTP/1.1\r\nHost: bug.example.com\r\n\r\n", payload.getText().toString());
    }

    @Test
    public void editFillsTheDialogAndSaveReplacesTheEntry() throws Exception {
        int pos = addCustom();
        android.app.AlertDialog[] menu = new android.app.AlertDialog[1];
        // Edit is enabled because the selected row is the custom tweak.
        assertTrue(contextMenu(menu)[0].isEnabled());
        shadowOf(menu[0]).clickOnItem(0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("My Tweak", field(edit, "Payload Name").getText().toString());
        assertEquals("GET / HTTP/1.1", field(edit, "Payload").getText().toString());

        field(edit, "SNI Hostname").setText("sni.test");
        save(edit, "SSL");
        JSONObject entry = table().getJSONObject(pos);
        // The length is unchanged since the add, so saving replaced the entry instead of appending
        // one.
        assertEquals(pos + 1, table().length());
        assertEquals(1, entry.getInt("VPNMod"));
        assertEquals("sni.test", entry.getString("Sni"));
        // Switching to SSL stores VPNMod 1, the SNI host, and an empty Payload.
        assertEquals("", entry.getString("Payload"));
    }

    @Test
    public void deleteRemovesTheEntryFromTableAndSpinner() throws Exception {
        int pos = addCustom();
        android.app.AlertDialog[] menu = new android.app.AlertDialog[1];
        assertTrue(contextMenu(menu)[1].isEnabled());
        shadowOf(menu[0]).clickOnItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm dialog's positive button deletes; the pump lets the spinner rebuild.
        host.pump(50);
        // Both counts fall back to pos, which was the count before the add.
        assertEquals(pos, table().length());
        assertEquals(pos, net.getAdapter().getCount());
        assertFalse(table().toString().contains("Custom Payload"));
    }

    @Test
    public void nonCustomNetworkShowsEditAndDeleteDisabled() {
        // Row 0 is a network from the served config, not a custom one.
        net.setSelection(0);
        host.pump(50);
        MenuItem[] items = contextMenu(new android.app.AlertDialog[1]);
        assertFalse(items[0].isEnabled());
        assertFalse(items[1].isEnabled());
        // The third item stays enabled for a config network too.
        assertTrue(items[2].isEnabled());
    }
}
