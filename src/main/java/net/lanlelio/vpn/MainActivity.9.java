package net.lanlelio.vpn;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import net.lanlelio.vpn.adapter.ServerAdapter;
import net.lanlelio.vpn.async.VipEXP;
import net.lanlelio.vpn.model.Config;
import net.lanlelio.vpn.model.StatusChangeListener;
import net.lanlelio.vpn.service.InjectionService;
import net.lanlelio.vpn.time.TimeAPI;
import net.lanlelio.vpn.util.StoredData;
import net.lanlelio.vpn.util.Utils;
import net.lanlelio.vpn.view.AddTweaksDialog;
import net.lanlelio.vpn.view.DataTransferGraph;
import net.lanlelio.vpn.view.StatisticGraphData;
import net.openvpn.openvpn.OpenVPNClientBase;
import net.openvpn.openvpn.OpenVPNService;

import unnamed.ActivityCallback;
import unnamed.ActivityUtil;
import unnamed.AlertDialogBuilder;
import unnamed.FailedLoadRunnable;

public class MainActivity extends OpenVPNClientBase implements StatusChangeListener, View.OnClickListener,
        InjectionService.ByteCountListener, TimeAPI.AdListener, ActivityCallback, TextView.OnEditorActionListener {
    private static Spinner networkSpin;
    private static ProgressDialog progressDialog;
    public static boolean isRunning = false;
    private static ImageButton authButton;
    private static SharedPreferences sp, defsp;
    private static Spinner spinner_status;
    private static TimeAPI timeAPI;
    private static Config utils;
    private static TextView tv_timer;
    private static Activity activity;

    private FinishOnConnect finish_on_connect = FinishOnConnect.DISABLED;
    private volatile boolean activityDestroyed;
    private static long mDownload, mUpload;
    private boolean reconnectingUiHold = false;
    private int startup_state = 0;
    private String autostart_profile_name;
    private final ExecutorService configWorker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler();
    private BottomSheetDialog bottomSheetDialog;
    private Spinner serverSpin;
    private EditText username_edit;
    private Dialog privacyDialog;
    private ImageView lock_network, stop, start;
    Button add_timer;
    private ServerAdapter serverAdapt;

    Handler customHandler = new Handler();
    long startTime;

    int i = 0;

    /**
     * Request 0 is the connect request, 1 is VPN preparation and 2 is a config file import. Other
     * codes go to the base class.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        String.format("CLI: onActivityResult request=%d result=%d", request, result);
        switch (request) {
            // connect request
            case 0:
                if (result == RESULT_OK) resolve_epki_alias_then_connect();
                else
                if (result == Activity.RESULT_CANCELED) {
                    if (finish_on_connect == FinishOnConnect.ENABLED) finish();
                    else
                    if (finish_on_connect == FinishOnConnect.ENABLED_ACROSS_ONSTART) {
                        finish_on_connect = FinishOnConnect.ENABLED; // no longer across onStart
                        start_connect();
                    }
                }
                break;

            // VPN preparation
            case 1:
                if (result == RESULT_OK) resolve_epki_alias_then_connect();
                else
                if (result == Activity.RESULT_CANCELED) start_connect();
                break;

            // config file import
            case 2:
                // A result without data or without a Uri is ignored.
                if (result == RESULT_OK && data != null && data.getData() != null) {
                    Uri intent_uri = data.getData();
                    readTextFile(intent_uri);
                }
                break;

            default:
                super.onActivityResult(request, result, data);
        }
    }

    /**
     * time() always runs. The progress dialog is dismissed only when an ad is available.
     */
    @Override
    public void onAdLoaded(Boolean isAvailable) {
        time();
        if (isAvailable) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
        }
    }

    /**
     * Sends the user to the home screen instead of finishing, so this activity stays alive.
     */
    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * A manual tap clears any autostart profile and finish-on-connect mode, so the autostart rules
     * do not apply to this connection.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        //cancel any ui reset operation pending
        cancel_ui_reset();
        autostart_profile_name = null;
        finish_on_connect = FinishOnConnect.DISABLED;
        if (id == R.id.starts) {
            if (Utils.isNetworkAvailable(this)) {
                try {
                    // An empty server list stops here with a toast. If the check itself throws,
                    // the error is printed and the connect still goes ahead.
                    if (serverAdapt == null || serverAdapt.getCount() == 0) {
                        showToast("ไม่พบเซิร์ฟเวอร์ที่รองรับ Network นี้");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prepareSelectedConfigThenConnect();
            } else showToast("กรุณาเปิดใช้งานอินเทอร์เน็ต! \uD83D\uDEAB");
        } else if (id == R.id.stops) {
            stop_service_from_user();
        }
    }

    /**
     * Returns the base result even after handling an item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.string.edit_tweaks) {
            try {
                new AddTweaksDialog(this, networkSpin.getSelectedItemPosition(), 1).show();
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        } else if (id == R.string.delete_tweaks) {
            AlertDialogBuilder bobo = new AlertDialogBuilder(this, R.style.AlertDialogTheme);
            bobo.setTitle(sp.getString("NetworkName", ""));
            bobo.setMessage("Are you sure, you want to delete this item?");
            bobo.setPositiveButton("Yes", (dialog, which) -> confirmDeleteTweaks(dialog, which));
            bobo.setNegativeButton("No", null);
            bobo.create().show();
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Edit and delete are enabled only when the "Info" preference contains "Custom Payload". The
     * item ids are string resource ids, which onContextItemSelected matches.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        boolean show = sp.getString("Info", "").contains("Custom Payload");
        SpannableString s = new SpannableString(sp.getString("NetworkName", ""));
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
        menu.setHeaderTitle(s);
        menu.add(0, R.string.edit_tweaks, 0, R.string.edit_tweaks).setEnabled(show);
        menu.add(0, R.string.delete_tweaks, 0, R.string.delete_tweaks).setEnabled(show);
        menu.add(0, R.string.cancel_tweaks, 0, R.string.cancel_tweaks);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * activityDestroyed is set first so that late callbacks can see it. shutdownNow interrupts a
     * running config task, and later submits are rejected.
     */
    @Override
    public void onDestroy() {
        activityDestroyed = true;
        if (privacyDialog != null) if (privacyDialog.isShowing()) privacyDialog.dismiss();
        stop();
        cancelAppStatsTimer();
        mainHandler.removeCallbacksAndMessages(null);
        configWorker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * msg must be non-null. "NO" skips the error runnable, but the button is still re-enabled.
     */
    @Override
    public void onFailedToLoad(String msg) {
        if (!msg.equals("NO")) runOnUiThread(new FailedLoadRunnable(9, this, msg));
        add_timer.setText("กดเพิ่มเวลา");
        add_timer.setEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The button stays disabled until onFailedToLoad re-enables it.
     */
    @Override
    public void onLoad() {
        add_timer.setText("รอสักครู่...");
        add_timer.setEnabled(false);
    }

    @Override
    public void onLogReceived(String line) {
        setStatusTextSmooth(line);
        line.equals("Authentication failed");
    }

    @Override
    public void onNewIntent(Intent intent) {
        String.format("CLI: onNewIntent intent=%s", (intent != null) ? intent.toString() : "null");
        this.setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu) {
            menuSlide();
            return true;
        } else if (id == R.id.updateFile) {
            updater(false);
            return true;
        } else if (id == R.id.share) {
            share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        cancelAppStatsTimer();
        super.onPause();
    }

    /**
     * Stats are set up before the base onResume runs.
     */
    @Override
    public void onResume() {
        initializeStats();
        super.onResume();
        checkNewAppVersionState();
    }

    /**
     * The reward is added before the timer starts, and only the latest amount is kept under
     * "reward".
     */
    @Override
    public void onRewarded(int time) {
        timeAPI.addRewardTime(time, tv_timer);
        timeAPI.start(tv_timer);
        defsp.edit().putInt("reward", time).apply();
        showToast("เพิ่มเวลา " + time + " ชั่วโมง");
    }

    /**
     * Bit value 2 marks onStart; post_bind adds 1, so after both have run startup_state is 3.
     */
    @Override
    public void onStart() {
        super.onStart();
        startup_state |= 2;
        // ENABLED is promoted here so that a cancelled connect request after a restart retries
        // once instead of finishing the activity.
        if (finish_on_connect == FinishOnConnect.ENABLED) finish_on_connect = FinishOnConnect.ENABLED_ACROSS_ONSTART;
        boolean visible = is_active();
        if (visible) schedule_stats();
        boolean has_profile = process_autostart_intent(visible);
        // The UI is set up only when the autostart intent supplies a profile.
        if (has_profile) ui_setup(visible, 65536, null);
        updater(true);
    }

    /**
     * When inactive, the disconnected controls are applied only if shouldShowDisconnectedControls
     * agrees.
     */
    @Override
    public void onStatusChanged() {
        if (is_active()) setOnConnect();
        else
        if (shouldShowDisconnectedControls()) setOnDisconnect();
    }

    @Override
    public void onStop() {
        cancel_stats();
        cancelAppStatsTimer();
        super.onStop();
    }

    public void openUrl(final String url) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), getText(R.string.ok)));
    }

    @Override
    public void post_bind() {
        startup_state |= 1;
        process_autostart_intent(is_active());
        render_last_event();
    }

    /**
     * Exit kills this process and then calls System.exit. Minimize only goes to the home screen.
     */
    public void quiter() {
        AlertDialogBuilder bobo = new AlertDialogBuilder(this, R.style.AlertDialogTheme);
        bobo.setMessage("Do you want to minimize or exit?");
        bobo.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Semaphore semaphore = new Semaphore(0, true);
                semaphore.release();
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        });
        bobo.setNegativeButton("Minimize", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        });
        bobo.setNeutralButton("Cancel", null);
        bobo.show();
    }

    /**
     * The restart runs through SleepyTime with 200. Extras go under "Recreate" only when bundle is
     * non-null.
     */
    public void recreateActivity(Class activityClass, Bundle bundle) {
        SleepyTime(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(MainActivity.this, activityClass);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (bundle != null) mainIntent.putExtra("Recreate", bundle);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                startActivity(mainIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 200);
    }

    public void refresh_profiles() {
        // ask the openvpn service to refresh its profiles
        Intent start_intent = new Intent(this, OpenVPNService.class).setAction("net.openvpn.openvpn.ADD_PROFILE");
        this.startService(start_intent);
    }

    public void resolve_epki_alias_then_connect() {
        // request pre-resolve of private key alias then call do_connect
        OpenVPNService.Profile p = selected_profile();
        resolveExternalPkiAlias(p, new EpkiPost() {
            // post-resolve callback of private key alias then call do_connect
            @Override
            public void post_dispatch(String epki_alias) {
                do_connect(epki_alias);
            }
        });
    }

    /**
     * Server, network and status spinners are locked while connected. FREE status runs the timer
     * API; any other status checks expiry against the entered username.
     */
    public void setOnConnect() {
        isRunning = true;
        this.reconnectingUiHold = false;
        start.setVisibility(View.GONE);
        stop.setVisibility(View.VISIBLE);
        serverSpin.setEnabled(false);
        networkSpin.setEnabled(false);
        lock_network.setImageResource(R.drawable.lock);
        lock_network.setRotation(0f);
        spinner_status.setEnabled(false);
        if (utils.getStatus().equals("FREE")) timeAPI.OpenApp(tv_timer, true);
        else {
            VipEXP.checkEXP(username_edit.getText().toString(), tv_timer);
            authButton.setVisibility(View.GONE);
        }
        startDuration();
    }

    /**
     * With "lock_network" true (the default), the network spinner is enabled and the icon rotated
     * 90 degrees. The byte counters are reset to 0.
     */
    public void setOnDisconnect() {
        this.reconnectingUiHold = false;
        isRunning = false;
        start.setVisibility(View.VISIBLE);
        stop.setVisibility(View.GONE);
        spinner_status.setEnabled(true);
        lock_network.setImageResource(sp.getBoolean("lock_network", true) ? R.drawable.right_ic : R.drawable.lock);
        lock_network.setRotation(sp.getBoolean("lock_network", true) ? 90f : 0f);
        networkSpin.setEnabled(sp.getBoolean("lock_network", true));
        serverSpin.setEnabled(true);
        if (utils.getStatus().equals("FREE")) timeAPI.OpenApp(tv_timer, false);
        else authButton.setVisibility(View.VISIBLE);
        mUpload = mDownload = 0;
        stopDuration();
    }

    /**
     * bottomSheetDialog must be set before share is called, because it is cancelled first.
     */
    public void share() {
        bottomSheetDialog.cancel();
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        String body = ActivityUtil.shareText;
        String sub = "MST VPN";
        share.putExtra(Intent.EXTRA_SUBJECT, sub);
        share.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(share, "แชร์"));
    }

    /**
     * The dialog is not cancelable, so the user must choose: Ok continues with start_connect, and
     * Cancel does nothing.
     */
    public void showWarningDialog() {
        AlertDialogBuilder warning_alert = new AlertDialogBuilder(this, R.style.AlertDialogTheme);
        warning_alert.setTitle("Warning Message");
        warning_alert.setMessage(sp.getString("WarningMsg", ""));
        warning_alert.setCancelable(false);
        warning_alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                start_connect();
            }
        });
        warning_alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        warning_alert.create();
        warning_alert.show();
    }

    /**
     * uptimeMillis does not advance during deep sleep. A delay of 0 runs the timer on the next
     * pass of the message loop.
     */
    public void startDuration() {
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);
    }

    /**
     * This removes only pending timer posts; startTime is left as it was.
     */
    public void stopDuration() {
        customHandler.removeCallbacks(updateTimerThread);
    }

    @Override
    public void stopVpn() {
        stop_service();
    }

    /**
     * Order matters: pending reconnect UI is cancelled first so it cannot redraw the connected
     * state after the disconnect is sent. The controls switch to disconnected at once, without
     * waiting for a service event.
     */
    public void stop_service_from_user() {
        this.cancelPendingReconnectUi();
        clear_stats();
        submitDisconnectIntent(true);
        setOnDisconnect();
        show_status(R.string.disconnected);
    }

    public void storedData(Long upload, Long download) {
        StoredData.downloadSpeed = download;
        StoredData.uploadSpeed = upload;
        // Each list drops its oldest entry and appends the newest, so its length stays fixed. With
        // isSetData true, an empty list throws on remove(0).
        if (StoredData.isSetData) {
            StoredData.downloadList.remove(0);
            StoredData.uploadList.remove(0);
            StoredData.downloadList.add(download);
            StoredData.uploadList.add(upload);
        }
    }

    /**
     * Takes (download, upload), the reverse of storedData's (upload, download), so swapped
     * arguments record each figure under the other direction.
     */
    public void storedData2(Long download, Long upload) {
        StoredData.downloadSpeed = download;
        StoredData.uploadSpeed = upload;
        if (StoredData.isSetData) {
            StoredData.downloadList.remove(0);
            StoredData.uploadList.remove(0);
            StoredData.downloadList.add(download);
            StoredData.uploadList.add(upload);
        }
    }

    /**
     * The int casts wrap past Integer.MAX_VALUE: 2147483648 bytes (2^31) becomes -2147483648.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        StatisticGraphData.DataTransferStats stats = StatisticGraphData.getStatisticData().getDataTransferStats();
        stats.addBytesReceived(in);
        stats.addBytesSent(out);
        DataTransferGraph.GraphData graphData = new DataTransferGraph.GraphData();
        graphData.setUp((int) out, 0);
        graphData.setDown((int) in, 0);
    }

    public enum FinishOnConnect {
        DISABLED,
        ENABLED,
        ENABLED_ACROSS_ONSTART
    }

    /**
     * The private constructor means only MainActivity can create a backup.
     */
    public static class ConfigBackup {
        String configType;
        String configsData;
        String configCertOvpn;
        int currentConfigVersion;
        String online;
        String onlineGroup;
        String network;
        String server;

        private ConfigBackup() {}
    }

    public enum ProfileSource {
        UNDEF,
        SERVICE,
        PRIORITY,
        PREFERENCES,
        SPINNER,
        LIST0
    }

}
