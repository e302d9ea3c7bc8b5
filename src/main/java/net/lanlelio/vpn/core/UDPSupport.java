/*
 * Runs a native UDP tunnel helper as a child process and tracks whether it is up. The constructor
 * reads host, port, password, buffer and key settings from the shared Config and builds a worker
 * thread without starting it. startUdp starts that thread, which extracts the helper binary,
 * resolves the host, passes a JSON config on the command line and blocks until the process exits.
 * Output lines reach resultListener through StreamGobbler threads; a running message sets the
 * static flag and starts a watchdog that probes the local SOCKS port. stopUdp, the watchdog and
 * the worker's exit all clear that flag.
 */
package net.lanlelio.vpn.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import net.lanlelio.vpn.MainApplication;
import net.lanlelio.vpn.core.tunnelutils.CustomNativeLoader;
import net.lanlelio.vpn.core.tunnelutils.StreamGobbler;
import net.lanlelio.vpn.model.Config;

public class UDPSupport {
    private String estado;
    private static final String LOCAL_SOCKS_HOST = "127.0.0.1";
    public static final int LOCAL_SOCKS_PORT = 2080;
    /**
     * Three misses in a row span two sleeps, so with these values the helper is killed about 6 to
     * 7.5 seconds after the first failed probe.
     */
    private static final int PORT_CHECK_INTERVAL_MS = 3000;
    private static final int PORT_CHECK_TIMEOUT_MS = 500;
    private static final int PORT_CHECK_MAX_FAILURES = 3;
    /** How long each wait for the helper to exit lasts. */
    private static final long EXIT_TIMEOUT_MS = 1000;
    private Process udpProcess;
    private Thread udpService;
    /**
     * Static, so every new instance overwrites the host seen by all of them.
     */
    private static String udp_server;
    private Context context;
    private File filelib;
    private String lib;
    private String udp_up;
    private String udp_down;
    private String udp_auth;
    private String udp_buffer;
    /**
     * Given to the helper as its SOCKS listen address; it is the same endpoint the watchdog
     * probes.
     */
    private String udp_listen = LOCAL_SOCKS_HOST + ":" + LOCAL_SOCKS_PORT;
    private String udp_address;
    private String port;
    private String TAG;
    private String obfs;
    private Config mConfig;
    /**
     * Volatile and static because the worker, watchdog and gobbler threads write it while other
     * code reads it through isRunning().
     */
    private static volatile boolean isRunning;
    private Thread portWatchdog;
    /**
     * Volatile because the watchdog loop reads it while stopPortWatchdog writes it from another
     * thread.
     */
    private volatile boolean watchdogRunning = false;

    public UDPSupport(Context context) {
        estado = "";
        TAG = "UDPSupport";
        // Name of the helper binary, used both to look it up and as its file name under the app's
        // files directory.
        lib = new String(new byte[]{108, 105, 98, 104, 121, 115, 116, 101, 114, 105, 97});
        this.context = context;
        mConfig = MainApplication.getUtils();
        udp_server = mConfig.getHost();
        udp_buffer = mConfig.getUdpBuffer();
        udp_auth = mConfig.getUdpPass();
        port = mConfig.portUDP();
        obfs = mConfig.userUDP();
        udp_up = udp_down = "100";
        // Only creates the thread; nothing runs until startUdp.
        setUdpProcess();
    }

    public static boolean isRunning() {
        return isRunning;
    }

    public static void setIsRunning(boolean isRunning) {
        UDPSupport.isRunning = isRunning;
    }

    private void setUdpProcess() {
        udpService = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        filelib = CustomNativeLoader.loadNativeBinary(context, lib, new File(context.getFilesDir(), lib));
                        if (filelib != null) {
                            InetAddress address = InetAddress.getByName(udp_server);
                            String IP = address.getHostAddress();
                            udp_address = IP + ":" + port;
                            // Integer arithmetic: a buffer of "10" gives 25 and "3" gives 7; a
                            // non-numeric buffer throws here and the helper never starts.
                            udp_reconect = String.valueOf(5 * Integer.parseInt(udp_buffer) / 2);
                            // The same XOR result is used as the JSON obfs value and as the -s
                            // argument.
                            String obfsKey = xorWithKey(obfs);
                            // The two window sizes are inserted unquoted as JSON numbers, while
                            // the Mbps rates are quoted strings.
                            String jsonData = String.format("{\n  \"server\": \"%s\",\n  \"obfs\": \"%s\",\n  \"auth\": \"%s\",\n  \"UpMbps\": \"%s\",\n  \"DownMbps\": \"%s\",\n  \"socks5\": {\n    \"listen\": \"%s\"\n  },\n  \"insecure\": false,\n  \"recvwindowconn\": %s,\n  \"recvwindow\": %s\n}", udp_address, obfsKey, udp_auth, udp_up, udp_down, udp_listen, 16777216, 33554432);
                            String[] cmd = new String[]{filelib.getAbsolutePath(), "-s", obfsKey, "--config", jsonData};
                            // redirectErrorStream merges stderr into stdout, so every line arrives
                            // through stream and the error gobbler reads an empty stream.
                            udpProcess = new ProcessBuilder().command(cmd).redirectErrorStream(true).start();
                            stream = new StreamGobbler(udpProcess.getInputStream(), resultListener);
                            error = new StreamGobbler(udpProcess.getErrorStream(), resultListener);
                            stream.start();
                            error.start();
                            // Blocks until the helper exits; the finally below then stops the
                            // watchdog and clears the running flag.
                            udpProcess.waitFor();
                        } else {
                            throw new IOException("UDP bin not found");
                        }
                    } catch (Exception e) {
                    }
                } finally {
                    // Runs after a normal exit, a startup failure or an interrupt alike.
                    stopPortWatchdog();
                    setIsRunning(false);
                }
            }
        });
    }

    private StreamGobbler stream;
    private StreamGobbler error;
    private String udp_reconect;

    /** True while the process has not exited yet. */
    private boolean isProcessAlive(Process p) {
        if (p == null) {
            return false;
        }
        try {
            // exitValue throws IllegalThreadStateException while the process still runs, which
            // works at any API level.
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    private boolean isLocalSocksPortOpen() {
        Socket s = null;
        try {
            s = new Socket();
            // Success only means something accepts connections on that port; the socket is closed
            // straight away.
            s.connect(new InetSocketAddress(LOCAL_SOCKS_HOST, LOCAL_SOCKS_PORT), PORT_CHECK_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Exception e) {
                    /* ignore */
                }
            }
        }
    }

    private void startPortWatchdog() {
        // Keeps a second watchdog from starting while one is active.
        if (watchdogRunning) {
            return;
        }
        watchdogRunning = true;
        portWatchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                int consecutiveFailures = 0;
                while (watchdogRunning && !Thread.currentThread().isInterrupted()) {
                    // If the helper has already exited, stop watching without trying to kill it.
                    if (!isProcessAlive(udpProcess)) {
                        setIsRunning(false);
                        break;
                    }
                    if (isLocalSocksPortOpen()) {
                        consecutiveFailures = 0;
                    } else {
                        consecutiveFailures++;
                        // Any successful probe resets the counter, so only consecutive misses end
                        // the helper.
                        if (consecutiveFailures >= PORT_CHECK_MAX_FAILURES) {
                            setIsRunning(false);
                            killProcessQuietly(udpProcess);
                            break;
                        }
                    }
                    try {
                        Thread.sleep(PORT_CHECK_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the loop condition also sees it.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Cleared on every exit path so a later startPortWatchdog can create a new thread.
                watchdogRunning = false;
            }
        }, "UdpPortWatchdog");
        // Daemon, so this thread does not keep the process alive on its own.
        portWatchdog.setDaemon(true);
        portWatchdog.start();
    }

    private void stopPortWatchdog() {
        watchdogRunning = false;
        if (portWatchdog != null) {
            portWatchdog.interrupt();
            portWatchdog = null;
        }
    }

    private static void killProcessQuietly(Process p) {
        if (p == null) {
            return;
        }
        try {
            p.destroy();
            // The timed waitFor and destroyForcibly exist only from API 26; on older levels only
            // destroy is sent and nothing waits.
            if (Build.VERSION.SDK_INT >= 26) {
                // A stuck helper can block this call for about 2 seconds: up to 1000 ms after
                // destroy and up to 1000 ms after the forcible kill.
                if (!p.waitFor(EXIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    p.destroyForcibly();
                    p.waitFor(EXIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                }
            }
        } catch (Throwable t) { /* ignore */
        }
        // Each pipe is closed in its own try so one failure does not skip the others.
        try {
            p.getInputStream().close();
        } catch (Throwable t) { /* ignore */
        }
        try {
            p.getErrorStream().close();
        } catch (Throwable t) { /* ignore */
        }
        try {
            p.getOutputStream().close();
        } catch (Throwable t) { /* ignore */
        }
    }

    /**
     * XORs each char with a four-char key that repeats, so index 5 uses key[1]; 'A' (65) ^ 'Z'
     * (90) gives 27, and applying it twice restores the input. Null input throws.
     */
    public String xorWithKey(String input) {
        char[] key = {'Z', 'C', 'Q', 'V'};
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            result.append((char) (input.charAt(i) ^ key[i % key.length]));
        }
        return result.toString();
    }

    public void startUdp() {
        try {
            if (udpService != null) {
                // Thread.start throws on a second call and the catch absorbs it, so each instance
                // launches the helper at most once.
                udpService.start();
            }
        } catch (Exception e) {
            /* ignore */
        }
    }

    public void stopUdp() {
        setIsRunning(false);
        stopPortWatchdog();
        // Interrupting the worker makes its waitFor throw InterruptedException, so its finally
        // runs even if the process lingers.
        if (udpService != null) udpService.interrupt();
        if (stream != null) stream.interrupt();
        if (error != null) error.interrupt();
        killProcessQuietly(udpProcess);
        // Posted to the main looper one second later, so it overwrites any state a late output
        // line sets in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                estado = "desconectado";
            }
        }, 1000);
    }

    /**
     * Called on gobbler threads; the first matching branch wins, the first two checks are
     * case-sensitive and the last two compare lowercased text.
     */
    StreamGobbler.OnLineListener resultListener = new StreamGobbler.OnLineListener() {
        @Override
        public void onLine(String line) {
            if (line.contains("no recent network activity")) {
                estado = "conexionperdida";
            } else if (line.contains("authentication error")) {
                estado = "autenticacionfallida";
            } else if (line.toLowerCase().contains("zivpn udp running")) {
                // Only the change into "conectado" sets the flag and starts the watchdog; repeated
                // running lines do nothing more.
                if (!estado.equals("conectado")) {
                    setIsRunning(true);
                    startPortWatchdog();
                }
                estado = "conectado";
            } else if (line.toLowerCase().contains("network is unreachable")) {
                estado = "networkisunreachable";
            }
        }
    };
}
