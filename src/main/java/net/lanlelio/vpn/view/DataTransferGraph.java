package net.lanlelio.vpn.view;

/** Holds the point type of the data-transfer graph. */
public final class DataTransferGraph {

    private DataTransferGraph() {
    }

    /** One point of the graph: upload and download bytes, each at its x position. */
    public static class GraphData {
        private int up;
        private int upX;
        private int down;
        private int downX;

        public void setUp(int bytes, int x) {
            up = bytes;
            upX = x;
        }

        public void setDown(int bytes, int x) {
            down = bytes;
            downX = x;
        }
    }
}
