// Stand-in for the VPN engine's service: a device needs a tun interface and a native core to run a
// tunnel, neither of which is here. Written from how MainActivity and OpenVPNClientBase call it:
// it holds the .ovpn profiles the app writes into its files folder, answers the connect,
// disconnect, ADD_PROFILE and delete-profile intents with the engine's events and log lines, and
// counts the duration and the bytes of a connection from a clock.
package net.openvpn.openvpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import net.lanlelio.vpn.R;

public class OpenVPNService extends Service {
    public static final String ACTION_CONNECT = "net.openvpn.openvpn.CONNECT";
    public static final String ACTION_DISCONNECT = "net.openvpn.openvpn.DISCONNECT";
    public static final String ACTION_ADD_PROFILE = "net.openvpn.openvpn.ADD_PROFILE";
    public static final String ACTION_DELETE_PROFILE = "net.openvpn.openvpn.DELETE_PROFILE";
    public static final String EXTRA_PROFILE = "net.openvpn.openvpn.PROFILE";
    public static final String EXTRA_STOP_SERVICE = "net.openvpn.openvpn.STOP_SERVICE";

    /** Profiles are the files of this suffix in the app's files folder, named by the rest. */
    public static final String PROFILE_SUFFIX = ".ovpn";
    /** Bytes counted per second of connection while connected (no real traffic flows here). */
    public static final long BYTES_IN_PER_SEC = 4096;
    public static final long BYTES_OUT_PER_SEC = 1024;

    /** Receives the engine's events and log lines (the bound activity). */
    public interface EventReceiver {
        void event(EventMsg msg);

        void log(LogMsg msg);
    }

    /** Local binder: the bound client reaches the service object itself. */
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /** An engine event: a status string id, how prominently to show it, and its flags. */
    public static class EventMsg {
        /** Flag of profile-management events (profile list changed, UI reset). */
        public static final int F_PROF_MANAGE = 8;

        public int flags;
        public int res_id;
        /** 0: not shown in the status line; 1 or more: shown. */
        public int priority;
        public String info = "";
        /** A profile the UI should switch to, or null. */
        public String profile_override;
        /** The context that sent this event, when it was reflected back to its sender. */
        Context reflected_from;

        public EventMsg(int res_id, int priority, int flags, String info) {
            this.res_id = res_id;
            this.priority = priority;
            this.flags = flags;
            this.info = info;
        }

        /** True when context itself sent this event. */
        public boolean is_reflected(Context context) {
            return reflected_from != null && reflected_from == context;
        }

        public static EventMsg disconnected() {
            return new EventMsg(R.string.disconnected, 1, 0, "");
        }
    }

    public static class LogMsg {
        public String line;

        public LogMsg(String line) {
            this.line = line;
        }
    }

    public static class ConnectionStats {
        /** Seconds connected. */
        public int duration;
        public long bytes_in;
        public long bytes_out;
    }

    /** One .ovpn profile. */
    public static class Profile {
        private final String name;
        private final String content;

        Profile(String name, String content) {
            this.name = name;
            this.content = content;
        }

        public String get_name() {
            return name;
        }

        /** True when the profile connects without a username and password. */
        public boolean get_autologin() {
            return !content.contains("auth-user-pass");
        }

        /** True when the profile asks a static challenge question. */
        public boolean challenge_defined() {
            return content.contains("static-challenge");
        }

        /** No-op: this engine never receives a dynamic challenge, so there is none to clear. */
        public void reset_dynamic_challenge() {
        }
    }

    public static class ProfileList extends ArrayList<Profile> {
        /** The profile named name, or null. */
        public Profile get_profile_by_name(String name) {
            for (Profile p : this) {
                if (p.get_name().equals(name)) {
                    return p;
                }
            }
            return null;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final ArrayList<EventReceiver> clients = new ArrayList<EventReceiver>();
    private ProfileList profiles = new ProfileList();
    private Profile current_profile;
    private boolean active;
    /** elapsedRealtime when the connection came up; 0 while not connected. */
    private long connected_at;
    private EventMsg last_event;
    private EventMsg last_event_prof_manage;

    @Override
    public void onCreate() {
        super.onCreate();
        load_profiles();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CONNECT.equals(action)) {
            connect(intent.getStringExtra(EXTRA_PROFILE));
        } else if (ACTION_DISCONNECT.equals(action)) {
            disconnect();
            if (intent.getBooleanExtra(EXTRA_STOP_SERVICE, false)) {
                stopSelf();
            }
        } else if (ACTION_ADD_PROFILE.equals(action)) {
            load_profiles();
            send_event(new EventMsg(R.string.profile_import_success, 0, EventMsg.F_PROF_MANAGE, ""));
        } else if (ACTION_DELETE_PROFILE.equals(action)) {
            String name = intent.getStringExtra(EXTRA_PROFILE);
            boolean deleted = new File(getFilesDir(), name + PROFILE_SUFFIX).delete();
            load_profiles();
            send_event(new EventMsg(deleted ? R.string.profile_delete_success : R.string.profile_delete_failed,
                    0, EventMsg.F_PROF_MANAGE, name));
        }
        return START_NOT_STICKY;
    }

    public void client_attach(EventReceiver client) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
    }

    public void client_detach(EventReceiver client) {
        clients.remove(client);
    }

    public synchronized boolean is_active() {
        return active;
    }

    public synchronized ProfileList get_profile_list() {
        return profiles;
    }

    public synchronized Profile get_current_profile() {
        return current_profile;
    }

    public EventMsg get_last_event() {
        return last_event;
    }

    public EventMsg get_last_event_prof_manage() {
        return last_event_prof_manage;
    }

    /** Duration and bytes since the connection came up; zeros while it is not up. */
    public synchronized ConnectionStats get_connection_stats() {
        ConnectionStats stats = new ConnectionStats();
        if (connected_at != 0) {
            long ms = SystemClock.elapsedRealtime() - connected_at;
            stats.duration = (int) (ms / 1000);
            stats.bytes_in = ms * BYTES_IN_PER_SEC / 1000;
            stats.bytes_out = ms * BYTES_OUT_PER_SEC / 1000;
        }
        return stats;
    }

    /**
     * Hands an event to every client and keeps it as the last one of its kind (profile-management
     * events apart from the others).
     */
    public void send_event(EventMsg msg) {
        if ((msg.flags & EventMsg.F_PROF_MANAGE) != 0) {
            last_event_prof_manage = msg;
        } else {
            last_event = msg;
        }
        for (EventReceiver client : new ArrayList<EventReceiver>(clients)) {
            client.event(msg);
        }
    }

    private void send_log(String line) {
        LogMsg msg = new LogMsg(line + "\n");
        for (EventReceiver client : new ArrayList<EventReceiver>(clients)) {
            client.log(msg);
        }
    }

    /** Connects a held profile: thread up, connecting, connected. An unknown name is an error. */
    private void connect(String name) {
        Profile profile = get_profile_list().get_profile_by_name(name);
        if (profile == null) {
            send_event(new EventMsg(R.string.profile_not_found, 1, 0, name != null ? name : ""));
            return;
        }
        if (is_active()) {
            disconnect();
        }
        synchronized (this) {
            current_profile = profile;
            active = true;
        }
        send_event(new EventMsg(R.string.core_thread_active, 0, 0, ""));
        send_log("OpenVPN Start");
        send_event(new EventMsg(R.string.connecting, 1, 0, ""));
        send_log("EVENT: RESOLVE");
        send_log("EVENT: WAIT");
        send_log("EVENT: GET_CONFIG");
        send_log("EVENT: ASSIGN_IP");
        synchronized (this) {
            connected_at = SystemClock.elapsedRealtime();
        }
        send_log("EVENT: CONNECTED " + name);
        send_event(new EventMsg(R.string.connected, 1, 0, name));
    }

    private void disconnect() {
        if (!is_active()) {
            return;
        }
        synchronized (this) {
            active = false;
            connected_at = 0;
        }
        send_log("EVENT: DISCONNECTED");
        send_event(new EventMsg(R.string.disconnected, 1, 0, ""));
        send_log("OpenVPN Stop");
        send_event(new EventMsg(R.string.core_thread_inactive, 0, 0, ""));
    }

    /** Reads the profile files of the files folder, in name order. */
    private void load_profiles() {
        ProfileList list = new ProfileList();
        File[] files = getFilesDir().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String fname = f.getName();
                if (f.isFile() && fname.endsWith(PROFILE_SUFFIX)) {
                    try {
                        list.add(new Profile(fname.substring(0, fname.length() - PROFILE_SUFFIX.length()), read(f)));
                    } catch (IOException e) {
                        // an unreadable file is no profile
                    }
                }
            }
        }
        synchronized (this) {
            profiles = list;
        }
    }

    private static String read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
