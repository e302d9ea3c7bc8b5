/*
 * Drains an input stream line by line on its own thread, adding each line to a list, passing it to
 * a listener, or both. Each constructor sets one target and leaves the other null. The loop stops
 * at end of stream or on a read error, and the reader is then closed.
 */
package net.lanlelio.vpn.core.tunnelutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamGobbler extends Thread {

    private final BufferedReader reader;
    private OnLineListener listener;
    private List<String> writer;

    public StreamGobbler(InputStream is, List<String> writer) {
        reader = new BufferedReader(new InputStreamReader(is));
        this.writer = writer;
    }


    public StreamGobbler(InputStream is, OnLineListener listener) {
        reader = new BufferedReader(new InputStreamReader(is));
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            String line;
            // readLine blocks, so an interrupt does not end this loop; only end of stream or an
            // IOException does.
            while ((line = reader.readLine()) != null) {
                if (writer != null) {
                    // The list is filled from this thread, so callers reading it meanwhile need
                    // their own synchronization.
                    writer.add(line);
                }
                if (listener != null) {
                    listener.onLine(line);
                }
            }
        } catch (IOException e) {
            // ignore
        }
        try {
            reader.close();
        } catch (IOException e) {
            // ignore
        }
    }

    public interface OnLineListener {
        void onLine(String line);
    }
}
