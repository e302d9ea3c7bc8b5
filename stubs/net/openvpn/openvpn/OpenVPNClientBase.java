// Stand-in for the VPN engine's client activity base: written from how MainActivity extends it.
// It binds to the stand-in OpenVPNService through its local binder, receives the service's events
// and log lines, asks it for state, and sends it the connect, disconnect and delete-profile
// intents.
package net.openvpn.openvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import net.lanlelio.vpn.R;

public abstract class OpenVPNClientBase extends AppCompatActivity implements OpenVPNService.EventReceiver {

    /** Called back with the private key alias once it is resolved (null: none). */
    public interface EpkiPost {
        void post_dispatch(String alias);
    }

    /** The bound service, or null while not bound. Read from the stats timer thread too. */
    private volatile OpenVPNService service;
    private boolean bind_requested;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A host that hands no local binder (e.g. null) leaves the activity unbound.
            if (!(binder instanceof OpenVPNService.LocalBinder)) {
                return;
            }
            service = ((OpenVPNService.LocalBinder) binder).getService();
            service.client_attach(OpenVPNClientBase.this);
            post_bind();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** Called once the service is bound. */
    public abstract void post_bind();

    public void doBindService() {
        bind_requested = bindService(new Intent(this, OpenVPNService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void doUnbindService() {
        OpenVPNService s = service;
        if (s != null) {
            s.client_detach(this);
        }
        service = null;
        if (bind_requested) {
            unbindService(connection);
            bind_requested = false;
        }
    }

    public boolean is_active() {
        OpenVPNService s = service;
        return s != null && s.is_active();
    }

    /** The running connection's stats, or null while not bound. */
    public OpenVPNService.ConnectionStats get_connection_stats() {
        OpenVPNService s = service;
        return s != null ? s.get_connection_stats() : null;
    }

    public OpenVPNService.EventMsg get_last_event() {
        OpenVPNService s = service;
        return s != null ? s.get_last_event() : null;
    }

    public OpenVPNService.EventMsg get_last_event_prof_manage() {
        OpenVPNService s = service;
        return s != null ? s.get_last_event_prof_manage() : null;
    }

    /** The service's profiles, or null while not bound. */
    public OpenVPNService.ProfileList profile_list() {
        OpenVPNService s = service;
        return s != null ? s.get_profile_list() : null;
    }

    public OpenVPNService.Profile current_profile() {
        OpenVPNService s = service;
        return s != null ? s.get_current_profile() : null;
    }

    /**
     * Asks the service to connect profile_name. The other arguments are a real engine's connect
     * options (server, protocol, timeout, credentials, key alias, compression, proxy, client
     * version); the stand-in engine has no use for them.
     */
    public void submitConnectIntent(String profile_name, String server, String proto, String conn_timeout,
                                    String username, String password, boolean cache_password,
                                    String pk_password, String response, String epki_alias,
                                    String compression_mode, String proxy_name, String proxy_username,
                                    String proxy_password, boolean proxy_allow_creds_dialog,
                                    String gui_version) {
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_CONNECT)
                .putExtra(OpenVPNService.EXTRA_PROFILE, profile_name));
    }

    /** Asks the service to disconnect; stop_service also stops the service afterwards. */
    public void submitDisconnectIntent(boolean stop_service) {
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_DISCONNECT)
                .putExtra(OpenVPNService.EXTRA_STOP_SERVICE, stop_service));
    }

    public void submitDeleteProfileIntent(String profile_name) {
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_DELETE_PROFILE)
                .putExtra(OpenVPNService.EXTRA_PROFILE, profile_name));
    }

    /** This engine keeps no external private keys: the alias is null at once. */
    public void resolveExternalPkiAlias(OpenVPNService.Profile profile, EpkiPost post) {
        post.post_dispatch(null);
    }

    public void ok_dialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public String resString(int res_id) {
        return getResources().getString(res_id);
    }

    /**
     * Sends a UI-reset event through the service to its clients; with reflect it is marked as
     * sent by this activity, so is_reflected(this) is true for it here.
     */
    public void gen_ui_reset_event(boolean reflect) {
        OpenVPNService s = service;
        if (s != null) {
            OpenVPNService.EventMsg msg = new OpenVPNService.EventMsg(R.string.ui_reset, 0,
                    OpenVPNService.EventMsg.F_PROF_MANAGE, "");
            if (reflect) {
                msg.reflected_from = this;
            }
            s.send_event(msg);
        }
    }

    /** name followed by this app's version name. */
    public String get_gui_version(String name) {
        try {
            return name + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return name;
        }
    }
}
