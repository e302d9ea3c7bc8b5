package net.lanlelio.vpn.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The traffic figures shown as lists: the latest download and upload readings and the last
 * LIST_SIZE of each. MainActivity drops the oldest reading and appends the newest, so the lists
 * keep their length once setZero has filled them.
 */
public class StoredData {
    public static final int LIST_SIZE = 60;

    /** True once setZero has filled the lists. */
    public static boolean isSetData = false;
    public static long downloadSpeed = 0;
    public static long uploadSpeed = 0;
    public static List<Long> downloadList = new ArrayList<Long>();
    public static List<Long> uploadList = new ArrayList<Long>();

    /** Zeroes the readings and fills both lists with LIST_SIZE zeros. */
    public static void setZero() {
        downloadSpeed = 0;
        uploadSpeed = 0;
        downloadList.clear();
        uploadList.clear();
        for (int i = 0; i < LIST_SIZE; i++) {
            downloadList.add(0L);
            uploadList.add(0L);
        }
        isSetData = true;
    }
}
