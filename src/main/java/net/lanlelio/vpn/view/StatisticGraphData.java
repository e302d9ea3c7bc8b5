package net.lanlelio.vpn.view;

import java.util.ArrayList;
import java.util.List;

/** The app-wide statistics behind the data-transfer graph. */
public class StatisticGraphData {
    private static final StatisticGraphData statisticData = new StatisticGraphData();

    private final DataTransferStats dataTransferStats = new DataTransferStats();
    private volatile boolean displayDataTransferStats;

    public static StatisticGraphData getStatisticData() {
        return statisticData;
    }

    /** Whether byte readings are kept for display; readings that arrive while off are dropped. */
    public void setDisplayDataTransferStats(boolean display) {
        displayDataTransferStats = display;
    }

    public DataTransferStats getDataTransferStats() {
        return dataTransferStats;
    }

    /**
     * The readings of one connection: the received and sent byte counts as they arrive (the last
     * MAX_POINTS of each) and whether it is connected.
     */
    public class DataTransferStats {
        public static final int MAX_POINTS = 60;

        private final List<Long> bytesReceived = new ArrayList<Long>();
        private final List<Long> bytesSent = new ArrayList<Long>();
        private boolean connected;

        /** Starts a connection's readings: clears the old ones. */
        public synchronized void startConnected() {
            bytesReceived.clear();
            bytesSent.clear();
            connected = true;
        }

        /** Ends the connection; its readings stay. */
        public synchronized void stop() {
            connected = false;
        }

        public synchronized void addBytesReceived(long bytes) {
            add(bytesReceived, bytes);
        }

        public synchronized void addBytesSent(long bytes) {
            add(bytesSent, bytes);
        }

        private void add(List<Long> points, long bytes) {
            if (!displayDataTransferStats) {
                return;
            }
            if (points.size() == MAX_POINTS) {
                points.remove(0);
            }
            points.add(bytes);
        }

        public synchronized List<Long> getBytesReceived() {
            return new ArrayList<Long>(bytesReceived);
        }

        public synchronized List<Long> getBytesSent() {
            return new ArrayList<Long>(bytesSent);
        }
    }
}
