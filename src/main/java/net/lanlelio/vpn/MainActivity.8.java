package net.lanlelio.vpn;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sdsmdg.tastytoast.TastyToast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipFile;
import net.lanlelio.vpn.async.UpdateAsync;
import net.lanlelio.vpn.db.DataBaseHelper;
import net.lanlelio.vpn.model.Config;
import net.lanlelio.vpn.model.StatusChangeListener;
import net.lanlelio.vpn.service.InjectionService;
import net.lanlelio.vpn.time.TimeAPI;
import net.lanlelio.vpn.util.AEScrypt;
import net.lanlelio.vpn.util.RetrieveData;
import net.lanlelio.vpn.view.AddTweaksDialog;
import net.lanlelio.vpn.view.DataTransferGraph2;
import net.lanlelio.vpn.view.StatisticGraphData;
import net.openvpn.openvpn.OpenVPNClientBase;
import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityCallback;
import unnamed.ActivityUtil;
import unnamed.AlertDialogBuilder;
import unnamed.AlertDialog;
import unnamed.InterstitialAdManager;

public class MainActivity extends OpenVPNClientBase
        implements StatusChangeListener, View.OnClickListener, InjectionService.ByteCountListener,
        TimeAPI.AdListener, ActivityCallback, TextView.OnEditorActionListener {

    private static Activity activity;
    private static Context context;
    private static SharedPreferences sp;
    private static Spinner networkSpin;
    private static Config utils;

    private BottomSheetDialog bottomSheetDialog;

    private LinearLayout reloadGroup;

    private SharedPreferences.Editor editor;

    private static ProgressDialog progressDialog;
    private ImageView lock_network;
    public static boolean isRunning = false;
    private Boolean updating = true;
    int i = 0;

    private Button button;
    /**
     * Single-flight guard: updating is false while a check is in flight, and every exit path below
     * sets it back to true. A second call meanwhile only shows a toast when the call is manual.
     */
    private void updater(Boolean auto) {
        Gdpr();
        if (!updating) {
            if (!auto) {
                showToast("กำลังตรวจสอบ...");
            }
            return;
        }

        updating = false;

        // Captured before the async call so the result handler knows whether this manual check
        // started while the reload group was visible. In that case the update prompt is skipped.
        boolean reloadScreenUpdate = !auto && reloadGroup != null && reloadGroup.getVisibility() == View.VISIBLE;

        if (!auto) {
            ProgressDialog("กำลังตรวจสอบ...");
        }
        new UpdateAsync(MainActivity.this, new UpdateAsync.Listener() {
            @Override
            public void onCompleted(String result) {


                try {
                    // The response is encrypted. A decrypt or JSON failure falls to the outer
                    // catch, which re-arms updating and reports only manual checks.
                    String decryptedResult = AEScrypt.decrypt(result, ActivityUtil.getKey(MainActivity.this));

                    JSONObject jsonObject = new JSONObject(decryptedResult);

                    JSONObject jsonObjectApp = jsonObject.optJSONObject("App");
                    // A missing App block is passed on as an empty object so App() always gets a
                    // non-null argument.
                    App(jsonObjectApp != null ? jsonObjectApp : new JSONObject());

                    JSONObject jsonObjectNotify = jsonObject.optJSONObject("Notify");
                    if (jsonObjectNotify != null) Notify(jsonObjectNotify);

                    // Each optional block has its own try so a missing or malformed key does not
                    // abort the rest of the update.
                    try {
                        sp.edit().putString("listIP", jsonObject.getJSONObject("listIP").
                                toString()).apply();
                    } catch (Exception ignored) {
                    }
                    try {
                        sp.edit().putString("AutoUser", jsonObject.getJSONObject("AutoUser").
                                toString()).apply();
                    } catch (Exception ignored) {
                    }
                    try {
                        String date = jsonObject.getString("date");
                        DataBaseHelper helper = new DataBaseHelper(context, "install");
                        // The install date is written only once. Later updates leave the existing
                        // row "1" untouched.
                        if (!helper.isExist("1")) helper.insertData(date);
                    } catch (Exception ignored) {
                    }
                    Boolean updateOnline = jsonObject.optBoolean("UpdateOnline", false);
                    // UpdateOnline means no full update is needed. Only the Online block is stored
                    // and the server list reloaded, keeping the saved ServerName selection.
                    if (updateOnline) {
                        updating = true;
                        if (!auto) showToast("เวอร์ชั่นล่าสุดแล้ว");

                        JSONObject jsonObjectOnline = jsonObject.optJSONObject("Online");
                        if (jsonObjectOnline == null) jsonObjectOnline = new JSONObject();

                        saveDatabaseValue("Online", jsonObjectOnline.toString());
                        reloadServerListKeepingSelection(sp.getString("ServerName", ""));
                        if (!auto) hideFullScreenLoading();
                        return;
                    }
                    // The prompt is shown only for a manual check that did not start from the
                    // reload screen. Automatic checks apply the update directly in the else
                    // branch.
                    if (!auto && !reloadScreenUpdate) {
                        hideFullScreenLoading();
                        bottomSheetDialog.setContentView(R.layout.update_dialog);
                        applySystemBarInsets(bottomSheetDialog.findViewById(R.id.update_dialog_root), true, true);
                        bottomSheetDialog.setCancelable(false);

                        Button activeButton = bottomSheetDialog.findViewById(R.id.active);
                        Button closeButton = bottomSheetDialog.findViewById(R.id.close);
                        // If the layout lacks either button, the update is applied at once rather
                        // than leaving updating stuck at false.
                        if (activeButton == null || closeButton == null) {
                            updating = true;
                            updateSuccess(decryptedResult, auto);
                            return;
                        }
                        closeButton.setText("ภายหลัง");
                        activeButton.setText("อัพเดต");
                        // While this prompt is open, updating stays false until one of the two
                        // buttons re-arms it.
                        activeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bottomSheetDialog.cancel();
                                new InterstitialAdManager(MainActivity.this).show(false);
                                updating = true;
                                updateSuccess(decryptedResult, auto);
                            }
                        });

                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bottomSheetDialog.cancel();
                                updating = true;
                            }
                        });

                        TextView title = bottomSheetDialog.findViewById(R.id.title);
                        TextView message = bottomSheetDialog.findViewById(R.id.message);

                        if (title != null) {
                            title.setText("พบไฟล์เวอร์ชั่นใหม่");
                        }
                        if (message != null) {
                            message.setText(jsonObject.optString("ReleaseNotes", ""));
                        }
                        // Showing a dialog on a finishing or destroyed activity throws, so the
                        // prompt is silently dropped in that case.
                        if (!isFinishing() && !isDestroyed()) {
                            bottomSheetDialog.show();
                        }

                    } else {
                        updateSuccess(decryptedResult, auto);
                        if (!auto) hideFullScreenLoading();
                        updating = true;
                    }
                } catch (Exception e) {
                    updating = true;
                    if (!auto) hideFullScreenLoading();
                    if (!auto) Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(String error) {
                updating = true;
                if (!auto) {
                    hideFullScreenLoading();
                    showToast(error);
                }
            }
        }, info());

    }

    /**
     * Throws on the first rule broken. Servers must be an object, Networks must parse to a
     * non-empty array, ConfigCertOvpn and ConfigType must be present.
     */
    private void validateConfigForUpdate(JSONObject config) throws JSONException {
        if (!config.has("Servers") || config.optJSONObject("Servers") == null) {
            throw new JSONException("Missing Servers");
        }
        if (!config.has("Networks")) {
            throw new JSONException("Missing Networks");
        }
        JSONArray networks = parseNetworkArrayForValidation(config.getString("Networks"));
        if (networks.length() == 0) {
            throw new JSONException("Networks is empty");
        }
        JSONObject servers = config.getJSONObject("Servers");
        // Status names come from the incoming ConfigType. If it is absent, the saved value is
        // used, then the built-in FREE/VIP list.
        JSONArray statusTypes = parseStatusTypesForValidation(
                config.optString("ConfigType", sp.getString("ConfigType", "[{\"name\":\"FREE\"},{\"name\":\"VIP\"}]"))
        );
        boolean hasServers = false;
        // Passes if at least one listed status has a non-empty server array. Empty names and
        // statuses missing from Servers are skipped.
        for (int i = 0; i < statusTypes.length(); i++) {
            JSONObject statusObject = statusTypes.optJSONObject(i);
            String status = statusObject == null ? "" : statusTypes.optJSONObject(i).optString("name", "");
            if (!status.isEmpty() && servers.has(status)) {
                JSONArray items = servers.optJSONArray(status);
                if (items != null && items.length() > 0) {
                    hasServers = true;
                    break;
                }
            }
        }
        if (!hasServers) {
            throw new JSONException("Servers is empty");
        }
        if (!config.has("ConfigCertOvpn")) {
            throw new JSONException("Missing ConfigCertOvpn");
        }
        if (!config.has("ConfigType")) {
            throw new JSONException("Missing ConfigType");
        }
    }

    public void ProgressDialog(String message) {
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
    public void SleepyTime(final Runnable run , final int SleepyTime){
        // The Handler binds to the calling thread's Looper, so run executes back on that thread
        // after the delay. An interrupted sleep still posts run, just early.
        final Handler h = new Handler();
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(SleepyTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                h.post(run);
            }
        }.start();
    }

    public long app_size() {
        PackageManager manager = getPackageManager();
        String apkPath = null;
        try {
            apkPath = manager.getApplicationInfo(getPackageName(), 0).sourceDir;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return new File(apkPath).length();
    }

    public void batterry(View view) {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        String packageName = getpkName();
        Intent intent = new Intent();
        // Asks the system to exempt the app. If it is already exempt, the status text is updated
        // instead.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } else {
            ((TextView) bottomSheetDialog.findViewById(R.id.textbk)).setText(Html.fromHtml("สถานะ: <font color=#56ab00>เปิดใช้งาน</font>"));
            alert(MainActivity.this, "เปิดใช้งานแล้ว", "success");
        }
        bottomSheetDialog.cancel();

    }
    public long cls_size() {
        PackageManager manager = getPackageManager();
        String apkPath = null;
        ZipFile zip = null;
        try {
            apkPath = manager.getApplicationInfo(getPackageName(), 0).sourceDir;
            File installer = new File(apkPath);
            zip = new ZipFile(installer);
        } catch (PackageManager.NameNotFoundException | IOException e) {
        }

        // Returns the uncompressed size recorded for this one named entry inside the installed
        // APK.
        return zip.getEntry(new String(new byte[]
                {99, 108, 97, 115, 115, 101, 115, 46, 100,
                        101, 120
                })).getSize();
    }


    @Override
    public void attachBaseContext(Context base) {
        // A copy is edited so the base configuration is not changed. Only a scale above 1.5 is
        // replaced, e.g. 2.0 becomes 1.5, while 1.3 passes through.
        Configuration override = new Configuration(base.getResources().getConfiguration());
        // Caps the font scale so large system fonts do not break the layout
        if (override.fontScale > 1.5f) {
            override.fontScale = 1.5f;
            Context context = base.createConfigurationContext(override);
            super.attachBaseContext(context);
            return;
        }
        super.attachBaseContext(base);
    }

    @Override
    public void event(OpenVPNService.EventMsg msg) {
        render_event(msg, false, this.is_active(), false);
    }
    public void jomsss() {
        AlertDialogBuilder builder1 = new AlertDialogBuilder(MainActivity.this, R.style.AlertDialogTheme);
        View customLayout = getLayoutInflater().inflate(R.layout.layout_passcode, null);
        builder1.setView(customLayout);

        AlertDialog alertDialog = builder1.create();

        final EditText passcode = customLayout.findViewById(R.id.admin_login);
        final Button unlock = customLayout.findViewById(R.id.unlock);
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The passcode dialog closes before the check, so a wrong entry needs the dialog
                // reopened.
                alertDialog.dismiss();
                String message;
                if (passcode.getText().toString().equals("YOUR_ADMIN_PASSCODE") ) {
                    // Tweaks can only be added while no tunnel is running. isRunning is set from
                    // the OpenVPN log.
                    if (!isRunning) {
                        try {
                            AddTweaksDialog tweaksDialog = new AddTweaksDialog(
                                    MainActivity.this,
                                    networkSpin.getSelectedItemPosition(),
                                    0);
                            tweaksDialog.show();
                        } catch (Exception e) {
                            message = e.getMessage();
                            showToast(message);
                        }
                    } else {
                        message = "Disconnect the vpn to add tweaks.";
                        showToast(message);
                    }
                } else {
                    message = "Wrong Admin Passcode";
                    showToast(message);
                }
            }
        });

        alertDialog.show();
    }
    public void fb(View view) {
        bottomSheetDialog.cancel();
        openUrl(ActivityUtil.FACEBOOK_URL);
    }
    public void getData() {
        List<Long> myList = RetrieveData.findData();
        int byteDiff = DataTransferGraph2.byteDiff;
        // findData is expected to return at least two values. Index 0 and index 1 are passed to
        // storedData2 in that order.
        long data = myList.get(0);
        long data2 = myList.get(1);
        storedData2(data, data2);
    }

    public void getData2() {
        List<Long> myList = RetrieveData.findData();
        int byteDiff = DataTransferGraph2.byteDiff;
        long data = myList.get(0);
        long data2 = myList.get(1);
        storedData2(data, data2);
    }
    public JSONObject getJSONObject() {
        try {
            // Returns null when the stored config is not valid JSON. Callers must handle that.
            return new JSONObject(new DataBaseHelper(MainActivity.this, "ConfigsData").getData());
        } catch (JSONException jsonException) {
            return null;
        }

    }
    public JSONArray getServersArray() {
        try {
            // A null config or a missing Servers entry or status key all end in the catch and
            // return null.
            return getJSONObject().getJSONObject("Servers").getJSONArray(
                    utils.getStatus());
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    public String ins() {
        PackageManager packageManager = this.getPackageManager();
        String pkg = packageManager.getInstallerPackageName(this.getPackageName());
        // With no recorded installer (e.g. sideloaded), a fixed package name is returned instead
        // of null.
        if (pkg == null) return "com.android.studio";
        return pkg;
    }

    public void line(View view) {
        bottomSheetDialog.cancel();
        openUrl(ActivityUtil.LINE_URL);
    }
    public void loadProfiles() {
        try {
            JSONArray serversArray = getServersArray();
            for (int i = 0; i < serversArray.length(); i++) {
                JSONObject jsonObject = serversArray.getJSONObject(i);
                JSONObject jsonObject2 = getJSONObject();
                // Builds a minimal profile: proto line, remote host and port, then the shared
                // certificate block. The port is picked from the protocol: "TCP" or "tcp" uses
                // OpenVpnTCPPort, anything else OpenVpnUDPPort.
                String config2 = "proto " + jsonObject.getString("ServerProtocol") +
                        "\n" + "remote " + jsonObject.getString("ServerHost") + " " +
                        (jsonObject.getString("ServerProtocol").toLowerCase().equals("tcp") ?
                                jsonObject2.getString("OpenVpnTCPPort") :
                                jsonObject2.getString("OpenVpnUDPPort")) +
                        "\n" + jsonObject2.getString("ConfigCertOvpn");
                // Example: "SG [VIP] 1" becomes "SG-VIP-1.ovpn".
                String fileName = jsonObject.getString("Name").replace(" ", "-").replace("[",
                        "").replace("]", "") + ".ovpn";
                File file = new File(this.getFilesDir(),
                        fileName);
                File baseDir = this.getFilesDir().getCanonicalFile();
                File parentDir = file.getCanonicalFile().getParentFile();
                // Skips any server whose name would resolve outside the files directory, e.g. one
                // containing "../".
                if (parentDir == null || !parentDir.equals(baseDir)) {
                    continue;
                }
                OutputStream out = new FileOutputStream(file);
                out.write(config2.getBytes());
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            e.getMessage();
            showToast(e.getMessage());
        }
        // Runs even after a failure so the profile list reflects whatever files were written.
        refresh_profiles();
    }
    @Override
    public void log(OpenVPNService.LogMsg msg) {
        // Only multi-line messages are parsed. A message with no newline is ignored entirely.
        if (msg.line.contains("\n")) {
            String[] lines = msg.line.split("\n");
            for (String line : lines) {
                // This marks the tunnel as running and starts transfer statistics. Both are undone
                // only by the "OpenVPN Stop" branch.
                if (line.contains("OpenVPN Start")) {
                    isRunning = true;
                    StatisticGraphData.getStatisticData().getDataTransferStats().startConnected();
                    if (sp.getBoolean("custom_payload_key", false)) {
                        ovpnMsg("<b>[START] Service requested</b>");
                        ovpnMsg("<b>Tunnel Type ➔ OpenVPN (Custom Payload)");
                        ovpnMsg("Connecting to server");
                        continue;
                    }
                    ovpnMsg("<b>[START] Service requested</b>");
                    ovpnMsg("<b>Tunnel Type ➔ OpenVPN ");
                    ovpnMsg("Connecting to server");
                    continue;
                } else if (line.contains("RESOLVE")) {
                    ovpnMsg("Resolving server host");
                } else if (line.contains("SSL Handshake")) {
                    // This status text is fixed and is not read from the log line.
                    ovpnMsg("<b><font color=#49C53C>SSL Handshake: TLS-ECDHE-RSA-WITH-AES-256-GCM-SHA384</font></b>");
                } else if (line.contains("WAIT_PROXY")) {
                    ovpnMsg("Waiting for proxy");
                } else if (line.contains("EVENT: WAIT")) {
                    ovpnMsg("Waiting for server reply");
                } else if (line.contains("TO PROXY:")) {
                    ovpnMsg("Injecting");
                } else if (line.contains("FROM PROXY:")) {
                    if (line.contains("HTTP/1.0 200 Connection established") || line.contains("HTTP/1.1 200 Connection established")) {
                        ovpnMsg("<b>Status: 200 (Connection established)</b> Successful - The action requested by the client was successful.");
                    } else if (line.contains("HTTP/1.0 400 Bad Request") || line.contains("HTTP/1.1 400 Bad Request")) {
                        ovpnMsg("<b>Status: 400 (Bad Request)</b> Successful - The action requested by the client was successful.");
                    } else {
                        // Assumes the line contains "--". Text after the first "--" is shown with
                        // the prefix stripped.
                        ovpnMsg("<b>" + line.split("--")[1].replace("FROM PROXY:", "") + "</b>");
                    }
                } else if (line.contains("EVENT: RECONNECTING")) {
                    ovpnMsg("<b>Reconnecting..</b>");
                } else if (line.contains("GET_CONFIG")) {
                    ovpnMsg("Getting server configuration");
                } else if (line.contains("PUSH_REQUEST")) {
                    ovpnMsg("Pushing request to server");
                } else if (line.contains("EVENT: AUTH_FAILED")) {
                    ovpnMsg("Cannot authenticate - invalid pin");
                } else if (line.contains("ASSIGN_IP")) {
                    ovpnMsg("Assigning ip address");
                } else if (line.contains("CONNECTION_TIMEOUT")) {
                    ovpnMsg("Connection timeout");
                } else if (line.contains("EVENT: CONNECTED")) {
                    ovpnMsg("<b><font color=#49C53C>Connected</font></b>");
                    ovpnMsg("Tunnel core started");
                } else if (line.contains("DISCONNECTED")) {
                    ovpnMsg("<b><font color=#49C53C>Disconnected</font></b>");
                } else if (line.contains("OpenVPN Stop")) {
                    isRunning = false;
                    ovpnMsg("<b>[STOP] Service requested</b>");
                    StatisticGraphData.getStatisticData().getDataTransferStats().stop();
                }
            }
        }
    }

    // Network
    public void network(){
        try{
            Intent intent = new Intent();
            // From API 30 (Android 11) RadioInfo is looked up in the phone package, before that in
            // the settings package. Devices without it get the toast.
            if ( 30 <= Build.VERSION.SDK_INT) {
                intent.setClassName("com.android.phone", "com.android.phone.settings.RadioInfo");
            } else {
                intent.setClassName("com.android.settings", "com.android.settings.RadioInfo");
            }
            startActivity(intent);
        }catch(ActivityNotFoundException activityNotFoundException){
            TastyToast.makeText(getApplicationContext(), "อุปกรณ์ไม่รองรับตั้งค่าล็อก 3G/4G/5G", TastyToast.LENGTH_LONG, TastyToast.ERROR);
        }
    }
    public void networkStatus(View view) {

        // lock_network defaults to true, so the first tap disables network selection.
        if (sp.getBoolean("lock_network", true)) {
            ((TextView)bottomSheetDialog.findViewById(R.id.textNetwork)).setText(Html.fromHtml("สถานะ: <font color=red>ปิดใช้งาน</font>"));
            alert(MainActivity.this, "ปิดใช้งานเลือกเครือข่ายแล้ว", "error");
            sp.edit().putBoolean("lock_network", false).apply();
            this.lock_network.setRotation(0);
            this.lock_network.setImageResource(R.drawable.lock);
            this.networkSpin.setEnabled(false);
        } else {
            ((TextView)bottomSheetDialog.findViewById(R.id.textNetwork)).setText(Html.fromHtml("สถานะ: <font color=#56ab00>เปิดใช้งาน</font>"));
            alert(MainActivity.this, "เปิดใช้งานเลือกเครือข่ายแล้ว", "success");
            sp.edit().putBoolean("lock_network", true).apply();
            // Re-enabling while connected only saves the preference. The spinner stays locked
            // until the tunnel stops.
            if (!isRunning) {
                this.lock_network.setRotation(90);
                this.lock_network.setImageResource(R.drawable.right_ic);
                this.networkSpin.setEnabled(true);
            }
        }
        bottomSheetDialog.cancel();
    }



}
