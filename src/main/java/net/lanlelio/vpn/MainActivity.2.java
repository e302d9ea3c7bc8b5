package net.lanlelio.vpn;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.ArrayList;

import net.lanlelio.vpn.adapter.NetworkAdapter;
import net.lanlelio.vpn.adapter.ServerAdapter;
import net.lanlelio.vpn.async.VipEXP;
import net.lanlelio.vpn.db.DataBaseHelper;
import net.lanlelio.vpn.model.Config;
import net.lanlelio.vpn.model.StatusChangeListener;
import net.lanlelio.vpn.service.InjectionService;
import net.lanlelio.vpn.time.TimeAPI;
import net.lanlelio.vpn.util.StoredData;
import net.lanlelio.vpn.view.StatisticGraphData;
import net.openvpn.openvpn.OpenVPNClientBase;
import net.openvpn.openvpn.PasswordUtil;
import net.openvpn.openvpn.PrefUtil;
import org.json.JSONObject;

import unnamed.ActivityCallback;
import unnamed.RewardAdApi;
import unnamed.PermissionHelper;
import unnamed.PermissionRequester;
import unnamed.InterstitialAdManager;
import unnamed.GoogleMobileAdsConsentManager;
import unnamed.AdsInitializer;

//noinspection deprecation
public class MainActivity extends OpenVPNClientBase implements StatusChangeListener, View.OnClickListener, InjectionService.ByteCountListener, TimeAPI.AdListener, ActivityCallback, TextView.OnEditorActionListener {

    private static Activity activity;
    private static Config utils;
    private static Context context;
    int i = 0;
    private Spinner serverSpin;
    private static Spinner networkSpin;
    private Toolbar toolbar;
    private static TextView detail;
    private ImageButton reloadServerButton;
    private static NetworkAdapter networkAdapt;
    private ServerAdapter serverAdapt;
    private TextView status_view, dlBytes, upBytes, durations, duration;
    private static SharedPreferences sp, defsp;
    private PrefUtil prefs;
    private PasswordUtil pwds;
    private LinearLayout upGroup, reloadGroup, profile_group;
    private Button upfile;
    Button add_timer;
    private FrameLayout adContainerView;
    private static InterstitialAdManager mInter;
    private static TimeAPI timeAPI;
    private RewardAdApi rewardAdAPI;
    private ImageView start, stop, lock_network;
    private static TextView tv_timer;
    private static ImageButton authButton;
    private static Dialog authPass;
    private VipEXP vipEXP;
    private TextView configversion;
    /**
     * This is static, so one list is shared by all instances of the activity.
     */
    private static ArrayList<JSONObject> networkList = new ArrayList<>();
    private CheckBox showPass, password_save_checkbox;
    private EditText username_edit, password_edit;
    private BottomSheetDialog bottomSheetDialog;


    /**
     * While true, both spinner listeners return at once, so selection changes made then are
     * neither saved nor parsed.
     */
    private boolean suppressSelectionEvents;




    private AdView mAdView;

    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;




    @SuppressLint("ResourceType")
    @Override
    public void onCreate(final Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);

        pwds = new PasswordUtil(PreferenceManager.getDefaultSharedPreferences(this));


        final Intent intent = getIntent();
        String.format("CLI: onCreate intent=%s", (intent != null ? intent.toString() : "null"));

        // The window pans to keep the focused field visible instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // get access to Preferences
        sp = MainApplication.getSharedPreferences();
        defsp = MainApplication.getDefSharedPreferences();

        utils = MainApplication.getUtils();
        prefs = new PrefUtil(defsp);
        context = this;
        activity = this;

        // get reference to main form view
        setContentView(R.layout.form);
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

        // This local shadows the static field. The shared consent manager gets the application
        // context, which outlives this activity.
        Context context = getApplicationContext();

        // shared consent manager, created on first use
        if (GoogleMobileAdsConsentManager.instance == null) {
            GoogleMobileAdsConsentManager.instance = new GoogleMobileAdsConsentManager(context);
        }
        this.googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.instance;


        bottomSheetDialog = new BottomSheetDialog(MainActivity.this, R.style.Theme_MyApp_BottomSheetDialog);


        upBytes = findViewById(R.id.bytes_in);
        dlBytes = findViewById(R.id.bytes_out);
        // Statistics are zeroed only once, while no data has been set.
        if (!StoredData.isSetData) {
            StoredData.setZero();
        }
        duration = findViewById(R.id.durations);
        durations = findViewById(R.id.durations);
        status_view = findViewById(R.id.statuss);

        configversion = findViewById(R.id.configVersions);
        // This shows version 0 when no config version has been stored.
        configversion.setText("เวอร์ชั่น " + sp.getInt("CurrentConfigVersion", 0));

        serverSpin = findViewById(R.id.serverSpins);
        networkSpin = findViewById(R.id.networkSpins);

        attachRoundedSpinnerPopup(serverSpin);
        attachRoundedSpinnerPopup(networkSpin);

        lock_network = findViewById(R.id.lock_network);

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

        mAdView = new AdView(this);

        tv_timer = findViewById(R.id.tv_timer);

        add_timer = findViewById(R.id.add_timer);
        add_timer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {

                // The add-time dialog opens only when consent allows ad requests; otherwise only a
                // toast is shown.
                if (googleMobileAdsConsentManager.consentInformation.canRequestAds()) {
                    showAddTimeDialog();
                } else {
                    showToast("กรุณายอมรับนโยบาย GDPR");
                }


            }


        });

        final DataBaseHelper db = new DataBaseHelper(this, "Server");
        final Boolean isExist = db.isExist("1");


        // When saved server data exists, the main content is shown and the network list is
        // rebuilt. Otherwise the default preferences are cleared and the reload screen is shown.
        if (isExist) {

            showMainContent();
            Spinner_status();
            // The list is static and outlives this activity, so it is emptied before parsing;
            // otherwise each recreation would append duplicate entries.
            networkList.clear();
            parseNetwork();
            networkAdapt = new NetworkAdapter(this, networkList);
            networkSpin.setAdapter(networkAdapt);
            // Selection is restored by the stored name. When no name is stored, the empty default
            // makes the first entry selected instead.
            selectNetworkByNameOrFirst(sp.getString("NetworkName", ""));


        } else {
            // Only the default preferences are cleared here; sp keeps its values.
            defsp.edit().clear().apply();
            showReloadContent();

        }

        // The update-file button and the reload button share this listener, so both call
        // updater(false).
        View.OnClickListener reloadconlistener = new View.OnClickListener() {

            @Override
            public void onClick(View p1) {
                updater(false);
            }
        };

        upfile.setOnClickListener(reloadconlistener);

        // findViewById returns null when the layout has no such id, so the listener is only
        // attached when the button exists.
        if (reloadServerButton != null) {
            reloadServerButton.setOnClickListener(reloadconlistener);
        }

        // The privacy prompt appears on every start until the "privacy" flag becomes true.
        if (!defsp.getBoolean("privacy", false)) {
            privacy();
        }
        // Notification permission is a runtime permission only from API 33. A result of 0 means it
        // is already granted, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionHelper.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS) != 0) {

                PermissionRequester.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        101);
            }
        }


        serverSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> p1, View p2, int pos, long p4) {
                try {

                    if (suppressSelectionEvents) {
                        return;
                    }
                    // This guards against an empty or missing adapter and against out-of-range
                    // positions before anything is stored.
                    if (serverAdapt == null || serverAdapt.getCount() == 0 || pos < 0 || pos >= serverAdapt.getCount()) {
                        return;
                }

                // commit() writes the position synchronously, so it is saved before parsing
                // starts.
                sp.edit().putInt("ServerSpin", pos).commit();
                parseSelectedServerAsync(pos);

            } catch (Exception e){
                System.out.getClass();
            }

            }

            public void onNothingSelected(AdapterView<?> p1) {
            }

        });

        networkSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> p1, View p2, int pos, long p4) {
                try {

                    if (suppressSelectionEvents) {
                        return;
                    }
                    if (networkAdapt == null || networkAdapt.getCount() == 0 || pos < 0 || pos >= networkAdapt.getCount()) {
                        return;
                    }


                    JSONObject obj = networkAdapt.getItem(pos);
                    if (obj == null) {
                        return;
                    }
                    // Both the position and the name are stored. The name lets a later start
                    // restore the same network even if its position in the list has changed.
                    sp.edit().putInt("NetworkSpin", pos).commit();
                    sp.edit().putString("NetworkName", obj.optString("Name", "")).commit();

                    // The detail text is HTML. LinkMovementMethod makes links in it clickable.
                    detail.setText(Html.fromHtml(obj.optString("detail", "")));
                    detail.setMovementMethod(LinkMovementMethod.getInstance());
                    // The stored server name goes with the network position, so both selections
                    // are parsed together.
                    parseSelectedNetworkAsync(pos, sp.getString("ServerName", ""));

                } catch (Exception e) {
                    System.out.getClass();
                }

            }

            public void onNothingSelected(AdapterView<?> p1) {
            }



        });

        // This runs only after both listeners are attached, and only when saved server data
        // exists.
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


        // The dialog and its fields are built once per onCreate and reused each time authPass()
        // runs.
        authPass = new Dialog(this, R.style.PauseDialog);

        authPass.setCancelable(true);
        authPass.setContentView(R.layout.auth_pass);
        authPass.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        authPass.getWindow().setBackgroundDrawable(getDrawable(R.drawable.custom_dialog_backgroung));
        authPass.getWindow().getAttributes().windowAnimations = R.style.SpinnerPopupAnimation;



        username_edit = authPass.findViewById(R.id.username);
        password_edit = authPass.findViewById(R.id.password);
        username_edit.setOnEditorActionListener(this);
        password_edit.setOnEditorActionListener(this);
        password_save_checkbox = authPass.findViewById(R.id.password_save);
        showPass = authPass.findViewById(R.id.passtoggle);
        showPass.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton p1, boolean p2) {
                // When the box is checked the password shows as plain text; when unchecked it is
                // masked.
                password_edit.setTransformationMethod(!p2 ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());

            }
        });

    }

}
