package net.lanlelio.vpn.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import net.lanlelio.vpn.R;
import net.lanlelio.vpn.core.UDPSupport;

/**
 * Wi-Fi share screen (layout wifi_share), opened from MainActivity.wifi(View) while connected:
 * shows the proxy address and port that devices on this phone's hotspot enter.
 */
public class ProxySettings extends AppCompatActivity {
    /** Interface name prefixes of the hotspot, then of Wi-Fi, in the order they are tried. */
    private static final String[] WIFI_PREFIXES = {"ap", "swlan", "wlan"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_share);
        TextView ip = findViewById(R.id.ip_layout);
        TextView port = findViewById(R.id.textport);
        String address = getHotspotAddress();
        ip.setText(address != null ? address : "ไม่พบฮอตสปอต");
        port.setText(String.valueOf(UDPSupport.LOCAL_SOCKS_PORT));
    }

    /** The IPv4 address of the first up hotspot/Wi-Fi interface, or null when there is none. */
    static String getHotspotAddress() {
        try {
            for (String prefix : WIFI_PREFIXES) {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!nif.isUp() || nif.isLoopback() || !nif.getName().startsWith(prefix)) {
                        continue;
                    }
                    for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                        if (addr instanceof Inet4Address) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
