package net.lanlelio.vpn;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import java.util.ArrayList;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.lanlelio.vpn.adapter.NetworkAdapter;
import net.lanlelio.vpn.adapter.ServerAdapter;
import net.lanlelio.vpn.async.VipEXP;
import net.lanlelio.vpn.core.UDPSupport;
import net.lanlelio.vpn.model.Config;
import net.lanlelio.vpn.model.StatusChangeListener;
import net.lanlelio.vpn.service.InjectionService;
import net.lanlelio.vpn.time.TimeAPI;
import net.lanlelio.vpn.util.AEScrypt;
import net.lanlelio.vpn.view.MaterialEditText;
import net.openvpn.openvpn.OpenVPNClientBase;
import net.openvpn.openvpn.PasswordUtil;
import net.openvpn.openvpn.PrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActivityCallback;
import unnamed.RewardAdApi;
import unnamed.PrefsHelper;
import unnamed.WindowInsetsHolder;
import unnamed.ViewTagStore;
import unnamed.ActivityUtil;
import unnamed.InsetsValues;
import unnamed.ConsentUpdateListener;
import unnamed.ViewInsetsRequester;
import unnamed.ConsentFailureListener;
import unnamed.InterstitialAdManager;
import unnamed.ViewListenerSetter;
import unnamed.GoogleMobileAdsConsentManager;
import unnamed.ConsentInfoCallback;
import unnamed.SimLayoutInsets;
import unnamed.BottomSheetInsets;

public class MainActivity extends OpenVPNClientBase
        implements ActivityCallback, TextView.OnEditorActionListener, StatusChangeListener,
        InjectionService.ByteCountListener, TimeAPI.AdListener, View.OnClickListener {

    public enum FinishOnConnect {
        DISABLED,
        ENABLED,
        ENABLED_ACROSS_ONSTART
    }

    private static final int REQUEST_IMPORT_PKCS12 = 3;
    private static final int REQ_CODE_VERSION_UPDATE = 0x212;
    private static final boolean RETAIN_AUTH = false;
    /**
     * Two-step startup goals.
     */
    private static final int S_BIND_CALLED = 0x1;
    private static final int S_ONSTART_CALLED = 0x2;
    private static final String TAG = "MainActivity";
    /**
     * ui_setup() filter-flags.
     */
    private static final int UIF_PROFILE_SETTING_FROM_SPINNER = 0x40000;
    private static final int UIF_REFLECTED = 0x20000;
    private static final int UIF_RESET = 0x10000;
    private static Activity activity;
    private static ImageButton authButton;
    private static Dialog authPass;
    /**
     * volatile makes a write from one thread visible to reads on another.
     */
    private volatile static String cachedNetworkData;
    private volatile static String cachedServerData;
    private static Context context;
    public static long current_time;
    private static SharedPreferences defsp;
    private static TextView detail;
    private static long mDownload;
    private static InterstitialAdManager mInter;
    private static UDPSupport mUDPSupport;
    private static long mUpload;
    private static NetworkAdapter networkAdapt;
    private static Spinner networkSpin;
    private static ProgressDialog progressDialog;
    private static long saved_Down;
    private static long saved_Send;
    private static SharedPreferences sp;
    private static Spinner spinner_status;
    private static TimeAPI timeAPI;
    private static TextView tv_timer;
    private static Config utils;

    /**
     * Tabs: 0=Home, 1=Log.
     */
    private static final String[] titles = {"Home", "Log"};

    public static boolean isRunning = false;
    private static ArrayList<JSONObject> networkList = new ArrayList<>();
    private static Boolean connected = false;
    private static Boolean update = true;

    private volatile boolean activityDestroyed;
    private FrameLayout adContainerView;
    Button add_timer;
    private AppUpdateManager appUpdateManager;
    private String autostart_profile_name;
    private BottomSheetDialog bottomSheetDialog;
    private Button button;
    private ValueAnimator bytesInAnimator;
    private ValueAnimator bytesOutAnimator;
    private TextView configversion;
    private CountDownTimer ctimer;
    private TextView dlBytes;
    private TextView duration;
    private TextView durations;
    private MaterialEditText edPass;
    private EditText edUser;
    private SharedPreferences.Editor editor;

    /**
     * Consent manager for showing GDPR consent form
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    private ImageView imageview1;
    private LinearLayout imageview1s;
    private InstallStateUpdatedListener installStateUpdatedListener;
    private Dialog loadingDialog;
    private ImageView lock_network;
    private AdView mAdView;
    private RewardedAd mRewardedAd;
    long min;
    int minute;
    private LinearLayout nav_header;
    private EditText password_edit;
    private CheckBox password_save_checkbox;
    private PrefUtil prefs;
    private SharedPreferences prefss;
    private Dialog privacyDialog;
    private LinearLayout profile_group;
    private PasswordUtil pwds;
    private LinearLayout reloadGroup;
    private ImageButton reloadServerButton;
    private RewardAdApi rewardAdAPI;
    private ServerAdapter serverAdapt;
    private BottomSheetDialog serverSheetDialog;
    private Spinner serverSpin;
    private CheckBox showPass;
    private ImageView start;
    long startTime;
    private AnimatorSet statusTextAnimator;
    private TextView status_view;
    private ImageView stop;
    private boolean suppressSelectionEvents;
    private Timer timer;
    private Toolbar toolbar;
    private TextView upBytes;
    private LinearLayout upGroup;
    private Button upfile;
    private EditText username_edit;
    private View viewhaeder;
    private VipEXP vipEXP;
    private FinishOnConnect finish_on_connect = FinishOnConnect.DISABLED;
    private boolean last_active = false;
    private boolean reconnectingUiHold = false;
    private int startup_state = 0;

    /**
     * stats timer
     */
    private Handler stats_timer_handler = new Handler();
    private Runnable stats_timer_task = new Runnable() {
        @Override
        public void run() {
            // Each run re-arms itself through schedule_stats(), so the stats keep refreshing for
            // as long as that method posts the task.
            show_stats();
            schedule_stats();
        }
    };

    private boolean stop_service_on_client_exit = false;

    // Resets the UI to the disconnected state when the client is no longer active.
    private Handler ui_reset_timer_handler = new Handler();
    private Runnable ui_reset_timer_task = new Runnable() {
        @Override
        public void run() {
            // Checked when the task runs rather than when it was posted, so a client that became
            // active in between is not reset.
            if (!is_active() && shouldShowDisconnectedControls()) {
                ui_setup(false, UIF_RESET, null);
            }
        }
    };

    // Single-thread executor for config work
    private final ExecutorService configWorker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler();
    private final AtomicInteger configSelectionGeneration = new AtomicInteger();

    private ArrayList<JSONObject> serverList = new ArrayList<JSONObject>();
    long timeInMilliseconds = 0;
    Handler customHandler = new Handler();

    // Shows the time elapsed since startTime.
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            // uptimeMillis() does not advance during deep sleep, so startTime must come from the
            // same clock and the elapsed time excludes time the device slept.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            durations.setText(getDateTime(timeInMilliseconds));
        }
    };

    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private Boolean updating = true;
    private boolean hasLastOpenVpnStats = false;
    private int lastOpenVpnDuration = 0;
    private long lastOpenVpnBytesIn = 0L;
    private long lastOpenVpnBytesOut = 0L;
    private long displayedBytesIn = 0L;
    private long displayedBytesOut = 0L;

    int i = 0;

    /**
     * Makes the privacy dialog fullscreen and pads it for the system bars.
     */
    private void setupPrivacyFullscreenDialog() {
        Window window = privacyDialog.getWindow();
        if (window != null) {
            // -1 is MATCH_PARENT, which makes the dialog fill the screen.
            window.setLayout(-1, -1);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        View root = privacyDialog.findViewById(R.id.privacy_root);
        View simLayout = privacyDialog.findViewById(R.id.sim_layout);
        // Without the root view there is nothing to pad. simLayout is optional and its padding is
        // taken as zero when it is absent.
        if (root == null) {
            return;
        }
        // Captures the layout's own padding once, so each insets pass adds the bar sizes to it
        // instead of stacking them on padding set by an earlier pass.
        int padL = root.getPaddingLeft();
        int padT = root.getPaddingTop();
        int padR = root.getPaddingRight();
        int padB = root.getPaddingBottom();
        int simPadL = simLayout != null ? simLayout.getPaddingLeft() : 0;
        int simPadT = simLayout != null ? simLayout.getPaddingTop() : 0;
        int simPadR = simLayout != null ? simLayout.getPaddingRight() : 0;
        int simPadB = simLayout != null ? simLayout.getPaddingBottom() : 0;
        SimLayoutInsets insetsListener = new SimLayoutInsets(simLayout, padL, padT, padR, padB, simPadL, simPadT, simPadR, simPadB);
        WeakHashMap viewMap = ViewTagStore.viewMap;
        ViewListenerSetter.setInsetsListener(root, insetsListener);
        // Asks for insets now so the padding is right on first layout, not only after the next
        // insets change.
        ViewInsetsRequester.requestInsets(root);
    }

    /**
     * Request GDPR Consent of user before loading ads
     */
    private void Gdpr() {
        GoogleMobileAdsConsentManager consentManager = this.googleMobileAdsConsentManager;
        ConsentInfoCallback consentCallback = new ConsentInfoCallback(this, 1);
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this)
                .addTestDeviceHashedId("TEST-DEVICE-HASHED-ID")
                .build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(debugSettings)
                .build();
        consentManager.consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentUpdateListener(this, consentCallback),
                new ConsentFailureListener(consentCallback, 0)
        );

        // Consent obtained in the previous session can be used to initialize the SDK right away.
        if (googleMobileAdsConsentManager.consentInformation.canRequestAds()) {
            // This can run before the consent update finishes. handleConsentInfoUpdated checks
            // canRequestAds() again once it completes.
            initializeMobileAdsSdk();
        }
    }

    public static void forwardAppUpdateInfo(MainActivity a, AppUpdateInfo i) { a.handleAppUpdateInfo(i); }
    public static void forwardAppUpdateState(MainActivity a, AppUpdateInfo i) { a.handleNewAppVersionState(i); }
    public static void forwardFailedToLoad(MainActivity a, String e) { a.handleAdFailedToLoad(e); }

    /**
     * Routes to handleConsentInfoUpdated, which goes on to the ads and menu checks even when the
     * error is null.
     */
    public static void forwardConsentFormError(MainActivity a, FormError e) {
        a.handleConsentInfoUpdated(e);
    }

    public static void forwardPrivacyFormError(MainActivity a, FormError e) {
        a.handlePrivacyFormResult(e);
    }

    /**
     * Fills networkList from the network config. It first tries to decrypt it with the key from
     * ActivityUtil.getKey(), then reads it as plain JSON.
     */
    private static void parseNetwork() {
        JSONArray array;
        try {
            String networkData = ActivityUtil.getKey(activity);
            String System = getNetworkConfigData();

            //System decrypt
            String System_decrypt = AEScrypt.decrypt(System, networkData);
            //System - add json to a new array
            array = new JSONArray(System_decrypt);
            // Throws if the decrypted array is empty or its first element is not an object, so
            // that case also falls back to reading the data as plain JSON.
            array.getJSONObject(0);
        } catch (Exception e) {
            // Fall back to the data as plain JSON
            try {
                String ensystem = getNetworkConfigData();
                array = new JSONArray(ensystem);
            } catch (Exception h) {
                // A null array here skips the copy loop and goes straight to clearing the stored
                // keys.
                array = null;
            }
        }

        if (array != null) {
            try {
                // networkList is not cleared here, so each call appends to whatever it already
                // holds.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    networkList.add(jsonObject);
                }
                // Returns only after every element was appended. If one element is not an object,
                // the entries before it stay in networkList and the stored keys below are still
                // removed.
                return;
            } catch (Exception e) {
            }
        }

        // Reached when neither parse gave an array, or an element failed. Removes the stored
        // network selection and its connection settings so no values from an unreadable list
        // remain.
        PrefsHelper.removeKey(sp, "NetworkName");
        PrefsHelper.removeKey(sp, "Info");
        PrefsHelper.removeKey(sp, "Payload");
        PrefsHelper.removeKey(sp, "Sni");
        PrefsHelper.removeKey(sp, "Direct");
        PrefsHelper.removeKey(sp, "VPNMod");
        PrefsHelper.removeKey(sp, "VPNTunMod");
        PrefsHelper.removeKey(sp, "ServerProtocol");
        PrefsHelper.removeKey(sp, "SquidHost");
        PrefsHelper.removeKey(sp, "SquidPort");
        PrefsHelper.removeKey(sp, "SecuredShellPort");
        PrefsHelper.removeKey(sp, "SecuredShellDropbearPort");
        PrefsHelper.removeKey(sp, "SecuredShellSSLPort");
        PrefsHelper.removeKey(sp, "OpenVpnTCPPort");
        PrefsHelper.removeKey(sp, "OpenVpnUDPPort");
        PrefsHelper.removeKey(sp, "OpenVpnSSLPort");
        PrefsHelper.removeKey(sp, "OpenVpnAddLine");
        PrefsHelper.removeKey(sp, "WarningMsg");
    }

    /**
     * Builds the HTML status line for the server list. A null list counts as zero servers.
     */
    private String getAutoServerType(ArrayList<JSONObject> serversSnapshot) {
        int serverCount = serversSnapshot == null ? 0 : serversSnapshot.size();
        if (serverCount <= 0) {
            return "<font color=red>ไม่มีรายการเซิร์ฟเวอร์</font>";
        }
        if (serversSnapshot == null || serversSnapshot.isEmpty()) {
            return "<font color=red>ไม่พบเซิร์ฟเวอร์ที่รองรับ</font>";
        }

        int activeServerCount = 0;
        int totalLimit = 0;
        int totalOnline = 0;

        try {
            JSONObject onlineGroup = getOnlineJson("OnlineGroup");
            // Falls back to the "Online" entry when "OnlineGroup" has no entries.
            if (onlineGroup.length() == 0) {
                onlineGroup = getOnlineJson("Online");
            }

            for (JSONObject server : serversSnapshot) {
                if (server == null) {
                    continue;
                }

                String name = server.optString("Name", "");
                JSONObject online = onlineGroup.optJSONObject(name);
                if (online == null) {
                    continue;
                }

                int limit = readOnlineInt(online, "limit", -1);
                int current = readOnlineInt(online, "online", -1);
                // A missing "limit" or "online" value reads as -1, so servers without usable data
                // are left out of every total.
                if (limit <= 0 || current < 0) {
                    continue;
                }

                activeServerCount++;
                totalLimit += limit;
                totalOnline += Math.max(0, current);
            }
        } catch (Exception ignored) {
        }

        if (activeServerCount > 0 && totalLimit > 0) {
            // Clamped at zero when more users are online than the limits allow. For example,
            // limits 50+50 with 30+45 online give 25/100 in green; 120 online gives 0/100 in red.
            int freeSlots = Math.max(0, totalLimit - totalOnline);
            String color = freeSlots > 0 ? "green" : "red";
            return "<font color=" + color + ">ว่างใช้งาน "
                    + freeSlots + "/" + totalLimit
                    + " จาก " + serverCount + " เซิร์ฟเวอร์</font>";
        }

        // Used when no listed server had usable online data, so only the server count is shown.
        return PrefsHelper.concat("<font color=green>พร้อมใช้งาน ", serverCount, " เซิร์ฟเวอร์</font>");
    }

    /**
     * Fills the bottom sheet with battery optimisation, network lock, version and privacy status,
     * then shows it.
     */
    private void menuSlide() {

        bottomSheetDialog.setContentView(R.layout.bottom_sheet_dialog);
        bottomSheetDialog.setCancelable(true);

        applySystemBarInsets(bottomSheetDialog.findViewById(R.id.bottom_sheet_root), true, true);

        TextView textBk = bottomSheetDialog.findViewById(R.id.textbk);
        TextView textNetwork = bottomSheetDialog.findViewById(R.id.textNetwork);

        TextView privacyTitle = bottomSheetDialog.findViewById(R.id.privacy_title);

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
            textBk.setText(Html.fromHtml("สถานะ: <font color=#56ab00>" + "เปิดใช้งาน" + "</font>"));
        } else {
            textBk.setText(Html.fromHtml("สถานะ: <font color=red>" + "ปิดใช้งาน" + "</font>"));
        }

        // An unset preference counts as enabled.
        if (sp.getBoolean("lock_network", true)) {
            textNetwork.setText(Html.fromHtml("สถานะ: <font color=#56ab00>เปิดใช้งาน</font>"));
        } else {
            textNetwork.setText(Html.fromHtml("สถานะ: <font color=red>ปิดใช้งาน</font>"));
        }
        try {
            // If the package lookup fails, the version view keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView versionTextView2 = bottomSheetDialog.findViewById(R.id.app_version);
            if (versionTextView2 != null) versionTextView2.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        // Update privacy text based on GDPR requirement status
        if (privacyTitle != null && googleMobileAdsConsentManager.consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            privacyTitle.setText("GDPR Setting");
        } else if (privacyTitle != null) {
            privacyTitle.setText("นโยบายความเป็นส่วนตัว");
        }

        // Showing a dialog on a finishing or destroyed activity throws a BadTokenException, so it
        // is skipped then.
        if (!isFinishing() && !isDestroyed()) {
            bottomSheetDialog.show();
        }
    }

    /**
     * Pads targetView by the system bar insets on top of its current padding. applyPaddingTop and
     * applyPaddingBottom choose whether those edges get the inset.
     */
    private void applySystemBarInsets(View targetView, boolean applyPaddingTop, boolean applyPaddingBottom) {
        if (targetView == null) return;

        int initialLeftPadding = targetView.getPaddingLeft();
        int initialTopPadding = targetView.getPaddingTop();
        int initialRightPadding = targetView.getPaddingRight();
        int initialBottomPadding = targetView.getPaddingBottom();

        BottomSheetInsets insetsListener = new BottomSheetInsets(initialLeftPadding, initialTopPadding, applyPaddingTop,
                initialRightPadding, initialBottomPadding, applyPaddingBottom, 0);
        WeakHashMap viewMap = ViewTagStore.viewMap;
        ViewListenerSetter.setInsetsListener(targetView, insetsListener);
        ViewInsetsRequester.requestInsets(targetView);
    }

    /**
     * Static entry point that the insets listener calls back into.
     */
    public static WindowInsetsHolder applyInsetsListener(int targetLeftPadding, int targetTopPadding, boolean addTopPadding, int targetRightPadding, int targetBottomPadding, boolean addBottomPadding, View view, WindowInsetsHolder insets) {
        return applyInsetsListenerBody(targetLeftPadding, targetTopPadding, addTopPadding, targetRightPadding, targetBottomPadding, addBottomPadding, view, insets);
    }

    private static WindowInsetsHolder applyInsetsListenerBody(
            int targetLeftPadding, int targetTopPadding, boolean addTopPadding,
            int targetRightPadding, int targetBottomPadding, boolean addBottomPadding,
            View view, WindowInsetsHolder windowInsets) {
        // system bars
        InsetsValues insets = windowInsets.impl.getInsets(7);
        // Left and right insets are always added. Top and bottom are added only when their flags
        // are set.
        view.setPadding(targetLeftPadding + insets.left,
                targetTopPadding + (addTopPadding ? insets.top : 0),
                targetRightPadding + insets.right,
                targetBottomPadding + (addBottomPadding ? insets.bottom : 0));
        return windowInsets;
    }

    /**
     * Static entry point for the privacy dialog's insets listener.
     */
    public static WindowInsetsHolder applyPrivacyInsetsListener(
            int rootPadL, int rootPadT, int rootPadR, int rootPadB,
            View simLayout, int simPadL, int simPadT, int simPadR, int simPadB,
            View root, WindowInsetsHolder insets) {
        return applyPrivacyInsetsListenerBody(rootPadL, rootPadT, rootPadR, rootPadB, simLayout, simPadL, simPadT, simPadR, simPadB, root, insets);
    }

    private static WindowInsetsHolder applyPrivacyInsetsListenerBody(
            int rootPadL, int rootPadT, int rootPadR, int rootPadB,
            View simLayout, int simPadL, int simPadT, int simPadR, int simPadB,
            View root, WindowInsetsHolder insets) {
        // system bars
        InsetsValues values = insets.impl.getInsets(7);
        // Only the top inset goes on the root and only the bottom inset on simLayout. Left and
        // right insets are not applied here.
        root.setPadding(rootPadL, rootPadT + values.top, rootPadR, rootPadB);
        if (simLayout != null) {
            simLayout.setPadding(simPadL, simPadT, simPadR, simPadB + values.bottom);
        }
        return insets;
    }

    private void handleConsentInfoUpdated(FormError formError) {
        if (formError != null) {
            String.format(
                    "%s: %s", formError.getErrorCode(), formError.getMessage());
        }

        // Initialize the Mobile Ads SDK.
        if (googleMobileAdsConsentManager.consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }

        if (googleMobileAdsConsentManager.consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            // Regenerate the options menu to include a privacy setting.
            invalidateOptionsMenu();
        }
    }

    private void show_status(int resid) {
        // Status text is only shown when VPNTunMod is 0, which is also its value when unset. Other
        // modes leave status_view untouched.
        if (sp.getInt("VPNTunMod", 0) == 0) {
            // proxy_error is shown as fixed English text instead of its string resource.
            if (resid == R.string.proxy_error) {
                status_view.setVisibility(View.VISIBLE);
                setStatusTextSmooth("Proxy Error");
            } else {
                status_view.setVisibility(View.VISIBLE);
                String us = getString(resid);
                setStatusTextSmooth(us);
            }
        }
    }

}
