/*
 * Calls MainActivity's public entry points directly on a launched activity, without the stub
 * servers, and checks the shared state they feed: the StatisticGraphData transfer stats, the
 * status TextView, the StoredData traffic lists, and the profile files and list of the VPN
 * service. Notification permission is granted before each launch.
 */
package net.lanlelio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.TrafficStats;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import net.lanlelio.vpn.db.DataBaseHelper;
import net.lanlelio.vpn.util.StoredData;
import net.lanlelio.vpn.view.StatisticGraphData;
import net.openvpn.openvpn.OpenVPNService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The public calls and listener callbacks that callers outside the tree use. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Granted before launch so start-up runs as it does where the app may post notifications.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void updateByteCountFeedsTheTransferStatistics() {
        activity.updateByteCount(5000L, 700L, 50L, 7L);
        StatisticGraphData.DataTransferStats stats = StatisticGraphData.getStatisticData().getDataTransferStats();
        assertEquals(5000L, last(stats.getBytesReceived()));
        assertEquals(700L, last(stats.getBytesSent()));
    }

    @Test
    public void onLogReceivedShowsTheLineInTheStatusLine() {
        activity.onLogReceived("Injecting payload");
        // The status line is checked after half a second of main-looper time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Injecting payload", ((TextView) activity.findViewById(R.id.statuss)).getText().toString());
    }

    @Test
    public void trafficListsTakeThisAppsByteTotals() {
        // setZero() resets StoredData so each append below can be read back as the last entry.
        StoredData.setZero();
        activity.getData();
        assertEquals(TrafficStats.getUidRxBytes(Process.myUid()), last(StoredData.downloadList));
        assertEquals(TrafficStats.getUidTxBytes(Process.myUid()), last(StoredData.uploadList));
        activity.storedData(11L, 22L); // (upload, download)
        assertEquals(22L, last(StoredData.downloadList));
        activity.storedData2(33L, 44L); // (download, upload)
        assertEquals(44L, last(StoredData.uploadList));
        activity.getData2();
        assertEquals(TrafficStats.getUidRxBytes(Process.myUid()), StoredData.downloadSpeed);
        // The lists stay at LIST_SIZE entries, so each append drops the oldest one.
        assertEquals(StoredData.LIST_SIZE, StoredData.downloadList.size());
        // After storedData's 11 came storedData2's 44 and getData2's total, so 11 sits third from
        // the end.
        assertEquals(11L, (long) StoredData.uploadList.get(StoredData.LIST_SIZE - 3));
    }

    @Test
    public void loadProfilesWritesOneFilePerServerAndAsksTheEngineToReload() throws Exception {
        // FREE holds three servers, one with "../" in its name and one with a lowercase protocol;
        // VIP holds one more that the current status excludes.
        new DataBaseHelper(activity, "ConfigsData").insertData("{\"OpenVpnTCPPort\":\"443\",\"OpenVpnUDPPort\":\"1194\","
                + "\"ConfigCertOvpn\":\"<ca>x</ca>\",\"Servers\":{\"FREE\":["
                + "{\"Name\":\"TH Free 1\",\"ServerHost\":\"203.0.113.10\",\"ServerProtocol\":\"TCP\"},"
                + "{\"Name\":\"../../SG [X]\",\"ServerHost\":\"203.0.113.9\",\"ServerProtocol\":\"TCP\"},"
                + "{\"Name\":\"JP [VIP] 2\",\"ServerHost\":\"198.51.100.2\",\"ServerProtocol\":\"udp\"}],"
                + "\"VIP\":[{\"Name\":\"VIP only\",\"ServerHost\":\"h\",\"ServerProtocol\":\"TCP\"}]}}");
        activity.loadProfiles();
        File files = activity.getFilesDir();
        // TCP takes OpenVpnTCPPort, the lowercase "udp" takes OpenVpnUDPPort and is written as
        // given, and in the file names spaces become hyphens while brackets are dropped.
        assertEquals("proto TCP\nremote 203.0.113.10 443\n<ca>x</ca>", read(new File(files, "TH-Free-1.ovpn")));
        assertEquals("proto udp\nremote 198.51.100.2 1194\n<ca>x</ca>", read(new File(files, "JP-VIP-2.ovpn")));
        // The "../" name must not create a file two directories above the files directory.
        assertFalse(new File(files, "../../SG-X.ovpn").exists());
        // The service's profile list is read after a pump, as the reload is not done by the time
        // loadProfiles() returns.
        host.pump(100);
        List<String> names = new ArrayList<String>();
        for (OpenVPNService.Profile p : host.service.get_profile_list()) names.add(p.get_name());
        assertEquals(List.of("JP-VIP-2", "TH-Free-1"), names); // the current status (FREE) only
    }

    private static long last(List<Long> list) {
        return list.get(list.size() - 1);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
