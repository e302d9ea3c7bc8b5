package net.lanlelio.vpn.model;

import android.content.SharedPreferences;

import net.lanlelio.vpn.util.AEScrypt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chosen status, network and server. The network's and the server's settings are copied into
 * the app preferences ("sp") when chosen, and the connection (UDP helper included) reads them
 * from there.
 *
 * Server entries (config "Servers", one array per status) carry Name, ServerHost, WarnMsg,
 * Torrent and the UDP helper's UdpPort, UdpUser (its obfuscation text), UdpPass and UdpBuffer.
 */
public class Config {
    private static final String DEFAULT_TYPE = "[{\"name\":\"FREE\"},{\"name\":\"VIP\"}]";

    /** Network settings stored under the same key as in the network entry. */
    private static final String[] NETWORK_TEXT_KEYS = {
            "Info", "Payload", "Sni", "Direct", "ServerProtocol", "SquidHost", "SquidPort",
            "SecuredShellPort", "SecuredShellDropbearPort", "SecuredShellSSLPort",
            "OpenVpnTCPPort", "OpenVpnUDPPort", "OpenVpnSSLPort", "OpenVpnAddLine", "WarningMsg"
    };
    private static final String[] NETWORK_INT_KEYS = {"VPNMod", "VPNTunMod"};
    private static final String[] SERVER_TEXT_KEYS = {
            "ServerHost", "UdpPort", "UdpUser", "UdpPass", "UdpBuffer"
    };

    private final SharedPreferences sp;
    private final SharedPreferences defsp;

    public Config(SharedPreferences sp, SharedPreferences defsp) {
        this.sp = sp;
        this.defsp = defsp;
    }

    /** The status list stored under ConfigType, e.g. [{"name":"FREE"},{"name":"VIP"}]. */
    public JSONArray getType() throws JSONException {
        return new JSONArray(sp.getString("ConfigType", DEFAULT_TYPE));
    }

    /** The chosen status name; FREE until the status spinner stores one. */
    public String getStatus() {
        return defsp.getString("statusText", "FREE");
    }

    /**
     * Stores the settings of the network at position. networkData is the network array, AES text
     * opened with key or plain JSON. Nothing is stored while the tunnel runs.
     */
    public void parseSelectedNetwork(boolean isRunning, int position, String networkData, String key)
            throws JSONException {
        if (isRunning) {
            return;
        }
        JSONArray networks;
        try {
            networks = new JSONArray(AEScrypt.decrypt(networkData, key));
        } catch (Exception e) {
            networks = new JSONArray(networkData);
        }
        JSONObject network = networks.getJSONObject(position);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("NetworkName", network.optString("Name", ""));
        for (String name : NETWORK_TEXT_KEYS) {
            editor.putString(name, network.optString(name, ""));
        }
        for (String name : NETWORK_INT_KEYS) {
            editor.putInt(name, network.optInt(name, 0));
        }
        editor.commit();
    }

    /** Removes the network selection and every setting parseSelectedNetwork stores for it. */
    public void clearSelectedNetwork() {
        SharedPreferences.Editor editor = sp.edit().remove("NetworkName");
        for (String name : NETWORK_TEXT_KEYS) {
            editor.remove(name);
        }
        for (String name : NETWORK_INT_KEYS) {
            editor.remove(name);
        }
        editor.apply();
    }

    /**
     * Stores the settings of the server at sourcePosition in the current status's array of the
     * Servers object. For FREE, position 0 is "Auto Select" and server i stands at i + 1, so 0
     * names no server and throws. Nothing is stored while the tunnel runs.
     */
    public void parseSelectedServer(boolean isRunning, int sourcePosition, String serverData)
            throws JSONException {
        if (isRunning) {
            return;
        }
        String status = getStatus();
        JSONArray servers = new JSONObject(serverData).getJSONArray(status);
        JSONObject server = servers.getJSONObject(status.equals("FREE") ? sourcePosition - 1 : sourcePosition);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ServerName", server.optString("Name", ""));
        for (String name : SERVER_TEXT_KEYS) {
            editor.putString(name, server.optString(name, ""));
        }
        editor.putBoolean("WarnMsg", server.optBoolean("WarnMsg", false));
        editor.putBoolean("Torrent", server.optBoolean("Torrent", false));
        editor.commit();
    }

    /** The chosen server's host. */
    public String getHost() {
        return sp.getString("ServerHost", "");
    }

    /** The UDP helper's buffer figure (a number as text). */
    public String getUdpBuffer() {
        return sp.getString("UdpBuffer", "");
    }

    /** The UDP helper's auth text. */
    public String getUdpPass() {
        return sp.getString("UdpPass", "");
    }

    /** The chosen server's UDP port. */
    public String portUDP() {
        return sp.getString("UdpPort", "");
    }

    /** The UDP helper's obfuscation text. */
    public String userUDP() {
        return sp.getString("UdpUser", "");
    }
}
