/*
 * Runs the main screen of an OpenVPN-based client. It reads a stored config (servers grouped by
 * account status, networks kept encrypted or as plain JSON, and online counts) from DataBaseHelper
 * tables, fills the status, network and server spinners from it, writes one .ovpn profile per
 * server and connects through the inherited service calls. Service events arrive in event() and
 * log() and pass through render_event and ui_setup, which switch the controls between connected
 * and disconnected while a one-second timer paints duration and byte totals. Selection changes are
 * parsed on one worker thread, and their results are applied on the main thread only if no newer
 * selection was made. updater fetches a new config, validates it and applies it in updateSuccess,
 * with a snapshot to roll back to. Static fields hold this instance and its shared lists so static
 * helpers such as refreshNetwork and showToast can reach them, which means onCreate must have run
 * before those helpers are used.
 */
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
import androidx.core.view.WindowInsetsCompat;
import unnamed.ActivityUtil;
import androidx.core.graphics.Insets;
import unnamed.ConsentUpdateListener;
import unnamed.ConsentFailureListener;
import unnamed.InterstitialAdManager;
import androidx.core.view.ViewCompat;
import unnamed.GoogleMobileAdsConsentManager;
import unnamed.ConsentInfoCallback;
import unnamed.SimLayoutInsets;
import unnamed.BottomSheetInsets;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import net.lanlelio.vpn.db.DataBaseHelper;
import net.lanlelio.vpn.util.StoredData;
import net.lanlelio.vpn.view.StatisticGraphData;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import unnamed.AdsInitializer;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.UserMessagingPlatform;
import net.lanlelio.vpn.ui.ProxySettings;
import org.json.JSONException;
import unnamed.PrivacyOptionsFormListener;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.sdsmdg.tastytoast.TastyToast;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import net.lanlelio.vpn.adapter.SpinnerStatus;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.zip.ZipFile;
import net.lanlelio.vpn.logger.fragment.LogFragment;
import net.lanlelio.vpn.time.TimePref;
import net.openvpn.openvpn.OpenVPNService;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import android.content.ActivityNotFoundException;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.VpnService;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SpinnerAdapter;
import android.content.res.Configuration;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import net.lanlelio.vpn.async.UpdateAsync;
import net.lanlelio.vpn.util.RetrieveData;
import net.lanlelio.vpn.view.AddTweaksDialog;
import android.os.Process;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import net.lanlelio.vpn.util.Utils;
import unnamed.FailedLoadRunnable;

/**
 * Besides the overridden event, log, post_bind and stopVpn hooks, the activity receives ad and
 * reward results from TimeAPI through onLoad, onAdLoaded, onFailedToLoad and onRewarded. Service
 * state changes arrive through onStatusChanged, byte counts through updateByteCount, and start and
 * stop taps through onClick. All of them work on the same view fields that onCreate sets.
 */
public class MainActivity extends OpenVPNClientBase
        implements ActivityCallback, TextView.OnEditorActionListener, StatusChangeListener,
        InjectionService.ByteCountListener, TimeAPI.AdListener, View.OnClickListener {

    /**
     * Tracks whether reaching the connected state should close the activity. ui_setup sets ENABLED
     * for an autostart connect. Returning from the VPN permission screen runs onStart again, which
     * raises ENABLED to ENABLED_ACROSS_ONSTART. onActivityResult then handles a refused
     * permission: ENABLED finishes the activity, while ENABLED_ACROSS_ONSTART drops back to
     * ENABLED and retries once. Any tap handled by onClick resets the value to DISABLED.
     */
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
    /**
     * Both bits are only ever OR-ed into startup_state and never cleared. So once onStart and
     * post_bind have each run, process_autostart_intent sees the combined value 0x3 and starts
     * handling autostart extras.
     */
    private static final int S_ONSTART_CALLED = 0x2;
    private static final String TAG = "MainActivity";
    /**
     * ui_setup() filter-flags.
     */
    private static final int UIF_PROFILE_SETTING_FROM_SPINNER = 0x40000;
    /**
     * Added by render_event for an event the service reports as reflected. With this flag set,
     * ui_setup still picks a profile but does not write it to the profile preference or raise a UI
     * reset event.
     */
    private static final int UIF_REFLECTED = 0x20000;
    /**
     * Makes ui_setup pick the profile again and reset its dynamic challenge, even when the active
     * state has not changed since the previous call.
     */
    private static final int UIF_RESET = 0x10000;
    /**
     * These statics point at the most recently created instance and its widgets. onCreate assigns
     * them, and static methods such as refreshNetwork, showToast, showInter and startUdp depend on
     * them, so calling those methods before onCreate reaches null fields.
     */
    private static Activity activity;
    private static ImageButton authButton;
    private static Dialog authPass;
    /**
     * Raw Network and Server table text, cached between reads. The fields are volatile because
     * configWorker reads them off the main thread, while saveDatabaseValue and refreshNetwork
     * reset them on the main thread. A null value means the next getter reloads from the database.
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
    /**
     * One shared progress dialog. ProgressDialog() replaces it on each call, and
     * hideFullScreenLoading, onAdLoaded and onFailedToLoadMessage dismiss whichever instance is
     * current.
     */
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

    /**
     * Set true by setOnConnect and by an "OpenVPN Start" log line, and false by setOnDisconnect
     * and "OpenVPN Stop". It is passed to the config parsers. It also decides whether the admin
     * tweak dialog may open and whether turning network selection on also unlocks the spinner
     * right away.
     */
    public static boolean isRunning = false;
    /**
     * Parsed network entries, in the same order as the stored array, so an adapter position equals
     * the raw index used by getPosNetwork and parseSelectedNetwork. parseNetwork only appends to
     * this list, so every caller clears it first.
     */
    private static ArrayList<JSONObject> networkList = new ArrayList<>();
    private static Boolean connected = false;
    /**
     * update starts true, so the first connected event in the process triggers one silent
     * updater(true). That event and any disconnected event set it to false, so the post-connect
     * update runs at most once per process.
     */
    private static Boolean update = true;

    /**
     * Set first thing in onDestroy. Callbacks posted from configWorker check it so they stop
     * before touching views of a destroyed activity.
     */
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
    private TextView bytesOutView;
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
    /**
     * True while updateSuccess swaps adapters and selections. During that time both spinner
     * listeners return early instead of starting async parses for intermediate selections. A
     * finally block clears it.
     */
    private boolean suppressSelectionEvents;
    private Timer timer;
    private Toolbar toolbar;
    private TextView bytesInView;
    private LinearLayout upGroup;
    private Button upfile;
    private EditText username_edit;
    private View viewhaeder;
    private VipEXP vipEXP;
    private FinishOnConnect finish_on_connect = FinishOnConnect.DISABLED;
    /**
     * Active state seen by the previous ui_setup call. Profile selection is redone only when the
     * new state differs or UIF_RESET is set.
     */
    private boolean last_active = false;
    /**
     * Set by reconnecting, wait and pause events. Cleared by connected, auth_failed and
     * tun_setup_failed events, by start_connect and by both setOn* methods. While it is set, an
     * inactive state does not bring back the disconnected controls, so the stop button stays
     * visible during a reconnect.
     */
    private boolean reconnectingUiHold = false;
    /**
     * Holds the S_ONSTART_CALLED and S_BIND_CALLED bits.
     */
    private int startup_state = 0;

    /**
     * stats timer
     */
    private Handler stats_timer_handler = new Handler();
    /**
     * Reschedules itself: each run calls schedule_stats, which posts the task again one second
     * later, until cancel_stats removes it.
     */
    private Runnable stats_timer_task = new Runnable() {
        @Override
        public void run() {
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
            // Acts only when the client is inactive and no reconnect hold is set, so a delayed
            // reset cannot replace the stop button while the service is reconnecting.
            if (!is_active() && shouldShowDisconnectedControls()) {
                ui_setup(false, UIF_RESET, null);
            }
        }
    };

    // Single-thread executor for config work
    private final ExecutorService configWorker = Executors.newSingleThreadExecutor();
    /**
     * Handler() binds to the looper of the thread that builds the activity, which is the main
     * thread, so posts from configWorker run there. onDestroy removes all of its pending messages.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Each async selection parse takes the next value, and its result is applied only if the
     * counter still holds that value. Example: picking server A (generation 5) and then server B
     * (generation 6) before A's parse finishes makes A's posted callback see 6, so it returns
     * without touching the list.
     */
    private final AtomicInteger configSelectionGeneration = new AtomicInteger();

    /**
     * Rows shown by serverSpin. Under FREE, index 0 is the synthetic Auto Select row. Every row
     * carries __source_position, the value handed to parseSelectedServer: the raw array index plus
     * one under FREE, and the raw index otherwise.
     */
    private ArrayList<JSONObject> serverList = new ArrayList<JSONObject>();
    long timeInMilliseconds = 0;
    Handler customHandler = new Handler();

    // Shows the time elapsed since startTime.
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            // uptimeMillis is a monotonic clock, so changing the wall clock does not shift the
            // elapsed value that getDateTime renders as HH:mm:ss.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            durations.setText(getDateTime(timeInMilliseconds));
        }
    };

    /**
     * getAndSet lets initializeMobileAdsSdk run its body only once, even though both Gdpr and
     * handleConsentInfoUpdated call it.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * True means no update check is running. updater sets it to false, and every completion path
     * sets it back, including both buttons of the update prompt. While the prompt is open, later
     * checks return early, and manual ones show a toast.
     */
    private Boolean updating = true;
    /**
     * Last stats read while connected. initializeStats keeps painting them after the connection
     * ends, until clear_stats drops them at the next connect or stop.
     */
    private boolean hasLastOpenVpnStats = false;
    private int lastOpenVpnDuration = 0;
    private long lastOpenVpnBytesIn = 0L;
    private long lastOpenVpnBytesOut = 0L;
    /**
     * Values currently shown in the byte views. tweenBytes animates from these toward the next
     * reading, and setBytesImmediate overwrites them.
     */
    private long displayedBytesIn = 0L;
    private long displayedBytesOut = 0L;

    /**
     * Server index used by the delayed full-server retry. It is reset to 0 whenever a connect goes
     * ahead or is abandoned.
     */
    int serverRetryIndex = 0;

    /**
     * The insets listener receives the paddings captured here, before any insets are applied. Each
     * inset pass therefore recomputes padding from the layout's own values instead of adding
     * system-bar space on top of an earlier pass. privacy() calls this after show(), when the
     * window and content exist.
     */
    private void setupPrivacyFullscreenDialog() {
        Window window = privacyDialog.getWindow();
        if (window != null) {
            // The dialog fills the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        View root = privacyDialog.findViewById(R.id.privacy_root);
        View simLayout = privacyDialog.findViewById(R.id.sim_layout);
        // Without the root view the listener has nothing to pad, but the window has already been
        // sized to full screen above.
        if (root == null) {
            return;
        }
        int padL = root.getPaddingLeft();
        int padT = root.getPaddingTop();
        int padR = root.getPaddingRight();
        int padB = root.getPaddingBottom();
        // sim_layout may be missing. Its paddings are then recorded as 0, and
        // applyPrivacyInsetsListenerBody leaves it alone.
        int simPadL = simLayout != null ? simLayout.getPaddingLeft() : 0;
        int simPadT = simLayout != null ? simLayout.getPaddingTop() : 0;
        int simPadR = simLayout != null ? simLayout.getPaddingRight() : 0;
        int simPadB = simLayout != null ? simLayout.getPaddingBottom() : 0;
        SimLayoutInsets insetsListener = new SimLayoutInsets(simLayout, padL, padT, padR, padB, simPadL, simPadT, simPadR, simPadB);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
        ViewCompat.requestApplyInsets(root);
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
        // The request completes asynchronously on the listeners built here; nothing after this
        // call waits for it.
        consentManager.consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentUpdateListener(this, consentCallback),
                new ConsentFailureListener(consentCallback, 0)
        );

        // Consent obtained in the previous session can be used to initialize the SDK right away.
        if (googleMobileAdsConsentManager.consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    /**
     * Public static entry points that let helper classes holding a MainActivity reach its private
     * handlers: update info, resumed update state, failed ad-load text, consent update errors and
     * privacy form errors.
     */
    public static void forwardAppUpdateInfo(MainActivity a, AppUpdateInfo i) { a.onAppUpdateAvailable(i); }
    public static void forwardAppUpdateState(MainActivity a, AppUpdateInfo i) { a.onNewVersionAvailable(i); }
    public static void forwardFailedToLoad(MainActivity a, String e) { a.onFailedToLoadMessage(e); }

    public static void forwardConsentFormError(MainActivity a, FormError e) {
        a.handleConsentInfoUpdated(e);
    }

    public static void forwardPrivacyFormError(MainActivity a, FormError e) {
        a.onPrivacyFormResult(e);
    }

    /**
     * Fills networkList from the Network table. The stored text is first decrypted with the key
     * from ActivityUtil. If that throws, yields a non-array, yields an empty array or yields a
     * first entry that is not an object, the raw text is parsed as plain JSON instead. If neither
     * attempt gives an array, or an element fails to read, the selected network in Config is
     * cleared. Elements appended before such a failure stay in the list.
     */
    private static void parseNetwork() {
        JSONArray array;
        try {
            String key = ActivityUtil.getKey(activity);
            String networkData = getNetworkConfigData();

            String decrypted = AEScrypt.decrypt(networkData, key);
            array = new JSONArray(decrypted);
            // Reading element 0 turns an empty or malformed decrypted array into an exception, so
            // that case also falls through to the plain-JSON attempt.
            array.getJSONObject(0);
        } catch (Exception e) {
            // Fall back to the data as plain JSON
            try {
                array = new JSONArray(getNetworkConfigData());
            } catch (Exception h) {
                array = null;
            }
        }

        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    networkList.add(jsonObject);
                }
                return;
            } catch (Exception e) {
            }
        }

        utils.clearSelectedNetwork();
    }

    /**
     * Builds the HTML status line for the Auto Select row from the OnlineGroup table, or from
     * Online when OnlineGroup is empty. Only servers whose entry has a limit above 0 and a
     * non-negative online count are summed. Example: A (limit 10, online 4), B (limit 5, online 5)
     * and C (no entry) give 2 counted servers, 15 slots and 9 in use, so the result is green text
     * showing 6/15 out of 3 servers. If no server is counted, the result is a green line with just
     * the server count.
     */
    private String getAutoServerType(ArrayList<JSONObject> serversSnapshot) {
        int serverCount = serversSnapshot == null ? 0 : serversSnapshot.size();
        // A null or empty snapshot returns the red no-server text before any table is read.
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

                // readOnlineInt accepts numbers or numeric strings, and uses -1 for anything else.
                int limit = readOnlineInt(online, "limit", -1);
                int current = readOnlineInt(online, "online", -1);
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
            // Overbooking cannot go negative: 12 online against a limit of 10 gives 0 free slots
            // and the red colour.
            int freeSlots = Math.max(0, totalLimit - totalOnline);
            String color = freeSlots > 0 ? "green" : "red";
            return "<font color=" + color + ">ว่างใช้งาน "
                    + freeSlots + "/" + totalLimit
                    + " จาก " + serverCount + " เซิร์ฟเวอร์</font>";
        }

        return "<font color=green>พร้อมใช้งาน " + serverCount + " เซิร์ฟเวอร์</font>";
    }

    /**
     * The bottom sheet is shared with the update prompt in updater, so its content is set again on
     * every open rather than once.
     */
    private void menuSlide() {

        bottomSheetDialog.setContentView(R.layout.bottom_sheet_dialog);
        bottomSheetDialog.setCancelable(true);

        applySystemBarInsets(bottomSheetDialog.findViewById(R.id.bottom_sheet_root), true, true);

        TextView textBk = bottomSheetDialog.findViewById(R.id.textbk);
        TextView textNetwork = bottomSheetDialog.findViewById(R.id.textNetwork);

        TextView privacyTitle = bottomSheetDialog.findViewById(R.id.privacy_title);

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // The line turns green only when the system reports the app as ignoring battery
        // optimisations.
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
            textBk.setText(Html.fromHtml("สถานะ: <font color=#56ab00>" + "เปิดใช้งาน" + "</font>"));
        } else {
            textBk.setText(Html.fromHtml("สถานะ: <font color=red>" + "ปิดใช้งาน" + "</font>"));
        }

        // lock_network defaults to true, which here means network selection is enabled (see
        // setOnDisconnect).
        if (sp.getBoolean("lock_network", true)) {
            textNetwork.setText(Html.fromHtml("สถานะ: <font color=#56ab00>เปิดใช้งาน</font>"));
        } else {
            textNetwork.setText(Html.fromHtml("สถานะ: <font color=red>ปิดใช้งาน</font>"));
        }
        try {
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

        // Showing a dialog for a finishing or destroyed activity fails with a bad window token, so
        // the sheet is shown only while the activity is alive.
        if (!isFinishing() && !isDestroyed()) {
            bottomSheetDialog.show();
        }
    }

    /**
     * Captures the view's current paddings once and installs a BottomSheetInsets listener built
     * from them, so later inset passes compute padding from these base values instead of adding
     * up. requestApplyInsets then asks for a pass right away. A null view is ignored.
     */
    private void applySystemBarInsets(View targetView, boolean applyPaddingTop, boolean applyPaddingBottom) {
        if (targetView == null) return;

        int initialLeftPadding = targetView.getPaddingLeft();
        int initialTopPadding = targetView.getPaddingTop();
        int initialRightPadding = targetView.getPaddingRight();
        int initialBottomPadding = targetView.getPaddingBottom();

        BottomSheetInsets insetsListener = new BottomSheetInsets(initialLeftPadding, initialTopPadding, applyPaddingTop,
                initialRightPadding, initialBottomPadding, applyPaddingBottom, 0);
        ViewCompat.setOnApplyWindowInsetsListener(targetView, insetsListener);
        ViewCompat.requestApplyInsets(targetView);
    }

    /**
     * Public so the insets listener class can call it; it only forwards to the body below.
     */
    public static WindowInsetsCompat applyInsetsListener(int targetLeftPadding, int targetTopPadding, boolean addTopPadding, int targetRightPadding, int targetBottomPadding, boolean addBottomPadding, View view, WindowInsetsCompat insets) {
        return applyInsetsListenerBody(targetLeftPadding, targetTopPadding, addTopPadding, targetRightPadding, targetBottomPadding, addBottomPadding, view, insets);
    }

    private static WindowInsetsCompat applyInsetsListenerBody(
            int targetLeftPadding, int targetTopPadding, boolean addTopPadding,
            int targetRightPadding, int targetBottomPadding, boolean addBottomPadding,
            View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Left and right always get the system-bar insets added, while top and bottom get them
        // only when their flags are set. Example: a base top padding of 16 px with a 63 px status
        // bar and addTopPadding true gives 79 px. The insets are returned as received, so child
        // views still see them.
        view.setPadding(targetLeftPadding + insets.left,
                targetTopPadding + (addTopPadding ? insets.top : 0),
                targetRightPadding + insets.right,
                targetBottomPadding + (addBottomPadding ? insets.bottom : 0));
        return windowInsets;
    }

    public static WindowInsetsCompat applyPrivacyInsetsListener(
            int rootPadL, int rootPadT, int rootPadR, int rootPadB,
            View simLayout, int simPadL, int simPadT, int simPadR, int simPadB,
            View root, WindowInsetsCompat insets) {
        return applyPrivacyInsetsListenerBody(rootPadL, rootPadT, rootPadR, rootPadB, simLayout, simPadL, simPadT, simPadR, simPadB, root, insets);
    }

    private static WindowInsetsCompat applyPrivacyInsetsListenerBody(
            int rootPadL, int rootPadT, int rootPadR, int rootPadB,
            View simLayout, int simPadL, int simPadT, int simPadR, int simPadB,
            View root, WindowInsetsCompat insets) {
        // Only the root's top and the sim layout's bottom receive insets; all other sides keep
        // their base paddings.
        Insets values = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        root.setPadding(rootPadL, rootPadT + values.top, rootPadR, rootPadB);
        if (simLayout != null) {
            simLayout.setPadding(simPadL, simPadT, simPadR, simPadB + values.bottom);
        }
        return insets;
    }

    /**
     * The FormError is not examined. Whatever the outcome, ads start if consent now allows them,
     * and the options menu is rebuilt when a privacy entry is required.
     */
    private void handleConsentInfoUpdated(FormError formError) {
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

    /**
     * Status text is written only when VPNTunMod is 0; in any other mode the status view keeps its
     * text. The proxy error string is replaced by a fixed English label.
     */
    private void show_status(int resid) {
        if (sp.getInt("VPNTunMod", 0) == 0) {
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

    @SuppressLint("ResourceType")
    @Override
    public void onCreate(final Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);

        // Password store backed by the default shared preferences. initializeConnect and setUser
        // keep one auth password per server name in it.
        pwds = new PasswordUtil(PreferenceManager.getDefaultSharedPreferences(this));



        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // get access to Preferences
        sp = MainApplication.getSharedPreferences();
        // sp holds the server and network selection, config metadata, ad ids and lock_network.
        // defsp holds the status choice, the privacy consent flag and the reward hours, and also
        // backs PrefUtil. Both come from MainApplication and must be set before anything below
        // reads them.
        defsp = MainApplication.getDefSharedPreferences();

        utils = MainApplication.getUtils();
        prefs = new PrefUtil(defsp);
        // Static helpers need these, and so do the key lookups that run on the worker thread.
        context = this;
        activity = this;

        // get reference to main form view
        setContentView(R.layout.form);
        // Binding completes later; post_bind then records S_BIND_CALLED and replays the last
        // service event.
        doBindService();

        detail = findViewById(R.id.detail);

        vipEXP = new VipEXP(this);

        toolbar = findViewById(R.id.toolbar);

        AdsInitializer.initialize(this);


        View drawerLayout = findViewById(R.id.drawer_layout);
        applySystemBarInsets(drawerLayout, true, true);


        // Attach toolbar to screen
        setSupportActionBar(toolbar);

        upfile = findViewById(R.id.updateFile);
        reloadServerButton = findViewById(R.id.load_server);

        upGroup = findViewById(R.id.up_group);
        reloadGroup = findViewById(R.id.layout_home);

        profile_group = findViewById(R.id.profile_group);

        authButton = findViewById(R.id.authPass);

        Context context = getApplicationContext();

        // shared consent manager, created on first use
        if (GoogleMobileAdsConsentManager.instance == null) {
            GoogleMobileAdsConsentManager.instance = new GoogleMobileAdsConsentManager(context);
        }
        this.googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.instance;


        bottomSheetDialog = new BottomSheetDialog(MainActivity.this, R.style.Theme_MyApp_BottomSheetDialog);


        bytesInView = findViewById(R.id.bytes_in);
        bytesOutView = findViewById(R.id.bytes_out);
        // StoredData is zeroed only while its isSetData flag is still false, so graph values
        // already collected are kept.
        if (!StoredData.isSetData) {
            StoredData.setZero();
        }
        // duration and durations look up the same view, so the one-second stats timer and the
        // elapsed-time runnable write to one text view.
        duration = findViewById(R.id.durations);
        durations = findViewById(R.id.durations);
        status_view = findViewById(R.id.statuss);

        configversion = findViewById(R.id.configVersions);
        // Shows the config version saved by the last successful update, or 0 before any update.
        configversion.setText("เวอร์ชั่น " + sp.getInt("CurrentConfigVersion", 0));

        serverSpin = findViewById(R.id.serverSpins);
        networkSpin = findViewById(R.id.networkSpins);
        // Looked up here too: the connect controls reach it before a config has been loaded.
        spinner_status = findViewById(R.id.spinner_status);

        // Both spinners open the custom rounded popup instead of the system dropdown;
        // spinner_status gets the same popup in Spinner_status.
        attachRoundedSpinnerPopup(serverSpin);
        attachRoundedSpinnerPopup(networkSpin);

        lock_network = findViewById(R.id.lock_network);

        // Long-pressing the network spinner opens the tweak menu built in onCreateContextMenu.
        registerForContextMenu(networkSpin);

        StatisticGraphData.getStatisticData().setDisplayDataTransferStats(true);

        start = findViewById(R.id.starts);
        stop = findViewById(R.id.stops);

        start.setOnClickListener(this);
        stop.setOnClickListener(this);


        timeAPI = new TimeAPI(this, this);

        mInter = new InterstitialAdManager(this);


        rewardAdAPI = new RewardAdApi(this);

        adContainerView = findViewById(R.id.adView);

        // The banner view is created here, but initializeMobileAdsSdk attaches and loads it only
        // once consent allows ads.
        mAdView = new AdView(this);

        tv_timer = findViewById(R.id.tv_timer);

        add_timer = findViewById(R.id.add_timer);
        add_timer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Reward videos need ad consent, so without it the add-time dialog is not offered
                // and a toast asks for GDPR acceptance.
                if (googleMobileAdsConsentManager.consentInformation.canRequestAds()) {
                    showAddTimeDialog();
                } else {
                    showToast("กรุณายอมรับนโยบาย GDPR");
                }


            }


        });

        // Row 1 of the Server table exists only after a config has been downloaded and saved. Its
        // presence decides between the normal controls and the reload screen.
        final DataBaseHelper db = new DataBaseHelper(this, "Server");
        final Boolean isExist = db.isExist("1");


        if (isExist) {

            // Spinner_status runs first, so the status list and saved status exist before networks
            // and servers are read. The network list is then rebuilt from stored data, and the
            // saved network name is selected, or the first entry if that name is gone.
            showMainContent();
            Spinner_status();
            networkList.clear();
            parseNetwork();
            networkAdapt = new NetworkAdapter(this, networkList);
            networkSpin.setAdapter(networkAdapt);
            selectNetworkByNameOrFirst(sp.getString("NetworkName", ""));


        } else {
            // Without a stored config the default preferences are wiped, which also clears the
            // privacy flag. The check below therefore shows the privacy dialog on every start
            // while no config is stored.
            defsp.edit().clear().apply();
            showReloadContent();

        }

        // Both the update-file button and the reload button run a manual update check, with toasts
        // and a progress dialog.
        View.OnClickListener reloadListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updater(false);
            }
        };

        upfile.setOnClickListener(reloadListener);

        if (reloadServerButton != null) {
            reloadServerButton.setOnClickListener(reloadListener);
        }

        // Until the user accepts, the full-screen policy dialog opens on every start.
        if (!defsp.getBoolean("privacy", false)) {
            privacy();
        }
        // Notification permission is a runtime permission only from API 33. When it is already
        // granted, nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission result comes back under request code 101.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        101);
            }
        }


        serverSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {

                    // Ignored while updateSuccess rebuilds the adapters; that path starts the
                    // server parse itself.
                    if (suppressSelectionEvents) {
                        return;
                    }
                    // Out-of-range positions can arrive while an adapter is being replaced; they
                    // are dropped instead of being stored.
                    if (serverAdapt == null || serverAdapt.getCount() == 0 || pos < 0 || pos >= serverAdapt.getCount()) {
                        return;
                }

                // commit writes synchronously, so getServerSourcePosition and later reads of
                // ServerSpin see the new index at once. The parse itself then runs on
                // configWorker.
                sp.edit().putInt("ServerSpin", pos).commit();
                parseSelectedServerAsync(pos);

            } catch (Exception e){
            }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        networkSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {

                    if (suppressSelectionEvents) {
                        return;
                    }
                    if (networkAdapt == null || networkAdapt.getCount() == 0 || pos < 0 || pos >= networkAdapt.getCount()) {
                        return;
                    }


                    // The entry's name and index are stored, and its HTML detail is shown with
                    // clickable links. The network is then parsed in the background, and that
                    // parse ends by rebuilding the server list, because a network can restrict
                    // which server groups appear.
                    JSONObject obj = networkAdapt.getItem(pos);
                    if (obj == null) {
                        return;
                    }
                    sp.edit().putInt("NetworkSpin", pos).commit();
                    sp.edit().putString("NetworkName", obj.optString("Name", "")).commit();

                    detail.setText(Html.fromHtml(obj.optString("detail", "")));
                    detail.setMovementMethod(LinkMovementMethod.getInstance());
                    parseSelectedNetworkAsync(pos, sp.getString("ServerName", ""));

                } catch (Exception e) {
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }



        });

        // The server list is built only after the network has been selected, because parseServer
        // filters servers by the selected network's groups.
        if (isExist) {
            reloadServerListKeepingSelection(sp.getString("ServerName", ""));
        }

        checkForAppUpdate();



        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             authPass();
            }
        });


        // The login dialog is built once and kept in a static field. authPass() only refreshes its
        // title and connect button, and initializeConnect checks and dismisses this same instance.
        authPass = new Dialog(this, R.style.PauseDialog);

        authPass.setCancelable(true);
        authPass.setContentView(R.layout.auth_pass);
        authPass.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        authPass.getWindow().setBackgroundDrawable(getDrawable(R.drawable.custom_dialog_backgroung));
        authPass.getWindow().getAttributes().windowAnimations = R.style.SpinnerPopupAnimation;



        username_edit = authPass.findViewById(R.id.username);
        password_edit = authPass.findViewById(R.id.password);
        // onEditorAction returns false, so the keyboard's action key keeps its default behaviour.
        username_edit.setOnEditorActionListener(this);
        password_edit.setOnEditorActionListener(this);
        password_save_checkbox = authPass.findViewById(R.id.password_save);
        showPass = authPass.findViewById(R.id.passtoggle);
        showPass.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Unchecked hides the password; checked shows it as plain text.
                password_edit.setTransformationMethod(!isChecked ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());

            }
        });

    }

    /**
     * Shows the policy as a full-screen, non-cancellable dialog. The privacy flag selects one of
     * two modes: before consent the buttons accept or decline, and after consent they close the
     * dialog or withdraw consent. Any dialog already showing is dismissed first, so only one
     * instance exists.
     */
    public void privacy() {
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }

        privacyDialog = new Dialog(this, R.style.PauseDialog);
        privacyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        privacyDialog.setContentView(R.layout.privacy);

        Button active = privacyDialog.findViewById(R.id.active), close = privacyDialog.findViewById(R.id.close);

        // After consent the buttons are relabelled. The active button then only dismisses the
        // dialog, and the close button withdraws consent.
        if (defsp.getBoolean("privacy", false)) {
            close.setText("ถอนการยินยอม");
            active.setText("ปิด");
        }
        active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                privacyDialog.dismiss();
                // Only the first acceptance stores the flag. 200 ms later, the system request to
                // ignore battery optimisation opens if the app is not exempt yet.
                if (!defsp.getBoolean("privacy", false)) {
                    defsp.edit().putBoolean("privacy", true).apply();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                            String packageName = getpkName();
                            Intent intent = new Intent();

                            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivity(intent);
                            }
                        }
                    }, 200);

                }

            }
        });
        // Withdrawing consent sends the user to the home screen and exits the app
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                privacyDialog.dismiss();
                // With the flag cleared, the policy dialog opens again on the next start.
                defsp.edit().putBoolean("privacy", false).apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        System.exit(0);
                    }
                }, 100);
            }
        });

        String policy = "เราให้ความสำคัญในการได้รับความไว้วางใจจากผู้ใช้งาน เราตระหนักถึงความเป็นส่วนตัวของข้อมูลส่วนบุคคลและจะรักษาข้อมูลที่ได้รับจากผู้ใช้ไว้อย่างปลอดภัย เราจึงขอแจ้งให้ทราบถึงนโยบายของแอปเกี่ยวกับการรักษาข้อมูลส่วนบุคคลของผู้ใช้งานหรือบุคคลใดที่ได้เข้ามาใช้บริการแอปดังนี้<br><br><b>การจัดเก็บรักษาข้อมูล</b><br>" +
                "ทางเราได้มีการใช้ความสำคัญแก่ข้อมูลของผู้ใช้ และเราจะไม่นำข้อมูลส่วนตัวของผู้ใช้งานไปใช้ในวัตถุประสงค์อื่นใดนอกจากการให้บริการภายใต้ชื่อแอพ โดยเราได้มีการออกแบบและการจัดเก็บรักษาข้อมูลตามมาตรฐานความปลอดภัยเท่าที่จะเป็นไปได้เพื่อปกป้องข้อมูลของผู้ใช้งาน<br><br><b>วัตถุประสงค์ในการใช้ข้อมูล</b><br>" +
                "ทางเราได้มีการนำข้อมูลมาใช้งานเพื่อให้เกิดการบริการแก่ผู้ใช้งาน และนำไปพัฒนาระบบให้มีประสิทธิภาพและให้เกิดการบริการแก่ผู้ใช้งานอย่างเต็มรูปแบบ";

        // Once consent is stored, a confirmation line is appended to the policy text.
        if (defsp.getBoolean("privacy", false)) {
            policy = policy + "<br><br><b>คุณได้ยินยอมนโยบายของเราแล้ว</b>";
        }

        TextView txt = privacyDialog.findViewById(R.id.text);
        txt.setText(Html.fromHtml(policy));
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        privacyDialog.show();
        // Sized after show(), when the dialog window and content exist.
        setupPrivacyFullscreenDialog();
        privacyDialog.setCancelable(false);

    }

    /**
     * Opens the proxy settings screen only while the VPN is active, putting an interstitial in
     * front of it when one is loaded. Otherwise an error toast asks the user to connect first. The
     * menu sheet is closed in every case.
     */
    public void wifi(View view) {
        if (is_active()) {
            InterstitialAd mInterstitialAd = mInter.interstitialAd;
            // With no ad ready, FREE status loads one for next time, and the settings open without
            // waiting.
            if (mInterstitialAd == null) {
                if (utils.getStatus().equals("FREE")) {
                    mInter.loadAd(false);
                }
                Intent intent = new Intent(getApplicationContext(), ProxySettings.class);
                startActivity(intent);
            } else {
                mInterstitialAd.show(this);
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The loaded ad is dropped from the manager as soon as it shows, so this
                        // screen does not show it again.
                        mInter.interstitialAd = null;
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Settings open after the ad is dismissed, and a new interstitial is
                        // loaded for the next time.
                        Intent intent = new Intent(getApplicationContext(), ProxySettings.class);
                        startActivity(intent);
                        mInter.loadAd(false);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // If the ad cannot show, the settings still open.
                        Intent intent = new Intent(getApplicationContext(), ProxySettings.class);
                        startActivity(intent);
                    }
                });
            }
        } else {
            alert(this, "กรุณากดเชื่อมต่อก่อนแชร์ไวไฟ", "error");
        }

        bottomSheetDialog.cancel();
    }

    /**
     * Same tunnel-mode gate as show_status(int). Any text containing "Proxy error" is shortened to
     * a fixed label.
     */
    private void show_status(String status) {
        if (sp.getInt("VPNTunMod", 0) == 0) {
            String msg = status;
            if (status.contains("Proxy error")) {
                msg = "Proxy Error";
                status_view.setVisibility(View.VISIBLE);
            } else {
                status_view.setVisibility(View.VISIBLE);
            }
            setStatusTextSmooth(msg);
        }
    }

    public void privacy(View view) {
        // A form error passed to forwardPrivacyFormError opens the in-app policy dialog instead,
        // through onPrivacyFormResult.
        PrivacyOptionsFormListener listener = new PrivacyOptionsFormListener(this, 1);
        UserMessagingPlatform.showPrivacyOptionsForm(this, listener);
        bottomSheetDialog.cancel();
    }

    /**
     * Applies the App section of an update response: a daily date check, time limits, ad unit ids
     * and a minimum app version. Each part sits in its own try block, so a missing key skips only
     * that part.
     */
    private void App(JSONObject obj) {
        try {
            // Date is compared with today's date in GMT+7, formatted dd-MM-yyyy. When they differ,
            // the remaining-time row is set to 0 and the process is killed 200 ms later. A missing
            // Date throws and skips this check.
            if (!getDateDay().equals(obj.getString("Date"))) {
                DataBaseHelper helper = new DataBaseHelper(context, "remaining_time");
                if (helper.isExist("1")) {
                    helper.updateData(String.valueOf(0));
                } else {
                    helper.insertData(String.valueOf(0));
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }, 200);
            }
        } catch (Exception ex) {
        }

        try {

            // Both values go to TimeAPI. If bonusTime is missing, limitTime is not saved either,
            // because they share one try block.
            timeAPI.saveBonus(obj.getInt("bonusTime"));
            timeAPI.saveLimit(obj.getInt("limitTime"));
        } catch (Exception ex) {

        }
        try {
            // Banner, inter and reward ids are each stored on their own, so one missing id leaves
            // the others untouched. A missing open id only ends this block, after those three have
            // been written.
            JSONObject admob = obj.getJSONObject("admob");
            try {
                sp.edit().putString("Banner", admob.getString("banner")).apply();
            } catch (Exception ex) {
            }
            try {
                sp.edit().putString("Inter", admob.getString("inter")).apply();
            } catch (Exception ex) {

            }
            try {
                sp.edit().putString("Reward", admob.getString("reward")).apply();
            } catch (Exception ex) {

            }
            sp.edit().putString("Open", admob.getString("open")).apply();

        } catch (Exception e) {

        }
        int versionCode = 0;

        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            // An installed versionCode below the response's VersionCode shows a non-cancellable
            // dialog whose button opens the given link in a chooser. When App has no VersionCode,
            // including the empty object used when App is absent, getInt throws and the exception
            // message is shown as a toast.
            if (versionCode < obj.getInt("VersionCode")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                alert.setTitle(obj.getString("title"));
                alert.setMessage(obj.getString("message"));
                alert.setCancelable(false);
                alert.setPositiveButton(obj.getString("textButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = null;
                        try {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(obj.getString("link")));
                        } catch (JSONException e) {
                        }
                        startActivity(Intent.createChooser(intent, "เปิด"));
                    }
                });
                // Only with cancelButton true can the dialog be closed without following the link.
                if (obj.getBoolean("cancelButton")) {
                    alert.setNegativeButton("ยกเลิก", null);
                }

                alert.show();
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Shows one announcement per Version number. The stored Notify_version is raised before the
     * notification is built, so the same version is not posted again on a later response.
     */
    private void Notify(JSONObject obj) {

        try {
            if (sp.getInt("Notify_version", 0) < obj.getInt("Version")) {
                sp.edit().putInt("Notify_version", obj.getInt("Version")).apply();
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(getApplicationContext());

                // Android 8.0 and later need a channel; creating a channel whose id already exists
                // keeps that channel.
                if (Build.VERSION.SDK_INT >= 26) {
                    builder.setChannelId(getPackageName() + ".Icode");
                    createNotification(nm, getPackageName() + ".Icode");

                }

                builder.setContentTitle(obj.optString("Title", getString(R.string.app_name)))
                        .setContentText(obj.optString("Text", ""))
                        .setStyle(new Notification.BigTextStyle(builder).bigText(obj.optString("Text", "")).setBigContentTitle(obj.optString("Title", getString(R.string.app_name))).setSummaryText("Announcements"))
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification)).setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setShowWhen(true)
                        .setSmallIcon(R.drawable.main_icon);

                Notification notification = builder.getNotification();
                // The id is Version + 4130, so each version gets its own notification slot; for
                // Version 3 the id is 4133.
                nm.notify(obj.optInt("Version", 0) + 4130, notification);
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Fills the status spinner from the type list in Config and restores the saved index. It falls
     * back to 0 when that index is out of range, for example after the type list shrinks. Its
     * listener rebuilds the server list for the chosen status and switches the timer area between
     * the VIP expiry check and the free time display.
     */
    private void Spinner_status() {


        spinner_status = findViewById(R.id.spinner_status);
        ArrayList<String> list = new ArrayList<String>();
        try {
            JSONArray type = utils.getType();
            // A malformed entry stops the loop; names read before it are kept.
            for (int i = 0; i < type.length(); i++) {
                JSONObject jsonObject = type.getJSONObject(i);
                list.add(jsonObject.getString("name"));
            }
        } catch (JSONException ignored) {
        }


        final SpinnerStatus customAdapter = new SpinnerStatus(this, list);
        spinner_status.setAdapter(customAdapter);

        attachRoundedSpinnerPopup(spinner_status);


        int sav = defsp.getInt("status", 0);
        int selectedIndex = 0;
        if (sav >= 0 && sav < customAdapter.getCount()) {
            selectedIndex = sav;
        }
        spinner_status.setSelection(selectedIndex);


        spinner_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                if (customAdapter.getCount() == 0 || position < 0 || position >= customAdapter.getCount()) {
                    return;
                }

                defsp.edit().putInt("status", position).apply();
                defsp.edit().putString("statusText", customAdapter.getItem(position)).apply();

                // With a stored config, the server list is rebuilt, because the server config is
                // grouped by status. Profiles are then written again for the new list.
                if(new DataBaseHelper(MainActivity.this, "Server").isExist("1")){
                    serverList.clear();
                    parseServer();
                    serverAdapt = new ServerAdapter(MainActivity.this, serverList);
                    serverSpin.setAdapter(serverAdapt);

                    int serverSpinValue = sp.getInt("ServerSpin", 0);
                    // A saved index beyond the new list is reset to 0.
                    if (serverAdapt != null && serverAdapt.getCount() > 0 && serverSpinValue >= serverAdapt.getCount()) {
                        serverSpinValue = 0;
                    }
                    // Under FREE, index 0 keeps Auto Select. Every other case looks up the saved
                    // server name, and a name missing from the list gives index 0.
                    if(serverSpinValue == 0 && customAdapter.getItem(position).equals("FREE")){
                        serverSpin.setSelection(serverSpinValue);
                    }else{
                        serverSpin.setSelection(getPosServer(sp.getString("ServerName", "")));
                    }
                    loadProfiles();
                }

                // VIP shows the login button instead of add-time, stops the free timer, and checks
                // expiry for the login name when one is filled in. Other statuses call
                // TimeAPI.OpenApp for the idle display and preload a rewarded ad.
                if(customAdapter.getItem(position).equals("VIP")){
                    add_timer.setVisibility(View.GONE);
                    authButton.setVisibility(View.VISIBLE);
                    timeAPI.stop();
                    tv_timer.setText("ตามจำนวนวันที่เช่า");

                    if(username_edit.getText().toString().length() != 0) {
                        VipEXP.checkEXP(username_edit.getText().toString(), tv_timer);
                    }else {
                        VipEXP.stop();
                    }
                } else {
                    VipEXP.stop();
                    authButton.setVisibility(View.GONE);
                    timeAPI.OpenApp(tv_timer,false);
                    add_timer.setVisibility(View.VISIBLE);
                    authButton.setVisibility(View.GONE);
                    rewardAdAPI.loadRewardedAd(false, MainActivity.this);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    private void accountmike() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        final View mView = getLayoutInflater().inflate(R.layout.activity_account, null);
        builder.setView(mView);
        builder.setCancelable(true);

        final EditText dialogUser = mView.findViewById(R.id.username);
        final MaterialEditText dialogPass = mView.findViewById(R.id.password);
        final Button dialogButton = mView.findViewById(R.id.saveaccount);

        edUser = dialogUser;
        edPass = dialogPass;
        editor = sp.edit();
        edUser.setText(sp.getString("UserPin", ""));
        edPass.setText(sp.getString("Password", ""));

        final AlertDialog dialog = builder.create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sp.edit().putString("UserPin", edUser.getText().toString()).apply();
                sp.edit().putString("Password", edPass.getText().toString()).apply();
                displaySharedPreferences();
                dialog.dismiss();
            }
        });

    }

    /**
     * Normalises group names to trimmed lower case and skips empty or repeated ones, so " Asia "
     * and "ASIA" both end up as one "asia" entry.
     */
    private void addGroup(ArrayList<String> groups, String group) {
        String value = group == null ? "" : group.trim().toLowerCase(Locale.US);
        if (!value.isEmpty() && !groups.contains(value)) {
            groups.add(value);
        }
    }

    /**
     * Any type other than success, warning or error shows nothing.
     */
    public static void alert(Context context, String message, String type) {
        if (type.equals("success")) {
            TastyToast.makeText(context, message, TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
        } else if (type.equals("warning")) {
            TastyToast.makeText(context, message, TastyToast.LENGTH_LONG, TastyToast.WARNING);
        } else if (type.equals("error")) {
            TastyToast.makeText(context, message, TastyToast.LENGTH_LONG, TastyToast.ERROR);
        }
    }

    /**
     * The touch listener consumes every touch, so the system dropdown does not open from touch. A
     * disabled spinner swallows touches without opening anything, and the custom popup opens once,
     * on finger up.
     */
    private void attachRoundedSpinnerPopup(Spinner spinner) {
        if (spinner == null) {
            return;
        }
        spinner.setOnTouchListener((v, event) -> {
            if (!spinner.isEnabled()) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showRoundedSpinnerPopup(spinner);
            }
            // Consume the event so the system spinner popup is not shown.
            return true;
        });
    }

    private void authPass() {

        String profileName = selected_profile_name();

        TextView title = authPass.findViewById(R.id.title);
        title.setText(profileName);

        Button connect = authPass.findViewById(R.id.connect);
        connect.setVisibility(View.VISIBLE);
        // setOnClickListener replaces the previous listener, so reopening the dialog does not
        // stack connect handlers.
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initializeConnect();
            }
        });

        authPass.show();

    }

    /**
     * Snapshot that updateSuccess rolls back to. Table rows that do not exist are recorded as
     * null, and restoreConfigState skips them.
     */
    private ConfigBackup backupConfigState() {
        ConfigBackup backup = new ConfigBackup();
        backup.configsData = getDatabaseValue("ConfigsData");
        backup.server = getDatabaseValue("Server");
        backup.network = getDatabaseValue("Network");
        backup.online = getDatabaseValue("Online");
        backup.onlineGroup = getDatabaseValue("OnlineGroup");
        backup.configCertOvpn = sp.getString("ConfigCertOvpn", "");
        backup.configType = sp.getString("ConfigType", "[{\"name\":\"FREE\"},{\"name\":\"VIP\"}]");
        backup.currentConfigVersion = sp.getInt("CurrentConfigVersion", 0);
        return backup;
    }

    private void cancelAppStatsTimer() {
        if (timer != null) {
            // A cancelled java.util.Timer cannot schedule again, so the field is cleared and
            // initializeStats creates a new one.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Cancels the running animation for one direction (in or out) and forgets it.
     */
    private void cancelBytesTween(boolean bytesIn) {
        ValueAnimator animator = bytesIn ? bytesInAnimator : bytesOutAnimator;
        if (animator != null) {
            animator.cancel();
        }
        if (bytesIn) {
            bytesInAnimator = null;
        } else {
            bytesOutAnimator = null;
        }
    }

    /**
     * Before a user or service stop, drops everything scheduled for the current attempt: the UI
     * reset, the stats loop, the elapsed-time runnable, a pending autostart, finish-on-connect and
     * the retry index.
     */
    private void cancelPendingReconnectUi() {
        cancel_ui_reset();
        cancel_stats();
        customHandler.removeCallbacks(updateTimerThread);
        autostart_profile_name = null;
        finish_on_connect = FinishOnConnect.DISABLED;
        serverRetryIndex = 0;
    }

    private void checkForAppUpdate() {
        // The listener is kept in a field so onInstallStateChanged and the flexible-flow failure
        // path can unregister the same object.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfo = appUpdateManager.getAppUpdateInfo();
        installStateUpdatedListener = state -> onInstallStateChanged(state);
        appUpdateInfo.addOnSuccessListener(new ConsentInfoCallback(this, 0));
    }

    private void checkNewAppVersionState() {
        // Called from onResume to pick up an update flow that was already started.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new ConsentInfoCallback(this, 2));
    }

    private void clearAppData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("Confirm Your Action");
        builder.setMessage("Are you sure you want to clear app data?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                try {
                    ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void contactUs() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Contact Support");
        intent.putExtra(Intent.EXTRA_TEXT, "FakeHub VPN Support & Feedback \n\n\n");
        startActivity(Intent.createChooser(intent, "Contact Us"));
    }

    /**
     * Creates a channel with high importance, lights, vibration and public lock-screen visibility.
     */
    private void createNotification(NotificationManager service, String id) {

        NotificationChannel defaultChannel = new NotificationChannel(id, "Announcements", NotificationManager.IMPORTANCE_HIGH);
        defaultChannel.setDescription("Announcements");
        defaultChannel.enableLights(true);
        defaultChannel.enableVibration(true);
        defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        service.createNotificationChannel(defaultChannel);

    }

    private void deleteProfiles() {
        try {
            JSONArray servers = getServersArray();
            for (int i = 0; i < servers.length(); ++i) {
                JSONObject obj;
                obj = servers.getJSONObject(i);
                String name = obj.getString("Name");
                submitDeleteProfileIntent(name);
            }
        } catch (Exception e) {
        }

    }

    private void displaySharedPreferences() {

        prefss = PreferenceManager.getDefaultSharedPreferences(this);
        String username = prefss.getString("UserPin", "");
        String password = prefss.getString("Password", "");


        edUser.setText(username);
        edPass.setText(password);

    }

    /**
     * Sends the connect request to the service. The profile argument carries the external PKI
     * alias resolved by resolve_epki_alias_then_connect; protocol, timeout and compression come
     * from the preferences. Stats are cleared first so the previous session's totals are not shown
     * for the new one.
     */
    private void do_connect(String profile) {
        // An autostart connect (finish_on_connect set) takes the profile ui_setup stored for it.
        String name = finish_on_connect != FinishOnConnect.DISABLED
                ? prefs.get_string("profile") : selected_profile_name();
        String proto = prefs.get_string("vpn_proto");
        String timeout = prefs.get_string("conn_timeout");
        String compression = prefs.get_string("compression_mode");
        clear_stats();
        submitConnectIntent(
                name,
                null,
                proto,
                timeout,
                null,
                null,
                false,
                null,
                null,
                profile,
                compression,
                null,
                null,
                null,
                true,
                get_gui_version("net.openvpn.connect.android"));

    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, 10 dp is 27.5 + 0.5,
     * which gives 28 px.
     */
    private int dp(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainerView.getWidth();
        // Before layout the container width is 0, so the screen width is used instead. Example:
        // 1080 px at density 2.75 asks for an adaptive banner 392 dp wide.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    // Picks a random usable server, skipping the first entry, and returns its source position.
    private int getAutoServerSourcePosition() {
        int position = -1;
        try {
            // Needs at least one real server besides row 0. Candidates must be in a group the
            // selected network allows and must still have a free slot. Example: if row 2 of rows
            // 1–4 is full and row 4 is outside the network's groups, the candidates are rows 1 and
            // 3, one is picked at random, and its __source_position is returned. -1 means there
            // was no candidate.
            if (serverAdapt != null && serverAdapt.getCount() > 1) {
                ArrayList<Integer> candidates = new ArrayList<>();
                for (int j = 1; j < serverAdapt.getCount(); j++) {
                    JSONObject item = serverAdapt.getItem(j);
                    if (item != null && isServerSupportedByNetwork(getSelectedNetworkObject(), item)
                            && isServerAvailable(item)) {
                        candidates.add(j);
                    }
                }
                if (candidates.isEmpty()) {
                    return -1;
                }
                int picked = candidates.get(new Random().nextInt(candidates.size()));
                JSONObject item = serverAdapt.getItem(picked);
                if (item != null) {
                    position = item.optInt("__source_position", picked);
                }
            }
        } catch (Exception ignored) {
        }
        return position;
    }

    /**
     * Install date stored from the first update response, or today's date if none has been stored
     * yet.
     */
    private String getD() {
        DataBaseHelper helper = new DataBaseHelper(context, "install");
        if (helper.isExist("1")) {
            return helper.getData();
        }
        return getDateDay();
    }

    /**
     * Date as dd-MM-yyyy in a fixed GMT+7 zone; App compares it with the server's Date.
     */
    public static String getDateDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        return sdf.format(System.currentTimeMillis());
    }

    /**
     * Formatting a millisecond count in GMT turns it into elapsed time, but HH wraps at 24 hours:
     * 90061000 ms (25 h 1 min 1 s) prints as 01:01:01.
     */
    public static String getDateTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(time);
    }

    /** Seconds as the text the duration view shows, e.g. 3725 → "01:02:05". */
    private static String formatDuration(int seconds) {
        return getDateTime(seconds * 1000L);
    }

    /**
     * Returns an empty object when the table has no row 1 or its text is not a JSON object, so
     * callers treat every server as having no online entry.
     */
    private JSONObject getOnlineJson(String topic) {
        try {
            DataBaseHelper helper = new DataBaseHelper(this, topic);
            if (helper.isExist("1")) {
                return new JSONObject(helper.getData());
            }
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    /**
     * Finds a network's index in the stored array by name, decrypting first and falling back to
     * plain JSON the way parseNetwork does. Because parseNetwork keeps every entry in order, this
     * index matches the spinner position. An unknown name or unreadable data gives 0.
     */
    private int getPosNetwork(String name) {
        JSONArray jsonArray;
        try {

            String decryptString = AEScrypt.decrypt(getNetworkConfigData(), ActivityUtil.getKey(activity));
            jsonArray = new JSONArray(decryptString);
        } catch (Exception e) {
            try {
                jsonArray = new JSONArray(getNetworkConfigData());
            } catch (Exception e2) {
                return 0;
            }
        }
        try {
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject obj = jsonArray.getJSONObject(j);
                if (name.equals(obj.getString("Name"))) {
                    return j;
                }
            }
            return 0;
        } catch (Exception e2) {
            return 0;
        }
    }

    private int getPosServer(String name) {
        try {
            // The adapter is searched first because its positions include Auto Select and the
            // network filter; a name not in the list gives 0.
            if (serverAdapt != null && serverAdapt.getCount() > 0) {
                for (int j = 0; j < serverAdapt.getCount(); j++) {
                    JSONObject obj = serverAdapt.getItem(j);
                    if (obj != null && name.equals(obj.optString("Name", ""))) {
                        return j;
                    }
                }
                return 0;
            }
        } catch (Exception ignored) {
        }
        try {
            // Fallback when no adapter is filled: the stored array for the current status is
            // scanned, and under FREE the result is raised by one for the Auto Select row.
            // Example: a match at raw index 2 returns 3 under FREE and 2 under VIP. This path does
            // not apply the network filter.
            JSONArray jsonArray = new JSONObject(getServerConfigData()).getJSONArray(utils.getStatus());
            int i = 0;
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject obj = jsonArray.getJSONObject(j);
                if (name.equals(obj.getString("Name"))) {
                    if(utils.getStatus().equals("FREE")) i++;
                    return i;
                } else {
                    i++;
                }
            }
            return 0;
        }catch(Exception e)
        {
            showToast(e.getMessage());
            return 0;
        }

    }

    private JSONObject getSelectedNetworkObject() {
        try {
            if (networkAdapt != null && networkAdapt.getCount() > 0) {
                // Uses the spinner's current position first, then the stored NetworkSpin index.
                // When no adapter exists, it reads the stored index from networkList, using 0 if
                // that index is out of range. A null result (no networks) makes
                // isServerSupportedByNetwork accept every server.
                int selectedPosition = networkSpin != null ? networkSpin.getSelectedItemPosition() : sp.getInt("NetworkSpin", 0);
                if (selectedPosition < 0 || selectedPosition >= networkAdapt.getCount()) {
                    selectedPosition = sp.getInt("NetworkSpin", 0);
                }
                if (selectedPosition >= 0 && selectedPosition < networkAdapt.getCount()) {
                    return networkAdapt.getItem(selectedPosition);
                }
            }
            if (networkList != null && !networkList.isEmpty()) {
                int selectedPosition = sp.getInt("NetworkSpin", 0);
                if (selectedPosition < 0 || selectedPosition >= networkList.size()) {
                    selectedPosition = 0;
                }
                return networkList.get(selectedPosition);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String getNetworkConfigData() {
        // Reads the table only on a cache miss; saveDatabaseValue and refreshNetwork reset the
        // cache after writes.
        String cached = cachedNetworkData;
        if (cached == null) {
            cached = new DataBaseHelper(context, "Network").getData();
            cachedNetworkData = cached;
        }
        return cached;
    }

    private String getServerConfigData() {
        String cached = cachedServerData;
        if (cached == null) {
            cached = new DataBaseHelper(this, "Server").getData();
            cachedServerData = cached;
        }
        return cached;
    }

    /**
     * null for a missing row or a read error.
     */
    private String getDatabaseValue(String topic) {
        try {
            DataBaseHelper helper = new DataBaseHelper(this, topic);
            return helper.isExist("1") ? helper.getData() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void cancel_stats() {
        stats_timer_handler.removeCallbacks(stats_timer_task);

    }

    private void cancel_ui_reset() {
        ui_reset_timer_handler.removeCallbacks(ui_reset_timer_task);
    }

    /**
     * Drops the remembered stats, so initializeStats shows a blank duration and zero bytes instead
     * of the last session's values.
     */
    private void clear_stats() {
        hasLastOpenVpnStats = false;
        lastOpenVpnDuration = 0;
        lastOpenVpnBytesIn = 0L;
        lastOpenVpnBytesOut = 0L;
    }

    /**
     * Copy of every table row and preference that updateSuccess overwrites. The private
     * constructor keeps creation inside MainActivity.
     */
    public static class ConfigBackup {
        /**
         * A row value is null when the row did not exist; restoreConfigState leaves such rows
         * untouched.
         */
        String configsData;
        String server;
        String network;
        String online;
        String onlineGroup;
        String configCertOvpn;
        String configType;
        int currentConfigVersion;

        private ConfigBackup() {
        }
    }

    /**
     * Maps a displayed spinner position to the position parseSelectedServer expects. Under FREE,
     * row 0 resolves to a random available server and can return -1. Rows without
     * __source_position, out-of-range positions and errors all return the displayed position
     * unchanged.
     */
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

    /**
     * null when the package manager cannot find the app.
     */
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

    /**
     * Device report sent with the update request: limit, bonus and used time from TimePref, the
     * install date, the installer package and APK sizes. A RuntimeException from any probe
     * replaces the whole report with "{}".
     */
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
        } catch (JSONException | RuntimeException e) {
            return "{}";
        }
    }

    /**
     * Last step before connecting. VIP needs both a username and a password, and a missing one
     * reopens the login dialog and stops here. The credentials are then stored per server name. A
     * server flagged with a warning shows its message first; otherwise the online counts decide
     * whether to connect now or pick a server again.
     */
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
            // Stored under the current server name, and setUser reads it back when that server is
            // selected.
            if (username.length() > 0)
                prefs.set_string_by_profile(server_name, "username", username);

            /* save password */
            String password = password_edit.getText().toString();
            // The password is kept only when the save box is ticked; unticking removes any earlier
            // saved one.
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
        // Servers flagged WarnMsg show their warning dialog, and its OK button calls start_connect
        // directly, skipping the online check below.
        if (sp.getBoolean("WarnMsg", false)) {
            showWarningDialog();
        } else {
            Boolean serverFull = Boolean.FALSE;
            try {
                // A missing Online entry for the server throws JSONException and counts as not
                // full. isOnlineSlotAvailable also treats a missing or non-positive limit as free.
                if (!isOnlineSlotAvailable(new JSONObject(new DataBaseHelper(MainApplication.getContext(), "Online").getData()).getJSONObject(sp.getString("ServerName", "")))) {
                    serverFull = Boolean.TRUE;
                }
            } catch (JSONException jSONException) {
            }
            if (serverFull) {
                // When the spinner is on row 0, the whole selection is parsed again, which under
                // FREE picks a new random server with a free slot, and initializeConnect runs once
                // more. If no server is free, prepareSelectedConfigThenConnect shows the
                // server-full toast instead.
                if (sp.getInt("ServerSpin", 0) == 0) {
                    serverRetryIndex = 0;
                    prepareSelectedConfigThenConnect();
                } else if (System.currentTimeMillis() < 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (serverAdapt != null && serverAdapt.getCount() > (serverRetryIndex + 1)) {
                                    JSONObject serverJson = serverAdapt.getItem(
                                            serverRetryIndex + 1);
                                    if (serverJson == null) throw new JSONException("Server not found");
                                    sp.edit().putString("ServerName", serverJson.getString("Name")).commit();
                                    sp.edit().putBoolean("WarnMsg", serverJson.getBoolean("WarnMsg")).commit();
                                    sp.edit().putBoolean("Torrent", serverJson.getBoolean("Torrent")).commit();
                                    sp.edit().putString("ServerHost", serverJson.getString("ServerHost")).commit();
                                    serverRetryIndex = serverRetryIndex + 1;
                                    initializeConnect();
                                } else {
                                    showToast("");
                                    serverRetryIndex = 0;
                                }
                            } catch (JSONException e) {
                                showToast("เซิร์ฟเวอร์เต็ม: ");
                                serverRetryIndex = 0;
                            }
                        }
                    }, 1);
                } else {
                    showToast("");
                }
            } else {
                // A free slot resets the retry counter and moves on to the permission check.
                serverRetryIndex = 0;
                start_connect();
            }
        }
    }

    private void initializeMobileAdsSdk() {
        // Only the first call gets past this line.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The ad unit id comes from the last update response, or from the built-in resource when
        // none is stored. The container is emptied first so the view is not added twice.
        mAdView.setAdUnitId(sp.getString("Banner", activity.getString(R.string.admobBanner)));
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        // Set the banner AdSize.
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        // Load an AdRequest into the AdView.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Only FREE status preloads interstitial and rewarded ads.
        if (utils.getStatus().equals("FREE")) {
            mInter.loadAd(false);
            rewardAdAPI.loadRewardedAd(false, this);
        }
    }

    /**
     * Replaces any earlier timer with one that fires every second, starting now. The service state
     * is read on the timer thread and the views are updated on the UI thread. There are three
     * outcomes: live stats (remembered and animated), the remembered last stats after a
     * disconnect, or a blank duration with zero bytes.
     */
    private void initializeStats() {
        cancelAppStatsTimer();
        // Daemon timer thread. onPause, onStop and onDestroy cancel it, and onResume starts a new
        // one.
        timer = new Timer("MainStatsTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Both values are read once here, so the UI runnable works on one consistent
                // snapshot.
                final boolean activeSnapshot = is_active();
                final OpenVPNService.ConnectionStats connectionStats =
                        activeSnapshot ? get_connection_stats() : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activeSnapshot && connectionStats != null) {
                            rememberOpenVpnStats(connectionStats);
                            duration.setText(formatDuration(connectionStats.duration));
                            tweenBytes(bytesInView, true, connectionStats.bytes_in);
                            tweenBytes(bytesOutView, false, connectionStats.bytes_out);
                            return;
                        }

                        if (shouldKeepLastOpenVpnStats()) {
                            renderLastOpenVpnStats();
                            return;
                        }

                        duration.setText("");
                        setBytesImmediate(bytesInView, true, 0);
                        setBytesImmediate(bytesOutView, false, 0);
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Only the Server and Network tables are cached; any other name leaves both caches alone.
     */
    private void invalidateConfigCache(String configType) {
        if ("Server".equals(configType)) {
            cachedServerData = null;
        }
        if ("Network".equals(configType)) {
            cachedNetworkData = null;
        }
    }

    /**
     * A slot counts as free unless both counts are known and the online count has reached the
     * limit. Examples: limit 10, online 9 gives true; limit 10, online 10 gives false; a limit of
     * 0 or a missing limit gives true; a missing online count gives true.
     */
    private boolean isOnlineSlotAvailable(JSONObject onlineJson) {
        int limit = readOnlineInt(onlineJson, "limit", -1);
        int online = readOnlineInt(onlineJson, "online", -1);
        return limit <= 0 || online < 0 || online < limit;
    }

    /**
     * Looks the server up by Name in the Online table. A server with no entry, or any error,
     * counts as available.
     */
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

    /**
     * The network's server_groups limit which servers appear. An empty or missing list allows all
     * servers; otherwise a server needs at least one matching group, and a server with no groups
     * is excluded. Names are compared in lower case, so network "Asia,Game" matches server groups
     * ["Game"].
     */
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

    /**
     * Once a flexible download has finished, the listener is removed.
     */
    private void onInstallStateChanged(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            unregisterInstallStateUpdListener();
        }
    }

    /**
     * Prefers the flexible flow, registering the install listener before starting so no progress
     * is missed. The immediate flow is used only when flexible is not allowed.
     */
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

    /**
     * On resume, an update that has already downloaded frees the listener, and an update that was
     * started earlier is continued as an immediate flow.
     */
    private void onNewVersionAvailable(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            unregisterInstallStateUpdListener();
        }

        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startAppUpdateImmediate(appUpdateInfo);
        }
    }

    /**
     * Removes the entry at the spinner position from the stored Network table. The row is parsed
     * as plain JSON; any error, including text that does not parse, shows a toast and leaves the
     * table as it was. refreshNetwork then reloads the list and parses the network at the current
     * spinner position again.
     */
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

    /**
     * The toast appears only while the progress dialog is up, which is the case for loads the user
     * started.
     */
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

    /**
     * A privacy options form error falls back to the in-app policy dialog; success does nothing.
     */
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

    /**
     * Profile count from the service, or 0 when it has no list yet.
     */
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

    /**
     * Used only by validation. It decrypts with the ActivityUtil key and, if that fails, parses
     * the text as plain JSON; only a failure of that second parse propagates.
     */
    private JSONArray parseNetworkArrayForValidation(String encryptedDataJson) throws JSONException {
        try {
            String jsonData = AEScrypt.decrypt(
                    encryptedDataJson, ActivityUtil.getKey(activity));
            return new JSONArray(jsonData);
        } catch (Exception e) {
            return new JSONArray(encryptedDataJson);
        }
    }

    /**
     * Parses the network at position on configWorker. Errors are swallowed so the follow-up still
     * runs: on the main thread, the server list is rebuilt under the new network's filter and
     * selectedServerName is selected again. A newer selection or a destroyed activity drops the
     * follow-up.
     */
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
        // The adapter lookup happens here on the main thread, before the job is queued, because
        // the adapter may be replaced later. A negative value (no free auto server) skips the
        // parse but still posts the VIP follow-up.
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

    /**
     * Appends the rows for the current status to serverList; callers clear it first. Servers
     * outside the selected network's groups are skipped, each kept row is a copy with
     * __source_position set, and under FREE an Auto Select row goes first. Example: FREE servers
     * [A, B, C] with B filtered out give [Auto Select(0), A(1), C(3)]. Rows are added only after
     * the loop, so an error leaves serverList unchanged and shows a toast.
     */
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
                // Copied through toString so adding __source_position does not change the parsed
                // stored array.
                JSONObject item = new JSONObject(serverJson.toString());
                item.put("__source_position", utils.getStatus().equals("FREE") ? i + 1 : i);
                servers.add(item);
            }
            // This call also rewrites the OnlineGroup table from the current Online counts.
            JSONObject listJson = refreshOnlineGroupData(servers);

            // The Auto Select row shows the summary text from refreshOnlineGroupData, and falls
            // back to getAutoServerType only if that entry is missing.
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

    private JSONArray parseStatusTypesForValidation(String statusTypesJson)
            throws JSONException {
        return new JSONArray(statusTypesJson);
    }

    /**
     * Connects using the stored spinner positions rather than the spinners' current state. The
     * server position is mapped first, and an Auto Select with no free server stops here with a
     * toast. Both server and network are then parsed on configWorker with isRunning false, and
     * initializeConnect runs on the main thread.
     */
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

    /**
     * Handles an autostart profile name passed in the intent, once both startup steps have
     * happened; the extra is removed so it is handled only once. When disconnected, a known
     * profile name is stored for ui_setup and true is returned, while an unknown one shows a
     * dialog. When connected to a different profile, the name is stored and a disconnect is
     * requested, so ui_setup starts the new profile once the client reports inactive. When
     * connected to the same profile, nothing happens.
     */
    private boolean process_autostart_intent(boolean connected) {
        if ((startup_state & (S_BIND_CALLED | S_ONSTART_CALLED)) == (S_BIND_CALLED | S_ONSTART_CALLED)) {
            final Intent intent = getIntent();
            final String profile_name =
                    intent.getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
            if (profile_name != null) {
                autostart_profile_name = null;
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

    /**
     * Accepts a JSON array or a comma-separated string. Example: "Asia, EU" becomes ["asia",
     * "eu"]. A literal "[]" string or a missing key gives an empty list.
     */
    private ArrayList<String> readGroupList(JSONObject obj, String key) {
        ArrayList<String> items = new ArrayList<String>();
        if (obj == null || !obj.has(key)) {
            return items;
        }

        try {
            Object value = obj.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    addGroup(items, array.optString(i, ""));
                }
            } else {
                String raw = String.valueOf(value).trim();
                if (raw.equals("[]")) {
                    return items;
                }
                String[] parts = raw.split(",");
                for (String part : parts) {
                    addGroup(items, part);
                }
            }
        } catch (Exception ignored) {
        }

        return items;
    }

    /**
     * Numbers are truncated (7.9 becomes 7) and numeric strings are parsed (" 12 " becomes 12).
     * Blank, non-numeric or missing values give the default.
     */
    private int readOnlineInt(JSONObject obj, String key, int defaultValue) {
        try {
            if (obj == null || !obj.has(key)) {
                return defaultValue;
            }

            Object value = obj.get(key);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }

            String raw = String.valueOf(value).trim();
            if (raw.isEmpty()) {
                return defaultValue;
            }
            return Integer.parseInt(raw);
        } catch (Exception ignored) {
        }

        return defaultValue;
    }

    /**
     * Reads the whole document, with each line followed by "\n". On an I/O error the lines read so
     * far are returned.
     */
    private String readTextFile(Uri uri) {
        final StringBuilder sb = new StringBuilder();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)));

            String str = null;
            while ((str = reader.readLine()) != null) {
                sb.append(str).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
    /**
     * Public and static, so code without a reference to the activity can call it. The cache is
     * dropped first so the new text is read, the list is refilled in place, and the network at the
     * spinner's current index is parsed again, with errors swallowed.
     */
    public static void refreshNetwork() {
        // Its callers (the tweak dialog, delete) write the Network table directly.
        cachedNetworkData = null;
        networkList.clear();
        parseNetwork();
        networkAdapt.notifyDataSetChanged();
        try {
            utils.parseSelectedNetwork(isRunning, networkSpin.getSelectedItemPosition(), getNetworkConfigData(), ActivityUtil.getKey(activity));
        }catch (Exception e){}
    }

    /**
     * Builds per-server online entries plus an Auto Select summary and saves them as the
     * OnlineGroup table. Each server's entry is a copy of its Online row: with either count
     * missing it gets a green unlimited text, otherwise it keeps its own text or borrows the
     * server's ServerType. Summary example: limits 10 and 5 with 4 and 5 online leave 6 free, so
     * the text is green with 6. All slots taken gives the red full text, and no usable counts
     * gives green text with the server count. An error stops early and returns what was built so
     * far.
     */
    private JSONObject refreshOnlineGroupData(ArrayList<JSONObject> serverRows) {
        JSONObject groups = new JSONObject();
        int serverCount = serverRows != null ? serverRows.size() : 0;
        int activeGroups = 0;
        int totalLimit = 0;
        int totalOnline = 0;

        JSONObject onlineRows = getOnlineJson("Online");
        try {
            if (serverRows != null) {
                for (JSONObject row : serverRows) {
                    if (row == null) {
                        continue;
                    }

                    String groupName = row.optString("Name", "");
                    if (groupName.isEmpty()) {
                        continue;
                    }

                    JSONObject source = onlineRows.optJSONObject(groupName);
                    JSONObject item = source != null ? new JSONObject(source.toString()) : new JSONObject();
                    int limit = readOnlineInt(item, "limit", -1);
                    int online = readOnlineInt(item, "online", -1);

                    if (limit < 0 || online < 0) {
                        item.put("text", "<font color=green>ไม่จำกัดใช้งาน</font>");
                    } else if (!item.has("text")) {
                        item.put("text", row.optString("ServerType", ""));
                    }

                    groups.put(groupName, item);

                    // Only servers with a positive limit and a known online count go into the
                    // totals.
                    if (limit > 0 && online >= 0) {
                        activeGroups++;
                        totalLimit += limit;
                        totalOnline += Math.max(0, online);
                    }
                }
            }

            JSONObject autoSelect = new JSONObject();
            if (serverCount <= 0) {
                autoSelect.put("text", "<font color=red>ไม่มีรายการเซิร์ฟเวอร์</font>");
                autoSelect.put("limit", 0);
                autoSelect.put("online", 0);
            } else if (activeGroups > 0 && totalLimit > 0) {
                int remaining = Math.max(0, totalLimit - totalOnline);
                String stateText = remaining > 0
                        ? "<font color=green>ว่างใช้งาน " + remaining + " เครื่อง</font>"
                        : "<font color=red>เซิร์ฟเวอร์เต็ม</font>";
                autoSelect.put("text", stateText);
                autoSelect.put("limit", totalLimit);
                autoSelect.put("online", totalOnline);
            } else {
                autoSelect.put("text", "<font color=green>พร้อมใช้งาน " + serverCount + " เซิร์ฟเวอร์</font>");
                autoSelect.put("limit", "");
                autoSelect.put("online", "");
            }

            groups.put("Auto Select", autoSelect);
            saveDatabaseValue("OnlineGroup", groups.toString());
        } catch (Exception ignored) {
        }

        return groups;
    }

    /**
     * Rebuilds serverList and its adapter, then selects previousServerName again. The selection
     * goes through the spinner, so its listener queues the matching server parse unless
     * suppressSelectionEvents is set.
     */
    private void reloadServerListKeepingSelection(String previousServerName) {
        serverList.clear();
        parseServer();
        serverAdapt = new ServerAdapter(MainActivity.this, serverList);
        serverSpin.setAdapter(serverAdapt);
        selectServerByNameOrFirst(previousServerName);
    }

    /**
     * Under FREE with Auto Select (stored index 0), the spinner stays on row 0 and the stored
     * index is left alone. Otherwise the previous name is looked up, 0 is used if it is missing,
     * and the index is stored. Returns -1 when there are no rows.
     */
    private int selectServerByNameOrFirst(String previousServerName) {
        if (serverAdapt == null || serverAdapt.getCount() == 0) {
            return -1;
        }

        int index = 0;
        boolean isFree = utils.getStatus().equals("FREE");
        if (!isFree || sp.getInt("ServerSpin", 0) != 0) {
            index = getPosServer(previousServerName);
            if (index < 0 || index >= serverAdapt.getCount()) {
                index = 0;
            }
            sp.edit().putInt("ServerSpin", index).apply();
        }

        serverSpin.setSelection(index);
        return index;
    }

    private int selectServerAfterConfigUpdate(String previousServerName, int previousServerIndex) {
        if (serverAdapt == null || serverAdapt.getCount() == 0) {
            return -1;
        }

        // A previous index of 0 forces the first server. Any other value looks up the previous
        // name. The index is always saved.
        int index = previousServerIndex == 0 ? 0 : getPosServer(previousServerName);
        if (index < 0 || index >= serverAdapt.getCount()) {
            index = 0;
        }

        sp.edit().putInt("ServerSpin", index).apply();
        serverSpin.setSelection(index);
        return index;
    }

    /**
     * Returns the selected index, or -1 when there are no rows. The name, the HTML detail and the
     * index are all written here, the same fields the network listener writes, so the stored
     * selection is complete even while listener events are suppressed.
     */
    private int selectNetworkByNameOrFirst(String previousNetworkName) {
        if (networkAdapt == null || networkAdapt.getCount() == 0) {
            return -1;
        }

        int index = getPosNetwork(previousNetworkName);
        if (index < 0 || index >= networkAdapt.getCount()) {
            index = 0;
        }

        JSONObject item = networkAdapt.getItem(index);
        if (item != null) {
            sp.edit().putString("NetworkName", item.optString("Name", "")).apply();
            detail.setText(Html.fromHtml(item.optString("detail", "")));
            detail.setMovementMethod(LinkMovementMethod.getInstance());
        }

        sp.edit().putInt("NetworkSpin", index).apply();
        networkSpin.setSelection(index);
        return index;
    }

    /**
     * Writes back every non-null row and the three preferences. The preferences use apply, so they
     * reach disk asynchronously.
     */
    private void restoreConfigState(ConfigBackup oldState) {
        if (oldState == null) {
            return;
        }

        restoreDatabaseValue("ConfigsData", oldState.configsData);
        restoreDatabaseValue("Server", oldState.server);
        restoreDatabaseValue("Network", oldState.network);
        restoreDatabaseValue("Online", oldState.online);
        restoreDatabaseValue("OnlineGroup", oldState.onlineGroup);
        sp.edit()
                .putString("ConfigCertOvpn", oldState.configCertOvpn)
                .putString("ConfigType", oldState.configType)
                .putInt("CurrentConfigVersion", oldState.currentConfigVersion)
                .apply();
        try {
            configversion.setText("เวอร์ชั่น " + oldState.currentConfigVersion);
        } catch (Exception ignored) {
        }
    }

    private void restoreDatabaseValue(String col, String value) {
        if (value == null) {
            return;
        }

        saveDatabaseValue(col, value);
    }

    /**
     * Inserts or updates row 1 of the named table, then resets the cache so the next getter reads
     * the new text.
     */
    private void saveDatabaseValue(String col, String value) {
        DataBaseHelper helper = new DataBaseHelper(this, col);
        if (helper.isExist("1")) {
            helper.updateData(value);
        } else {
            helper.insertData(value);
        }
        invalidateConfigCache(col);
    }

    private String safeErrorMessage(Exception e) {
        return e != null && e.getMessage() != null ? e.getMessage() : "Invalid config";
    }

    /**
     * Called for each live reading, so the last values are still there after a disconnect.
     */
    private void rememberOpenVpnStats(OpenVPNService.ConnectionStats stats) {
        hasLastOpenVpnStats = true;
        lastOpenVpnDuration = stats.duration;
        lastOpenVpnBytesIn = stats.bytes_in;
        lastOpenVpnBytesOut = stats.bytes_out;
    }

    private void renderLastOpenVpnStats() {
        duration.setText(formatDuration(lastOpenVpnDuration));
        setBytesImmediate(bytesInView, true, lastOpenVpnBytesIn);
        setBytesImmediate(bytesOutView, false, lastOpenVpnBytesOut);
    }

    /**
     * Used when no animation is wanted: stops any tween for that direction and jumps straight to
     * the value.
     */
    private void setBytesImmediate(TextView view, boolean incoming, long bytes) {
        cancelBytesTween(incoming);
        if (incoming) {
            displayedBytesIn = bytes;
        } else {
            displayedBytesOut = bytes;
        }
        view.setText(render_bandwidth(bytes));
    }

    /**
     * Thresholds are decimal but divisors are binary, so values just past a threshold show below
     * 1. Examples: 1000 bytes gives 0.98 KB, 1 500 000 bytes gives 1.43 MB, and anything under
     * 1000 is printed as a plain byte count.
     */
    private static String render_bandwidth(long bytes) {
        String s;
        float divider;

        float f_bytes = (float)bytes;
        if (f_bytes >= 1e12f) {
            s = "TB";
            divider = (float) (1L << 40);
        } else if (f_bytes >= 1e9f) {
            s = "GB";
            divider = (float) (1 << 30);
        } else if (f_bytes >= 1e6f) {
            s = "MB";
            divider = (float) (1 << 20);
        } else if (f_bytes >= 1e3f) {
            s = "KB";
            divider = (float) (1 << 10);
        } else {
            return String.format("%.0f", f_bytes);
        }

        f_bytes = f_bytes / divider;
        return String.format("%.2f %s", f_bytes, s);
    }

    /**
     * Turns one service event into UI changes: profile and control state through ui_setup, the
     * reconnect hold, error dialogs for tunnel setup, the status text, the first-connect silent
     * update, and closing the activity for autostart. right_now marks a replay from
     * render_last_event, which suppresses the error dialogs.
     */
    private void render_event(OpenVPNService.EventMsg msg, boolean do_profile_cmd, boolean isrun, boolean right_now)
    {
        int flg = msg.flags;
        {
            if (msg.is_reflected(this))
                flg |= UIF_REFLECTED;
        }
        // Any of these three conditions calls ui_setup with UIF_RESET added and the override
        // profile, ahead of the thread-state checks.
        if (do_profile_cmd
                || (flg & OpenVPNService.EventMsg.F_PROF_MANAGE) != 0
                || msg.profile_override != null)
            ui_setup(isrun, flg | UIF_RESET, msg.profile_override);
        else if (msg.res_id == R.string.core_thread_active)
            ui_setup(true, flg, null);
        else if (msg.res_id == R.string.core_thread_inactive)
            ui_setup(false, flg, null);

        // Reconnect-type events start the hold that keeps the stop button visible; connected and
        // failure events end it, and a failed tunnel setup also forgets the last stats.
        if (msg.res_id == R.string.reconnecting
                || msg.res_id == R.string.wait
                || msg.res_id == R.string.pause) {
            reconnectingUiHold = true;
        } else if (msg.res_id == R.string.connected
                || msg.res_id == R.string.auth_failed
                || msg.res_id == R.string.tun_setup_failed) {
            reconnectingUiHold = false;
            if (msg.res_id == R.string.tun_setup_failed) {
                clear_stats();
            }
        }

        // These dialogs appear only for live events, not when the last event is replayed after
        // binding.
        if (msg.res_id == R.string.tun_iface_create) {
            if (!right_now)
                ok_dialog(resString(R.string.tun_ko_title), resString(R.string.tun_ko_error));
        } else if (msg.res_id == R.string.tap_not_supported) {
            if (!right_now)
                ok_dialog(resString(R.string.tap_unsupported_title), resString(R.string.tap_unsupported_error));
        }

        // display event in status view
        if (msg.priority >= 1) {
            if (msg.res_id == R.string.auth_failed) {
                show_status(msg.res_id);
            } else if (msg.res_id == R.string.connected) {
                connected = true;
                // Only the first connect in the process runs a silent update.
                if (update) {
                    update = false;
                    updater(true);
                }
                show_status(msg.res_id);
            } else if (msg.res_id == R.string.disconnected) {
                show_status(msg.res_id);
                update = false;
                connected = false;
            } else if (msg.res_id == R.string.wait) {
                show_status(msg.res_id);
            } else if (msg.info.length() > 0) {
                show_status(resString(msg.res_id));
            } else
                show_status(msg.res_id);
        }

        // update connected duration and byte counts
        show_stats();

        // check finish_on_connect status
        if (msg.res_id == R.string.connected && finish_on_connect != FinishOnConnect.DISABLED) {
            // With the preference set, the activity closes one second after connecting unless
            // finish_on_connect has been reset in the meantime. Without the preference, the flag
            // is cleared and the activity stays open.
            if (prefs.get_boolean("autostart_finish_on_connect", false)) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (finish_on_connect != FinishOnConnect.DISABLED) {
                            finish();
                        }
                    }
                }, 1000);
            } else
                finish_on_connect = FinishOnConnect.DISABLED;
        }
    }

    /**
     * Replays the service state after binding: the last event if there is one, a synthetic
     * disconnected event if profiles exist, or a plain reset if there are none. A pending
     * profile-management event is replayed after that.
     */
    private void render_last_event()
    {
        boolean isrun = is_active();
        OpenVPNService.EventMsg msg = get_last_event();
        if (msg == null) {
            if (n_profiles_loaded() <= 0)
                ui_setup(isrun, UIF_RESET, null);
            else {
                msg = OpenVPNService.EventMsg.disconnected();
                render_event(msg, true, isrun, true);
            }
        } else {
            render_event(msg, true, isrun, true);
        }
        msg = get_last_event_prof_manage();
        if (msg != null) {
            render_event(msg, true, isrun, true);
        }
    }

    /**
     * With one profile, its name is returned whatever server is stored. With several, the stored
     * server name is converted the way loadProfiles builds file names, without the extension: "SG
     * [1]" becomes "SG-1". No profiles gives "UNDEFINED_PROFILE".
     */
    private String selected_profile_name()
    {
        OpenVPNService.ProfileList pl = profile_list();
        String ret = null;
        if (pl != null && pl.size() > 0) {
            if (pl.size() == 1)
                ret = pl.get(0).get_name();
            else
                ret = sp.getString("ServerName", "").replace(" ", "-").replace("[", "").replace("]", "");
        }
        return ret != null ? ret : "UNDEFINED_PROFILE";
    }

    /**
     * null when the service has no list or no profile has that name.
     */
    private OpenVPNService.Profile selected_profile()
    {
        OpenVPNService.Profile profile = null;
        OpenVPNService.ProfileList pl = profile_list();
        if (pl != null) {
            String name = selected_profile_name();
            profile = pl.get_profile_by_name(name);
        }
        return profile;
    }

    private void schedule_stats() {
        // Cancelling first keeps at most one stats task pending.
        cancel_stats();
        stats_timer_handler.postDelayed(stats_timer_task, 1000);
    }

    /**
     * Swaps the status text with a short animation. For 110 ms the text fades to 35% alpha and 96%
     * scale, the new text is set when that ends, and for 170 ms it grows back to full. Identical
     * text is ignored, and a swap already running is cancelled first.
     */
    private void setStatusTextSmooth(final CharSequence text) {
        if (status_view == null) {
            return;
        }
        CharSequence current = status_view.getText();
        if (current != null && current.toString().contentEquals(text)) {
            return;
        }
        if (statusTextAnimator != null) {
            statusTextAnimator.cancel();
            statusTextAnimator = null;
        }

        // fade and shrink the old text, swap it at the end, then restore
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(status_view, "alpha", status_view.getAlpha(), 0.35f);
        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(status_view, "scaleX", status_view.getScaleX(), 0.96f);
        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(status_view, "scaleY", status_view.getScaleY(), 0.96f);
        AnimatorSet hide = new AnimatorSet();
        hide.playTogether(fadeOut, shrinkX, shrinkY);
        hide.setDuration(110);
        hide.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(status_view, "alpha", 0.35f, 1.0f);
        ObjectAnimator growX = ObjectAnimator.ofFloat(status_view, "scaleX", 0.96f, 1.0f);
        ObjectAnimator growY = ObjectAnimator.ofFloat(status_view, "scaleY", 0.96f, 1.0f);
        AnimatorSet show = new AnimatorSet();
        show.playTogether(fadeIn, growX, growY);
        show.setDuration(170);
        show.setInterpolator(new DecelerateInterpolator());

        hide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                status_view.setText(text);
            }
        });

        statusTextAnimator = new AnimatorSet();
        statusTextAnimator.playSequentially(hide, show);
        statusTextAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                statusTextAnimator = null;
            }
        });
        statusTextAnimator.start();
    }

    /**
     * Records where ui_setup found its profile; only PREFERENCES skips writing the profile back.
     */
    public enum ProfileSource {
        UNDEF,
        SERVICE,
        PRIORITY,
        PREFERENCES,
        SPINNER,
        LIST0
    }

    private static final int REQ_CODE_IMMEDIATE_UPDATE = 530;

    /**
     * Fills the login dialog for a server. Username and save flag come from that server's
     * preferences, and the password is filled only when saving is on; otherwise the field is
     * emptied.
     */
    private void setUser(String user_name) {
        String username = prefs.get_string_by_profile(user_name, "username");
        username_edit.setText(username);

        Boolean password_save = prefs.get_boolean_by_profile(user_name, "auth_password_save", false);
        password_save_checkbox.setChecked(password_save);

        String auth_password = password_save ? pwds.get("auth", user_name) : null;

        if (auth_password != null) {
            password_edit.setText(auth_password);
        } else {
            password_edit.setText("");
        }
    }
    private boolean shouldKeepLastOpenVpnStats() {
        return hasLastOpenVpnStats;
    }

    private boolean shouldShowDisconnectedControls() {
        // Keep the controls hidden while a reconnect is being set up.
        return !reconnectingUiHold;
    }

    private void showAddTimeDialog() {
        Dialog dialog = new Dialog(this, R.style.AddTimeDialog);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_time);
        dialog.setCancelable(true);

        TextView message = dialog.findViewById(R.id.add_time_message);
        Button cancelButton = dialog.findViewById(R.id.cancel_add_time);
        Button watchButton = dialog.findViewById(R.id.watch_add_time);

        // The hours shown are those of the last reward stored in defsp, or 12 before any reward.
        message.setText("ต้องดูวีดีโอเพื่อรับเวลาใช้งานเพิ่ม " + defsp.getInt("reward",12) + " ชั่วโมง");

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A loaded ad is shown at once. Otherwise a progress dialog covers the load, which
                // is started with its show flag set.
                if (rewardAdAPI.rewardedAd != null) {
                    rewardAdAPI.rewardedAd.show(rewardAdAPI.activity, new ConsentUpdateListener(rewardAdAPI, MainActivity.this));
                } else {
                    // No ad loaded yet: load one and show it once it is ready.
                    ProgressDialog("กำลังโหลดวีดีโอ...");
                    rewardAdAPI.loadRewardedAd(true, MainActivity.this);
                }
            }
        });

        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
            Window window = dialog.getWindow();
            // Width and height are set after show(), when the window attributes exist: full width
            // and content height.
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }
        }
    }

    /**
     * Static entry point for other classes; interstitials are shown only under FREE.
     */
    public static void showInter() {
        if (utils.getStatus().equals("FREE")) {
            mInter.show();
        }

    }

    /**
     * upGroup is hidden in both layouts.
     */
    private void showMainContent() {
        if (reloadGroup != null) {
            reloadGroup.setVisibility(View.GONE);
        }
        if (upGroup != null) {
            upGroup.setVisibility(View.GONE);
        }
        if (profile_group != null) {
            profile_group.setVisibility(View.VISIBLE);
        }

    }

    private void showReloadContent() {
        if (profile_group != null) {
            profile_group.setVisibility(View.GONE);
        }
        if (upGroup != null) {
            upGroup.setVisibility(View.GONE);
        }
        if (reloadGroup != null) {
            reloadGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the spinner popup by hand. Each adapter drop-down view becomes a row, with the
     * selected row highlighted. Tapping a row sets the spinner selection, which fires the
     * spinner's listener, and closes the dialog. An empty adapter or a disabled spinner opens
     * nothing.
     */
    private void showRoundedSpinnerPopup(final Spinner spinner) {
        if (spinner == null || !spinner.isEnabled()) {
            return;
        }

        final SpinnerAdapter spinnerAdapter = spinner.getAdapter();
        if (spinnerAdapter == null || spinnerAdapter.getCount() == 0) {
            return;
        }

        final Dialog dialog = new Dialog(this, R.style.AddTimeDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setBackgroundResource(R.drawable.add_time_dialog_card);
        content.setPadding(dp(10), dp(20), dp(10), dp(10));

        CharSequence prompt = spinner.getPrompt();
        if (prompt != null && prompt.length() > 0) {
            TextView title = new TextView(this);
            title.setText(prompt);
            title.setTextColor(Color.rgb(16, 24, 32));
            title.setTextSize(20f);
            title.setTypeface(null, Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            content.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        ScrollView scrollView = new ScrollView(this);
        LinearLayout itemsContainer = new LinearLayout(this);
        itemsContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(itemsContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int selectedPosition = spinner.getSelectedItemPosition();
        for (int i = 0; i < spinnerAdapter.getCount(); i++) {
            final int position = i;
            View itemView = spinnerAdapter.getDropDownView(position, null, itemsContainer);
            if (itemView == null) {
                itemView = spinnerAdapter.getView(position, null, itemsContainer);
            }

            itemView.setPadding(
                    itemView.getPaddingLeft(),
                    dp(2),
                    itemView.getPaddingRight(),
                    dp(2));
            itemView.setBackgroundResource(i == selectedPosition
                    ? R.drawable.spinner_popup_row_selected
                    : R.drawable.spinner_popup_row);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    spinner.setSelection(position);
                    dialog.dismiss();
                }
            });
            itemsContainer.addView(itemView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(55)));
        }

        // The list is as tall as its rows but at most 62% of the screen height. Example: 20 rows
        // of 55 dp at density 3 need 3300 px; on a 2400 px screen the cap is 1488 px and the rest
        // scrolls.
        int maxListHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.62f);
        int itemHeight = dp(55);
        int listHeight = Math.min(spinnerAdapter.getCount() * itemHeight, maxListHeight);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                listHeight);
        scrollParams.topMargin = dp(22);
        content.addView(scrollView, scrollParams);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.TRANSPARENT);
        // The full-screen transparent root closes the dialog on taps outside the card.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        content.setClickable(true);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keep taps inside the rounded popup from closing the dialog.
            }
        });

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout contentRow = new FrameLayout(this);
        contentRow.setPadding(dp(24), 0, dp(24), 0);
        contentRow.addView(content, contentParams);
        root.addView(contentRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.getAttributes().windowAnimations = R.style.SpinnerPopupAnimation;
        }
        dialog.show();
        Window shownWindow = dialog.getWindow();
        if (shownWindow != null) {
            // Set after show() so the window covers the screen and the transparent root can catch
            // taps outside the card.
            shownWindow.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Uses the static context, so onCreate must have run first.
     */
    public static void showToast (String msg) {
        Toast.makeText(context,msg, Toast.LENGTH_LONG).show();
    }

    private void show_stats() {
        if (is_active()) {
            get_connection_stats();
        }
    }

    /**
     * If the flexible flow cannot start, the install listener registered just before it is
     * unregistered.
     */
    private void startAppUpdateFlexible(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE,
                    /* activty = */ this,
                    /* requestCode= */ REQ_CODE_IMMEDIATE_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            unregisterInstallStateUpdListener();
        }
    }

    private void startAppUpdateImmediate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE,
                    /* activty = */ this,
                    /* requestCode= */ REQ_CODE_IMMEDIATE_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * At most one UDPSupport exists. stopUdp clears it, so a later startUdp creates a fresh one.
     */
    public static void startUdp() {
        if (mUDPSupport == null) {
            mUDPSupport = new UDPSupport(context);
            mUDPSupport.startUdp();
        }
    }

    /**
     * Starts a connect attempt. It clears the reconnect hold and any pending UI reset, then either
     * asks for VPN permission with request code 0, which onActivityResult continues, or resolves
     * the key alias and connects.
     */
    private void start_connect() {
        reconnectingUiHold = false;
        cancel_ui_reset();

        /* detect if we have VPN permissions */
        Intent vpnPermissionsIntent = VpnService.prepare(this);
        // This line checks if the VPN permissions has already been granted
        if (vpnPermissionsIntent != null) {
            try {
                // Requesting the VPN permissions
                startActivityForResult(vpnPermissionsIntent, 0);
            } catch (ActivityNotFoundException ane) {
                // No activity can show the VPN permission screen
                ok_dialog(resString(R.string.vpn_permission_dialog_missing_title),
                        resString(R.string.vpn_permission_dialog_missing_text));
            }
            return;
        }

        resolve_epki_alias_then_connect();
    }

    /**
     * Called from onDestroy: stops the stats loop and unbinds. The service itself is stopped only
     * when stop_service_on_client_exit is set.
     */
    private void stop() {
        cancel_stats();
        doUnbindService();
        if (stop_service_on_client_exit) {
            stop_service();
        }
    }

    public static void stopUdp() {
        if (mUDPSupport != null) {
            mUDPSupport.stopUdp();
            mUDPSupport = null;
        }
    }

    /**
     * Service-side stop used by stopVpn. Unlike stop_service_from_user, it leaves the controls to
     * the service events that follow.
     */
    private void stop_service() {
        cancelPendingReconnectUi();
        clear_stats();
        submitDisconnectIntent(true);
    }

    /**
     * Re-enables the add-time button and seeds remaining_time with 200 when that row does not
     * exist yet.
     */
    private void time() {
        add_timer.setText("กดเพิ่มเวลา");
        add_timer.setEnabled(true);
        DataBaseHelper myDB = new DataBaseHelper(context, "remaining_time");
        if (!myDB.isExist("1")) {
            myDB.insertData((Long.toString(200L)));
        }
    }

    /**
     * Animates the shown byte total from the last displayed value to next over 800 ms. Example:
     * going from 1000 to 3000 shows 2000 when the animated fraction is 0.5. When the two values
     * are equal, the text is set directly.
     */
    private void tweenBytes(final TextView view, final boolean incoming, final long next) {
        long current = incoming ? displayedBytesIn : displayedBytesOut;
        // current is read before cancelling, so a new tween starts from wherever the cancelled one
        // had reached.
        cancelBytesTween(incoming);

        if (current == next) {
            view.setText(render_bandwidth(next));
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(800);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = (float) valueAnimator.getAnimatedValue();
                long value = current + (long) ((next - current) * fraction);
                if (incoming) {
                    displayedBytesIn = value;
                } else {
                    displayedBytesOut = value;
                }
                view.setText(render_bandwidth(value));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The end always shows the exact target. The field is cleared only if it still
                // holds this animator, so a newer animator stored in the meantime is kept.
                if (incoming) {
                    displayedBytesIn = next;
                    if (bytesInAnimator == animation) {
                        bytesInAnimator = null;
                    }
                } else {
                    displayedBytesOut = next;
                    if (bytesOutAnimator == animation) {
                        bytesOutAnimator = null;
                    }
                }
                view.setText(render_bandwidth(next));
            }
        });

        if (incoming) {
            bytesInAnimator = animator;
        } else {
            bytesOutAnimator = animator;
        }
        animator.start();
    }

    /**
     * Picks the profile to show and switches the controls between connected and disconnected. Flag
     * UIF_RESET marks a profile reset and UIF_PROFILE_SETTING_FROM_SPINNER takes the name from the
     * spinner.
     */
    private void ui_setup(boolean active, int flags, String start_profile) {
        // Any pending UI reset is dropped first, because this call decides the state now.
        cancel_ui_reset();

        // profile reset event?
        boolean profile_reset = ((flags & UIF_RESET) != 0);
        boolean autostart_wa = false;
        // When neither the state changed nor a reset was requested, profile choice is skipped and
        // only last_active is updated.
        if (profile_reset || active != last_active) {
            OpenVPNService.Profile profile = null;

            String autostart_profile_name_wa = this.autostart_profile_name;
            String start_profile_wa = start_profile;
            // A stored autostart name is taken only while inactive, is used once, and outranks
            // start_profile.
            if (autostart_profile_name_wa != null && !active) {
                this.autostart_profile_name = null;
                autostart_wa = true;
                start_profile_wa = autostart_profile_name_wa;
            }

            OpenVPNService.ProfileList list = profile_list();
            if (list != null && list.size() > 0) {
                ProfileSource ps = ProfileSource.UNDEF;
                if (active) {
                    // While active, the service's current profile wins.
                    ps = ProfileSource.SERVICE;
                    profile = current_profile();
                }

                if (profile == null && start_profile_wa != null) {
                    ps = ProfileSource.PRIORITY;
                    profile = list.get_profile_by_name(start_profile_wa);
                    if (profile == null) {
                        // An autostart name that matches no profile cancels the autostart connect.
                        autostart_wa = false;
                    }
                }

                if (profile == null) {
                    String pname;
                    // take the profile from the spinner instead of the preferences
                    if ((flags & UIF_PROFILE_SETTING_FROM_SPINNER) != 0) {
                        ps = ProfileSource.SPINNER;
                        pname = selected_profile_name();
                    } else {
                        ps = ProfileSource.PREFERENCES;
                        pname = prefs.get_string("profile");
                    }
                    profile = list.get_profile_by_name(pname);
                }

                if (profile == null) {
                    // Last resort: the first profile in the list.
                    ps = ProfileSource.LIST0;
                    profile = list.get(0);
                }

                // UIF_REFLECTED: do not store the chosen profile
                if (ps != ProfileSource.PREFERENCES && (flags & UIF_REFLECTED) == 0) {
                    // The chosen name becomes the stored profile, and a UI reset event is raised.
                    prefs.set_string("profile", profile.get_name());
                    gen_ui_reset_event(true);
                }
            }

            if (profile != null) {
                if (profile_reset) {
                    profile.reset_dynamic_challenge();
                }

                if (!active) {
                    // While inactive, a profile without autologin gets challenge_defined called.
                    if (!profile.get_autologin()) {
                        profile.challenge_defined();
                    }
                }

                if (active) {
                    // Active shows the connected controls and starts stats. Inactive stops stats
                    // and shows the disconnected controls unless a reconnect hold keeps the stop
                    // button.
                    schedule_stats();
                    setOnConnect();
                } else {
                    cancel_stats();
                    if (shouldShowDisconnectedControls()) {
                        setOnDisconnect();
                    }
                }
            }
        }

        last_active = active;

        if (autostart_wa && !active) {
            // Autostart connect with finish_on_connect set to ENABLED, so the activity closes
            // after connecting if the preference allows it.
            finish_on_connect = FinishOnConnect.ENABLED;
            start_connect();
        }
    }

    private void unregisterInstallStateUpdListener() {
        if (appUpdateManager != null && installStateUpdatedListener != null)
            appUpdateManager.unregisterListener(installStateUpdatedListener);
    }

    /**
     * Any exception while applying the new config rolls back to the snapshot taken first. Toasts
     * appear only when auto is false.
     */
    private void updateSuccess(String response, Boolean auto) {
        // Taken before anything is written, so a failure at any step below restores the backed-up
        // tables and preferences.
        ConfigBackup backup = backupConfigState();
        try {
            JSONObject configJson = new JSONObject(response);

            // Validation runs before any write, so a rejected config leaves the stored one
            // untouched.
            validateConfigForUpdate(configJson);

            // The previous choices are read before Spinner_status and the parsers can change them.
            String nameServer = sp.getString("ServerName", "");
            String nameNetwork = sp.getString("NetworkName", "");
            int previousServerIndex = sp.getInt("ServerSpin", 0);

            String configServer = configJson.getJSONObject("Servers").toString();
            String configNetwork = configJson.getString("Networks");

            JSONObject onlineJson = configJson.optJSONObject("Online");
            if (onlineJson == null) {
                onlineJson = new JSONObject();
            }
            String configOnline = onlineJson.toString();
            saveDatabaseValue("Online", configOnline);

            sp.edit()
                    .putString("ConfigCertOvpn", configJson.optString("ConfigCertOvpn", sp.getString("ConfigCertOvpn", "")))
                    .commit();
            sp.edit()
                    .putString("ConfigType", configJson.optString("ConfigType", sp.getString("ConfigType", "[{\"name\":\"FREE\"},{\"name\":\"VIP\"}]")))
                    .commit();
            saveDatabaseValue("ConfigsData", response);

            saveDatabaseValue("Server", configServer);
            saveDatabaseValue("Network", configNetwork);
            // Rebuilt because ConfigType may list different statuses.
            Spinner_status();

            suppressSelectionEvents = true;
            int selectedServerIndex;
            try {
                networkList.clear();
                parseNetwork();
                networkAdapt = new NetworkAdapter(MainActivity.this, networkList);
                networkSpin.setAdapter(networkAdapt);
                int selectedNetworkIndex = selectNetworkByNameOrFirst(nameNetwork);
                if (selectedNetworkIndex >= 0) {
                    // Parsed synchronously here, because suppressed listener events do not start
                    // the async parse.
                    utils.parseSelectedNetwork(false, selectedNetworkIndex, getNetworkConfigData(),
                            ActivityUtil.getKey(activity));
                }

                serverList.clear();
                parseServer();
                serverAdapt = new ServerAdapter(MainActivity.this, serverList);
                serverSpin.setAdapter(serverAdapt);
                selectedServerIndex = selectServerAfterConfigUpdate(nameServer, previousServerIndex);
            } finally {
                suppressSelectionEvents = false;
            }

            if (selectedServerIndex >= 0) {
                // For the same reason, the server parse is queued explicitly.
                parseSelectedServerAsync(selectedServerIndex);
            }

            loadProfiles();
            sp.edit()
                    .putInt("CurrentConfigVersion",
                            configJson.optInt("ConfigVersion", sp.getInt("CurrentConfigVersion", 0)))
                    .commit();
			configversion.setText("เวอร์ชั่น "+configJson.optInt("ConfigVersion",sp.getInt("CurrentConfigVersion", 0)));
            showMainContent();
            if (!auto) {
                showToast("อัปเดตไฟล์สำเร็จ");
            }
        } catch (Exception error) {
            restoreConfigState(backup);
            DataBaseHelper myDB = new DataBaseHelper(this, "Server");
            if (myDB.isExist("1")) {
                showMainContent();
            } else {
                showReloadContent();
            }
            if (!auto) {
                Toast.makeText(MainActivity.this, "Update Fail: " + safeErrorMessage(error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs only for VIP. It fills the login fields for the newly selected server, then checks
     * expiry for its username, or shows the rental-days text when no username is saved.
     */
    private void updateVipServerSelection(int position) {
        if (!utils.getStatus().equals("VIP")) {
            return;
        }
        if (serverAdapt == null || position < 0 || position >= serverAdapt.getCount()) {
            return;
        }

        JSONObject serverItem = serverAdapt.getItem(position);
        String nickName =  (serverItem != null) ? serverItem.optString("Name", "") : "";
        setUser(nickName);

        String usernameField = username_edit.getText().toString();
        if (usernameField.length() != 0){
            VipEXP.checkEXP(username_edit.getText().toString(), tv_timer);
        } else {
            VipEXP.stop();
            tv_timer.setText("ตามจำนวนวันที่เช่า");
        }
    }
    /**
     * Fetches and applies the remote config. auto true is a background check with no dialogs and
     * no success toasts, and the updating flag keeps checks from overlapping. A manual check from
     * the main screen asks before applying; auto checks and manual checks from the reload screen
     * apply at once.
     */
    private void updater(Boolean auto) {
        // The consent request runs on every check, including those skipped by the guard below.
        Gdpr();
        if (!updating) {
            if (!auto) {
                showToast("กำลังตรวจสอบ...");
            }
            return;
        }

        updating = false;

        // Captured before the request, while the reload screen is still visible.
        boolean reloadScreenUpdate = !auto && reloadGroup != null && reloadGroup.getVisibility() == View.VISIBLE;

        if (!auto) {
            ProgressDialog("กำลังตรวจสอบ...");
        }
        new UpdateAsync(MainActivity.this, new UpdateAsync.Listener() {
            @Override
            public void onCompleted(String result) {


                try {
                    // The response is always decrypted; a failure lands in the catch below, which
                    // re-enables checks.
                    String decryptedResult = AEScrypt.decrypt(result, ActivityUtil.getKey(MainActivity.this));

                    JSONObject jsonObject = new JSONObject(decryptedResult);

                    JSONObject jsonObjectApp = jsonObject.optJSONObject("App");
                    // App is processed even when absent, using an empty object.
                    App(jsonObjectApp != null ? jsonObjectApp : new JSONObject());

                    JSONObject jsonObjectNotify = jsonObject.optJSONObject("Notify");
                    if (jsonObjectNotify != null) Notify(jsonObjectNotify);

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
                        // The install date is written only once, from the first response that
                        // carries it.
                        if (!helper.isExist("1")) helper.insertData(date);
                    } catch (Exception ignored) {
                    }
                    Boolean updateOnline = jsonObject.optBoolean("UpdateOnline", false);
                    // UpdateOnline means only the online counts changed. They are saved and the
                    // server list is redrawn, while the stored config is left alone.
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
                    if (!auto && !reloadScreenUpdate) {
                        hideFullScreenLoading();
                        bottomSheetDialog.setContentView(R.layout.update_dialog);
                        applySystemBarInsets(bottomSheetDialog.findViewById(R.id.update_dialog_root), true, true);
                        bottomSheetDialog.setCancelable(false);

                        Button activeButton = bottomSheetDialog.findViewById(R.id.active);
                        Button closeButton = bottomSheetDialog.findViewById(R.id.close);
                        // Without the prompt's buttons, the update is applied at once.
                        if (activeButton == null || closeButton == null) {
                            updating = true;
                            updateSuccess(decryptedResult, auto);
                            return;
                        }
                        closeButton.setText("ภายหลัง");
                        activeButton.setText("อัพเดต");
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
                        if (!isFinishing() && !isDestroyed()) {
                            bottomSheetDialog.show();
                        }

                    } else {
                        // No prompt here: the config is applied directly.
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
     * Rejects a config unless it has a Servers object, a Networks value that parses to a non-empty
     * array (encrypted or plain), at least one status named in ConfigType with a non-empty server
     * array, and both ConfigCertOvpn and ConfigType keys. Example: ConfigType [FREE, VIP] with
     * Servers {"FREE": [], "VIP": [one server]} and the other keys present passes; if every array
     * is empty it fails with "Servers is empty".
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
        // When ConfigType is absent, the stored types are used for this check, but the last check
        // below still rejects the config.
        JSONArray statusTypes = parseStatusTypesForValidation(
                config.optString("ConfigType", sp.getString("ConfigType", "[{\"name\":\"FREE\"},{\"name\":\"VIP\"}]"))
        );
        boolean hasServers = false;
        for (int i = 0; i < statusTypes.length(); i++) {
            JSONObject statusObject = statusTypes.optJSONObject(i);
            String status = statusObject == null ? "" : statusObject.optString("name", "");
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
        // Replaces the static progress dialog; the user can cancel it with back.
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
    /**
     * Sleeps on a new thread, then posts run to the handler created on the calling thread, so run
     * executes there about delayMs later.
     */
    public void SleepyTime(final Runnable run , final int delayMs){
        final Handler h = new Handler();
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                h.post(run);
            }
        }.start();
    }

    /**
     * Size in bytes of the installed APK file.
     */
    public long app_size() {
        PackageManager manager = getPackageManager();
        String apkPath = null;
        try {
            apkPath = manager.getApplicationInfo(getPackageName(), 0).sourceDir;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return new File(apkPath).length();
    }

    /**
     * Opens the battery-optimisation exemption request when the app is not exempt; otherwise marks
     * the menu line as enabled and shows a success toast.
     */
    public void batterry(View view) {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        String packageName = getpkName();
        Intent intent = new Intent();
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
        // APK, and closes the archive.
        try {
            return zip.getEntry(new String(new byte[]
                    {99, 108, 97, 115, 115, 101, 115, 46, 100,
                            101, 120
                    })).getSize();
        } finally {
            try {
                if (zip != null) zip.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // Caps text scaling at 1.5. A system scale of 2.0 is lowered to 1.5 through a
        // configuration context, while a scale of 1.3 keeps the base context unchanged.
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
        // Live events: no forced profile command and not a replay.
        render_event(msg, false, this.is_active(), false);
    }
    /**
     * Opens the tweak editor for the selected network only when the admin passcode matches and the
     * VPN is not running. A wrong code or a running VPN shows a toast instead.
     */
    public void jomsss() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
        View customLayout = getLayoutInflater().inflate(R.layout.layout_passcode, null);
        builder1.setView(customLayout);

        AlertDialog alertDialog = builder1.create();

        final EditText passcode = customLayout.findViewById(R.id.admin_login);
        final Button unlock = customLayout.findViewById(R.id.unlock);
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                String message;
                if (passcode.getText().toString().equals(ActivityUtil.adminPasscode)) {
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
        // The first two values from RetrieveData.findData become the download and upload figures.
        List<Long> myList = RetrieveData.findData();
        storedData2(myList.get(0), myList.get(1));
    }

    public void getData2() {
        List<Long> myList = RetrieveData.findData();
        storedData2(myList.get(0), myList.get(1));
    }
    public JSONObject getJSONObject() {
        // The full stored config, or null if it is not a JSON object.
        try {
            return new JSONObject(new DataBaseHelper(MainActivity.this, "ConfigsData").getData());
        } catch (JSONException jsonException) {
            return null;
        }

    }
    public JSONArray getServersArray() {
        // Server array for the current status; null on any error, including a missing config.
        try {
            return getJSONObject().getJSONObject("Servers").getJSONArray(
                    utils.getStatus());
        } catch (Exception e) {
            return null;
        }
    }

    public String ins() {
        PackageManager packageManager = this.getPackageManager();
        // Installer package of the app; a fixed package name is returned when the system reports
        // none.
        String pkg = packageManager.getInstallerPackageName(this.getPackageName());
        if (pkg == null) return "com.android.studio";
        return pkg;
    }

    public void line(View view) {
        bottomSheetDialog.cancel();
        openUrl(ActivityUtil.LINE_URL);
    }
    /**
     * Writes one .ovpn file per server of the current status into the files directory: the
     * protocol line, a remote line with the host and the config's TCP or UDP port, then the shared
     * certificate block. Example: a tcp server named "SG [1]" becomes SG-1.ovpn with the
     * OpenVpnTCPPort value. refresh_profiles then asks the service to reload, and an error shows a
     * toast but the reload still runs.
     */
    public void loadProfiles() {
        try {
            JSONArray serversArray = getServersArray();
            // Without a stored server list (getServersArray gives null) no profile is written.
            for (int i = 0; serversArray != null && i < serversArray.length(); i++) {
                JSONObject server = serversArray.getJSONObject(i);
                JSONObject config = getJSONObject();
                String profile = "proto " + server.getString("ServerProtocol") +
                        "\n" + "remote " + server.getString("ServerHost") + " " +
                        (server.getString("ServerProtocol").toLowerCase().equals("tcp") ?
                                config.getString("OpenVpnTCPPort") :
                                config.getString("OpenVpnUDPPort")) +
                        "\n" + config.getString("ConfigCertOvpn");
                String fileName = server.getString("Name").replace(" ", "-").replace("[",
                        "").replace("]", "") + ".ovpn";
                File file = new File(this.getFilesDir(),
                        fileName);
                File baseDir = this.getFilesDir().getCanonicalFile();
                File parentDir = file.getCanonicalFile().getParentFile();
                // The canonical parent must be the files directory itself, so a name that resolves
                // elsewhere, such as one containing "../", is skipped.
                if (parentDir == null || !parentDir.equals(baseDir)) {
                    continue;
                }
                OutputStream out = new FileOutputStream(file);
                out.write(profile.getBytes());
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
        refresh_profiles();
    }
    /**
     * Only messages containing a line break are examined. Each line is matched against the
     * patterns in order and takes the first match, so "EVENT: WAIT_PROXY" is logged as waiting for
     * proxy, not as waiting for a server reply. Start and stop lines also set isRunning and start
     * or stop the graph stats.
     */
    @Override
    public void log(OpenVPNService.LogMsg msg) {
        if (msg.line.contains("\n")) {
            String[] lines = msg.line.split("\n");
            for (String line : lines) {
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
        // The radio info screen lives in a different package from Android 11 (API 30) onward; when
        // the device has none, a toast says network locking is not supported.
        try{
            Intent intent = new Intent();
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

        // Toggles lock_network. Turning it off locks and disables the network spinner. Turning it
        // on unlocks the spinner only while disconnected; otherwise setOnDisconnect unlocks it
        // later.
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
            if (!isRunning) {
                this.lock_network.setRotation(90);
                this.lock_network.setImageResource(R.drawable.right_ic);
                this.networkSpin.setEnabled(true);
            }
        }
        bottomSheetDialog.cancel();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            // connect request
            case 0:
                // Request 0 is the VPN permission screen opened by start_connect. A grant
                // continues the connect. A refusal finishes the activity for ENABLED, retries once
                // with the flag lowered to ENABLED for ENABLED_ACROSS_ONSTART, and does nothing
                // when finish_on_connect is DISABLED.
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
                // A refusal here asks again through start_connect.
                if (result == RESULT_OK) resolve_epki_alias_then_connect();
                else
                if (result == Activity.RESULT_CANCELED) start_connect();
                break;

            // config file import
            case 2:
                if (result == RESULT_OK && data != null && data.getData() != null) {
                    Uri intent_uri = data.getData();
                    readTextFile(intent_uri);
                }
                break;

            default:
                super.onActivityResult(request, result, data);
        }
    }

    @Override
    public void onAdLoaded(Boolean isAvailable) {
        // Re-enables the add-time button; an available ad also closes the loading dialog.
        time();
        if (isAvailable) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home screen instead of finishing, so the activity stays in place.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        //cancel any ui reset operation pending
        cancel_ui_reset();
        // Any tap clears the autostart name and finish-on-connect before acting.
        autostart_profile_name = null;
        finish_on_connect = FinishOnConnect.DISABLED;
        if (id == R.id.starts) {
            // Start needs network access and a non-empty server list; the config is then parsed
            // from the stored positions before connecting.
            if (Utils.isNetworkAvailable(this)) {
                try {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Edit opens the tweak dialog for the selected network; delete asks for confirmation
        // first.
        if (id == R.string.edit_tweaks) {
            try {
                new AddTweaksDialog(this, networkSpin.getSelectedItemPosition(), 1).show();
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        } else if (id == R.string.delete_tweaks) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle(sp.getString("NetworkName", ""));
            builder.setMessage("Are you sure, you want to delete this item?");
            builder.setPositiveButton("Yes", (dialog, which) -> deleteSelectedNetwork(dialog, which));
            builder.setNegativeButton("No", null);
            builder.create().show();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Edit and delete are enabled only when the stored Info text marks a custom payload
        // network; cancel is always enabled.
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

    @Override
    public void onDestroy() {
        // The flag is set before the handlers are cleared, so worker jobs that finish later post
        // callbacks that return at once. shutdownNow interrupts a running job and drops queued
        // ones.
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

    @Override
    public void onFailedToLoad(String msg) {
        // "NO" marks a silent failure; any other message goes to a runnable on the UI thread.
        if (!msg.equals("NO")) runOnUiThread(new FailedLoadRunnable(9, this, msg));
        add_timer.setText("กดเพิ่มเวลา");
        add_timer.setEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the home screen, and super still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLoad() {
        add_timer.setText("รอสักครู่...");
        add_timer.setEnabled(false);
    }

    @Override
    public void onLogReceived(String line) {
        setStatusTextSmooth(line);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stores the new intent so the next onStart can read its autostart extras.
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

    @Override
    public void onResume() {
        // The stats timer runs only while the activity is resumed.
        initializeStats();
        super.onResume();
        checkNewAppVersionState();
    }

    @Override
    public void onRewarded(int time) {
        // Adds the reward time, restarts the countdown and remembers the hours for the next
        // add-time dialog.
        timeAPI.addRewardTime(time, tv_timer);
        timeAPI.start(tv_timer);
        defsp.edit().putInt("reward", time).apply();
        showToast("เพิ่มเวลา " + time + " ชั่วโมง");
    }

    /**
     * S_ONSTART_CALLED marks onStart; post_bind adds S_BIND_CALLED, so after both have run
     * startup_state holds both.
     */
    @Override
    public void onStart() {
        super.onStart();
        startup_state |= S_ONSTART_CALLED;
        // A pending ENABLED finish is raised, so a refused permission handled in onActivityResult
        // retries once instead of finishing.
        if (finish_on_connect == FinishOnConnect.ENABLED) finish_on_connect = FinishOnConnect.ENABLED_ACROSS_ONSTART;
        boolean visible = is_active();
        if (visible) schedule_stats();
        boolean has_profile = process_autostart_intent(visible);
        if (has_profile) ui_setup(visible, UIF_RESET, null);
        // A silent update check runs on every start.
        updater(true);
    }

    @Override
    public void onStatusChanged() {
        // An inactive state shows the disconnected controls only when no reconnect hold is set.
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
        // Second startup step: once onStart has also run, the autostart extra is handled here, and
        // then the last service event is replayed.
        startup_state |= S_BIND_CALLED;
        process_autostart_intent(is_active());
        render_last_event();
    }

    public void quiter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage("Do you want to minimize or exit?");
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        });
        builder.setNegativeButton("Minimize", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        });
        builder.setNeutralButton("Cancel", null);
        builder.show();
    }

    public void recreateActivity(Class activityClass, Bundle bundle) {
        // Waits 200 ms, then finishes and starts activityClass in a new, cleared task with fade
        // transitions; bundle, when given, travels as the Recreate extra.
        SleepyTime(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(MainActivity.this, activityClass);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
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
        // Sent as a start command with the ADD_PROFILE action, after loadProfiles has written the
        // files.
        this.startService(start_intent);
    }

    public void resolve_epki_alias_then_connect() {
        // request pre-resolve of private key alias then call do_connect
        OpenVPNService.Profile p = selected_profile();
        // The base class resolves the alias, and do_connect runs from its callback.
        resolveExternalPkiAlias(p, new EpkiPost() {
            // post-resolve callback of private key alias then call do_connect
            @Override
            public void post_dispatch(String epki_alias) {
                do_connect(epki_alias);
            }
        });
    }

    public void setOnConnect() {
        // Connected layout: start hidden, stop shown, all three spinners disabled and the network
        // lock drawn closed. FREE starts the time display in connected mode, while VIP checks
        // expiry for the entered username and hides the login button. The elapsed-time runnable
        // starts last.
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

    public void setOnDisconnect() {
        // Disconnected layout: the network spinner follows lock_network (true enables it and turns
        // the arrow 90°), and the other two spinners are enabled. FREE shows the idle time display
        // and VIP shows the login button. The elapsed-time runnable stops.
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

    public void showWarningDialog() {
        // Shows the stored WarningMsg; OK connects through start_connect and cancel does nothing.
        AlertDialog.Builder warning_alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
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
        warning_alert.show();
    }

    public void startDuration() {
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);
    }

    public void stopDuration() {
        customHandler.removeCallbacks(updateTimerThread);
    }

    @Override
    public void stopVpn() {
        stop_service();
    }

    public void stop_service_from_user() {
        // User stop: clears pending reconnect work and stats, asks the service to disconnect, and
        // switches the UI at once instead of waiting for the service event.
        this.cancelPendingReconnectUi();
        clear_stats();
        submitDisconnectIntent(true);
        setOnDisconnect();
        show_status(R.string.disconnected);
    }

    public void storedData(Long upload, Long download) {
        // Keeps the graph lists at a fixed length by dropping the oldest value and appending the
        // new one. The parameters are upload then download, the reverse of storedData2.
        StoredData.downloadSpeed = download;
        StoredData.uploadSpeed = upload;
        if (StoredData.isSetData) {
            StoredData.downloadList.remove(0);
            StoredData.uploadList.remove(0);
            StoredData.downloadList.add(download);
            StoredData.uploadList.add(upload);
        }
    }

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

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Adds the in and out totals to the graph stats.
        StatisticGraphData.DataTransferStats stats = StatisticGraphData.getStatisticData().getDataTransferStats();
        stats.addBytesReceived(in);
        stats.addBytesSent(out);
    }
}
