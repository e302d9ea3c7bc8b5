package net.lanlelio.vpn.view;

/** Shared figure of the second data-transfer graph. */
public final class DataTransferGraph2 {
    /** Byte difference between the graph's last two points (0 until a graph sets it). */
    public static int byteDiff = 0;

    private DataTransferGraph2() {
    }
}
