package net.lanlelio.vpn;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.ump.FormError;
import com.sdsmdg.tastytoast.TastyToast;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;
import net.lanlelio.vpn.adapter.ServerAdapter;
import net.lanlelio.vpn.db.DataBaseHelper;
import net.lanlelio.vpn.logger.fragment.LogFragment;
import net.lanlelio.vpn.model.Config;
import net.lanlelio.vpn.model.StatusChangeListener;
import net.lanlelio.vpn.service.InjectionService;
import net.lanlelio.vpn.time.TimeAPI;
import net.lanlelio.vpn.time.TimePref;
import net.lanlelio.vpn.util.AEScrypt;
import net.openvpn.openvpn.OpenVPNClientBase;
import net.openvpn.openvpn.OpenVPNService;
import net.openvpn.openvpn.PasswordUtil;
import net.openvpn.openvpn.PrefUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityCallback;
import unnamed.RewardAdApi;
import unnamed.ActivityUtil;
import unnamed.InterstitialAdManager;

public class MainActivity extends OpenVPNClientBase implements StatusChangeListener,
        View.OnClickListener, InjectionService.ByteCountListener, TimeAPI.AdListener,
        ActivityCallback, TextView.OnEditorActionListener {

    private static Activity activity;
    public static boolean isRunning = false;
    private static Dialog authPass;
    private static Spinner networkSpin;
    private PasswordUtil pwds;
    private PrefUtil prefs;
    private ArrayList<JSONObject> serverList = new ArrayList<>();
    private static ProgressDialog progressDialog;
    private EditText password_edit;
    private int startup_state = 0;
    private CheckBox password_save_checkbox;
    private Timer timer;
    private TextView upBytes;
    private EditText username_edit;
    private TextView dlBytes;
    private RewardAdApi rewardAdAPI;
    private AdView mAdView;
    private static Context context;
    private static SharedPreferences sp;
    private static Config utils;
    private static InterstitialAdManager mInter;
    private ServerAdapter serverAdapt;
    private TextView duration;
    private String autostart_profile_name;
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateUpdatedListener;
    private FrameLayout adContainerView;
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private final ExecutorService configWorker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler();
    private final AtomicInteger configSelectionGeneration = new AtomicInteger();
    private volatile boolean activityDestroyed;
    private static volatile String cachedServerData;
    private static volatile String cachedNetworkData;
    int i = 0;

    private int getServerSourcePosition(int displayedServerPosition) {
        try {
            if (serverAdapt == null || displayedServerPosition < 0
                    || displayedServerPosition >= serverAdapt.getCount()) {
                return displayedServerPosition;
            }
            if (utils.getStatus().equals("FREE") && displayedServerPosition == 0) {
                return getAutoServerSourcePosition();
            }
            JSONObject server = serverAdapt.getItem(displayedServerPosition);
            if (server == null) {
                return displayedServerPosition;
            }
            return server.optInt("__source_position", displayedServerPosition);
        } catch (Exception e) {
            return displayedServerPosition;
        }
    }

    private String getpkName() {
        String pkgName = null;
        try {
            PackageManager pManager = getPackageManager();
            PackageInfo pInfo = pManager.getPackageInfo(getPackageName(), 0);
            pkgName = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return pkgName;
    }

    private void hideFullScreenLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private String info() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("limitTime", new TimePref(context).getLimit());
            jsonObject.put("Bonus", new TimePref(context).getBonus());
            jsonObject.put("date", getD());
            jsonObject.put("time", new TimePref(context).getTime());
            jsonObject.put("install", ins());
            jsonObject.put("size", app_size());
            jsonObject.put("sizecls", cls_size());
            jsonObject.put("", md5());
            jsonObject.put("", new File(new String(new byte[]{})).exists());
            return jsonObject.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private void initializeConnect() {
        if (utils.getStatus().equals("VIP")) {
            if (username_edit.getText().toString().length() == 0) {
                if (!MainActivity.authPass.isShowing()) {
                    authPass();
                }
                TastyToast.makeText(getApplicationContext(), "",
                        TastyToast.LENGTH_LONG, TastyToast.WARNING);
                return;
            } else if (password_edit.getText().toString().length() == 0) {
                if (!MainActivity.authPass.isShowing()) {
                    authPass();
                }
                TastyToast.makeText(getApplicationContext(), "",
                        TastyToast.LENGTH_LONG, TastyToast.WARNING);
                return;
            }
        }
        if (MainActivity.authPass.isShowing()) {
            MainActivity.authPass.dismiss();
        }
        if (utils.getStatus().equals("VIP")) {
            String server_name = sp.getString("ServerName", "");

            /* save username */
            String username = username_edit.getText().toString();
            if (username.length() > 0)
                prefs.set_string_by_profile(server_name, "username", username);

            /* save password */
            String password = password_edit.getText().toString();
            Boolean save_password = password_save_checkbox.isChecked();
            prefs.set_boolean_by_profile(server_name, "auth_password_save", save_password.booleanValue());
            if (save_password.booleanValue())
                pwds.set("auth", server_name, password);
            else
                pwds.remove("auth", server_name);

            DataBaseHelper db = MainApplication.ConnectData();
            HashMap<String, String> hash = new HashMap<String, String>();
            hash.put("", username);
            hash.put("", password);
            JSONObject json = new JSONObject(hash);
            db.updateData(json.toString());
        }
        if (sp.getBoolean("WarnMsg", false)) {
            showWarningDialog();
        } else {
            Boolean serverFull = Boolean.FALSE;
            try {
                if (!isOnlineSlotAvailable(new JSONObject(new DataBaseHelper(MainApplication.getContext(), "Online").getData()).getJSONObject(sp.getString("ServerName", "")))) {
                    serverFull = Boolean.TRUE;
                }
            } catch (JSONException jSONException) {
            }
            if (serverFull) {
                if (sp.getInt("ServerSpin", 0) == 0) {
                    i = 0;
                    prepareSelectedConfigThenConnect();
                } else if (System.currentTimeMillis() < 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (serverAdapt != null && serverAdapt.getCount() > (i + 1)) {
                                    JSONObject serverJson = serverAdapt.getItem(
                                            i + 1);
                                    if (serverJson == null) throw new JSONException("Server not found");
                                    sp.edit().putString("ServerName", serverJson.getString("Name")).commit();
                                    sp.edit().putBoolean("WarnMsg", serverJson.getBoolean("WarnMsg")).commit();
                                    sp.edit().putBoolean("Torrent", serverJson.getBoolean("Torrent")).commit();
                                    sp.edit().putString("ServerHost", serverJson.getString("ServerHost")).commit();
                                    i = i + 1;
                                    initializeConnect();
                                } else {
                                    showToast("");
                                    i = 0;
                                }
                            } catch (JSONException e) {
                                showToast("เซิร์ฟเวอร์เต็ม: ");
                                i = 0;
                            }
                        }
                    }, 1);
                } else {
                    showToast("");
                }
            } else {
                i = 0;
                start_connect();
            }
        }
    }

    private void initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView.setAdUnitId(sp.getString("Banner", activity.getString(R.string.admobBanner)));
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        // Set the banner AdSize.
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        // Load an AdRequest into the AdView.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        if (utils.getStatus().equals("FREE")) {
            mInter.load(false);
            rewardAdAPI.load(false, this);
        }
    }

    private void initializeStats() {
        cancelAppStatsTimer();
        timer = new Timer("MainStatsTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                final boolean activeSnapshot = is_active();
                final OpenVPNService.ConnectionStats connectionStats =
                        activeSnapshot ? get_connection_stats() : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activeSnapshot && connectionStats != null) {
                            rememberOpenVpnStats(connectionStats);
                            duration.setText(formatDuration(connectionStats.duration));
                            tweenBytes(upBytes, true, connectionStats.bytes_in);
                            tweenBytes(dlBytes, false, connectionStats.bytes_out);
                            return;
                        }

                        if (shouldKeepLastOpenVpnStats()) {
                            renderLastOpenVpnStats();
                            return;
                        }

                        duration.setText("");
                        setBytesImmediate(upBytes, true, 0);
                        setBytesImmediate(dlBytes, false, 0);
                    }
                });
            }
        }, 0, 1000);
    }

    private void invalidateConfigCache(String configType) {
        if ("Server".equals(configType)) {
            cachedServerData = null;
        }
        if ("Network".equals(configType)) {
            cachedNetworkData = null;
        }
    }

    private boolean isOnlineSlotAvailable(JSONObject onlineJson) {
        int limit = readOnlineInt(onlineJson, "limit", -1);
        int online = readOnlineInt(onlineJson, "online", -1);
        return limit <= 0 || online < 0 || online < limit;
    }

    private boolean isServerAvailable(JSONObject serverJson) {
        if (serverJson == null) return false;
        try {
            JSONObject onlineJson = getOnlineJson("Online");
            JSONObject serverOnline = onlineJson.optJSONObject(serverJson.optString("Name", ""));
            if (serverOnline == null) return true;
            return isOnlineSlotAvailable(serverOnline);
        } catch (Exception e) {
            return true;
        }
    }

    private boolean isServerSupportedByNetwork(JSONObject networkJson, JSONObject serverJson) {
        ArrayList<String> allowedGroups = readGroupList(networkJson, "server_groups");
        if (allowedGroups.isEmpty()) return true;

        ArrayList<String> serverGroups = readGroupList(serverJson, "groups");
        if (serverGroups.isEmpty()) return false;
        for (String group : serverGroups) {
            if (allowedGroups.contains(group)) return true;
        }
        return false;
    }

    private void onInstallStateChanged(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            unregisterInstallStateUpdListener();
        }
    }

    private void onAppUpdateAvailable(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                appUpdateManager.registerListener(installStateUpdatedListener);
                startAppUpdateFlexible(appUpdateInfo);
                return;
            }

            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                startAppUpdateImmediate(appUpdateInfo);
            }
        }
    }

    private void onNewVersionAvailable(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            unregisterInstallStateUpdListener();
        }

        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startAppUpdateImmediate(appUpdateInfo);
        }
    }

    private void deleteSelectedNetwork(DialogInterface dialog, int which) {
        try {
            DataBaseHelper db = new DataBaseHelper(MainActivity.this, "Network");
            JSONArray jsonArray = new JSONArray(db.getData());
            jsonArray.remove(networkSpin.getSelectedItemPosition());
            db.updateData(jsonArray.toString());
            refreshNetwork();
        } catch (Exception e) {
            showToast("Error: " + e.getMessage());
        }
    }

    private void onFailedToLoadMessage(String message) {
        if (isFinishing() || isDestroyed()) return;
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                showToast(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onPrivacyFormResult(FormError formError) {
        if (formError != null) privacy();
    }

    private String md5() {
        PackageManager packageManager = this.getPackageManager();
        ZipFile zf = null;
        try {
            String appFile = packageManager.getApplicationInfo(getPackageName(), 0).sourceDir;
            zf = new ZipFile(new File(appFile));
        } catch (PackageManager.NameNotFoundException | IOException e) {
        }
        String checksum = "";
        try {
            InputStream stream = zf.getInputStream(zf.getEntry(new String(new byte[]{})));
            MessageDigest md = MessageDigest.getInstance("");
            byte[] buffer = new byte[1024];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            byte[] digest = md.digest();
            for (byte b : digest) {
                checksum += String.format("", b);
            }
            return checksum;
        } catch (IOException | NoSuchAlgorithmException e) {
        }
        return checksum;
    }

    private int n_profiles_loaded() {
        final AbstractCollection profileList = profile_list();
        if (profileList != null)
            return profileList.size();
        else
            return 0;
    }

    private void ovpnMsg(String message) {
        LogFragment.addLog(message);
    }

    private JSONArray parseNetworkArrayForValidation(String encryptedDataJson) throws JSONException {
        try {
            String jsonData = AEScrypt.decrypt(
                    encryptedDataJson, ActivityUtil.getKey(activity));
            return new JSONArray(jsonData);
        } catch (Exception e) {
            return new JSONArray(encryptedDataJson);
        }
    }

    private void parseSelectedNetworkAsync(int position, String selectedServerName) {
        int generation = configSelectionGeneration.incrementAndGet();
        configWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    utils.parseSelectedNetwork(isRunning, position,
                            getNetworkConfigData(), ActivityUtil.getKey(activity));
                } catch (Exception e) {
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activityDestroyed || generation != configSelectionGeneration.get()) {
                            return;
                        }
                        reloadServerListKeepingSelection(selectedServerName);
                    }
                });
            }
        });
    }

    private void parseSelectedServerAsync(int position) {
        int generation = configSelectionGeneration.incrementAndGet();
        int sourcePosition = getServerSourcePosition(position);
        configWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sourcePosition >= 0) {
                        utils.parseSelectedServer(isRunning, sourcePosition, getServerConfigData());
                    }
                } catch (Exception e) {
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activityDestroyed || generation != configSelectionGeneration.get()) {
                            return;
                        }
                        updateVipServerSelection(position);
                    }
                });
            }
        });
    }

    private void parseServer() {
        try {
            JSONArray jsonArray = new JSONObject(getServerConfigData()).getJSONArray(utils.getStatus());
            JSONObject networkJson = getSelectedNetworkObject();
            ArrayList<JSONObject> servers = new ArrayList<>();

            JSONObject auto = new JSONObject();
            auto.put("Name", "Auto Select");
            auto.put("ServerHost", "auto");
            auto.put("Flag", "AA");
            auto.put("Torrent", false);
            auto.put("WarnMsg", false);
            auto.put("__source_position", 0);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject serverJson = jsonArray.getJSONObject(i);
                if (!isServerSupportedByNetwork(networkJson, serverJson)) {
                    continue;
                }
                JSONObject item = new JSONObject(serverJson.toString());
                item.put("__source_position", utils.getStatus().equals("FREE") ? i + 1 : i);
                servers.add(item);
            }
            JSONObject listJson = refreshOnlineGroupData(servers);

            auto.put("ServerType", listJson.optJSONObject("Auto Select") != null
                    ? listJson.optJSONObject("Auto Select").optString("text",
                    getAutoServerType(servers)) : getAutoServerType(servers));
            if (utils.getStatus().equals("FREE"))
                serverList.add(auto);
            serverList.addAll(servers);
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    private JSONArray parseStatusTypesForValidation(String encryptedDataJson)
            throws JSONException {
        return new JSONArray(encryptedDataJson);
    }

    private void prepareSelectedConfigThenConnect() {
        int displayedSpinnerPosition = sp.getInt("ServerSpin", 0);
        int serverSourcePosition = getServerSourcePosition(displayedSpinnerPosition);
        int networkSpinnerPosition = sp.getInt("NetworkSpin", 0);
        if (serverSourcePosition < 0) {
            showToast("Server full");
            return;
        }

        configWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    utils.parseSelectedServer(
                            false, serverSourcePosition, getServerConfigData());
                    utils.parseSelectedNetwork(
                            false, networkSpinnerPosition,
                            getNetworkConfigData(), ActivityUtil.getKey(activity));
                } catch (Exception e) {
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activityDestroyed) {
                            return;
                        }
                        initializeConnect();
                    }
                });
            }
        });
    }

    private boolean process_autostart_intent(boolean connected) {
        if ((startup_state & 3) == 3) {
            final Intent intent = getIntent();
            final String profile_name =
                    intent.getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
            if (profile_name != null) {
                autostart_profile_name = null;
                String.format("CLI: autostart: %s", profile_name);
                intent.removeExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
                if (!connected) {
                    final OpenVPNService.ProfileList plist = profile_list();
                    if (plist != null) {
                        if (plist.get_profile_by_name(profile_name) != null) {
                            autostart_profile_name = profile_name;
                            return true;
                        }
                    }
                    ok_dialog(resString(R.string.profile_not_found), profile_name);
                } else if (!current_profile().get_name().equals(profile_name)) {
                    autostart_profile_name = profile_name;
                    submitDisconnectIntent(false);
                }
            }
        }
        return false;
    }
}
