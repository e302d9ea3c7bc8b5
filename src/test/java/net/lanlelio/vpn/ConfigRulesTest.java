/*
 * Robolectric test of how model.Config stores the chosen server and network in the shared
 * preferences. It feeds the Servers and Networks sections of the loopback config server's data
 * file as JSON strings, switches the status to VIP part way through, and checks the stored keys
 * after each parse.
 */
package net.lanlelio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import java.io.File;

import net.lanlelio.vpn.model.Config;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ConfigServer;

/** model.Config's rules for the chosen server and network, on the config as the update stores it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    /** FREE positions are shifted by "Auto Select", VIP ones are not; nothing is stored while running. */
    @Test
    public void chosenServerAndNetworkAreStoredUnlessTheTunnelRuns() throws Exception {
        Config config = MainApplication.getUtils();
        SharedPreferences sp = MainApplication.getSharedPreferences();
        JSONObject data = ConfigServer.readData(new File(ConfigServer.DEFAULT_DATA_FILE));
        String servers = data.getJSONObject("Servers").toString();
        String networks = data.getJSONArray("Networks").toString();

        // FREE position 1 is the first FREE entry because Auto Select holds position 0; that is
        // why position 0 throws JSONException instead of storing a server.
        config.parseSelectedServer(false, 1, servers);
        assertEquals("TH Free 1", sp.getString("ServerName", ""));
        try {
            config.parseSelectedServer(false, 0, servers);
            fail("FREE position 0 is Auto Select, no server");
        } catch (JSONException expected) {
        }
        // commit() writes the VIP status synchronously, so the next parse already reads it.
        MainApplication.getDefSharedPreferences().edit().putString("statusText", "VIP").commit();
        config.parseSelectedServer(false, 1, servers);
        assertEquals("JP [VIP] 1", sp.getString("ServerName", ""));
        assertEquals("198.51.100.20", config.getHost());
        // true marks the tunnel as running: even a different position leaves ServerName as stored.
        config.parseSelectedServer(true, 0, servers);
        assertEquals("JP [VIP] 1", sp.getString("ServerName", ""));

        // Same running rule for networks: nothing is stored, so Sni does not exist yet.
        config.parseSelectedNetwork(true, 1, networks, "key");
        assertFalse(sp.contains("Sni"));
        config.parseSelectedNetwork(false, 1, networks, "key");
        assertEquals("sni.example", sp.getString("Sni", ""));
        // -1 as default makes a missing VPNMod fail rather than match by chance.
        assertEquals(1, sp.getInt("VPNMod", -1));
    }
}
