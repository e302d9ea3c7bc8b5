package net.lanlelio.vpn.util;

import android.net.TrafficStats;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/** Reads this app's traffic totals. */
public class RetrieveData {

    /**
     * This app's received and sent byte totals since boot, in that order. Each is
     * TrafficStats.UNSUPPORTED (-1) where the device keeps no count.
     */
    public static List<Long> findData() {
        int uid = Process.myUid();
        List<Long> data = new ArrayList<Long>();
        data.add(TrafficStats.getUidRxBytes(uid));
        data.add(TrafficStats.getUidTxBytes(uid));
        return data;
    }
}
