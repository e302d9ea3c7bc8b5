package net.lanlelio.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.VpnService;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import java.util.ArrayList;

import net.lanlelio.vpn.adapter.NetworkAdapter;
import net.lanlelio.vpn.adapter.ServerAdapter;
import net.lanlelio.vpn.async.VipEXP;
import net.lanlelio.vpn.core.UDPSupport;
import net.lanlelio.vpn.db.DataBaseHelper;
import net.lanlelio.vpn.model.Config;
import net.lanlelio.vpn.model.StatusChangeListener;
import net.lanlelio.vpn.service.InjectionService;
import net.lanlelio.vpn.time.TimeAPI;
import net.openvpn.openvpn.OpenVPNClientBase;
import net.openvpn.openvpn.OpenVPNService;
import net.openvpn.openvpn.PasswordUtil;
import net.openvpn.openvpn.PrefUtil;
import org.json.JSONObject;

import unnamed.ActivityCallback;
import unnamed.ActivityUtil;
import unnamed.ConsentUpdateListener;
import unnamed.InterstitialAdManager;
import unnamed.RewardAdApi;

public class MainActivity extends OpenVPNClientBase implements StatusChangeListener, View.OnClickListener,
        InjectionService.ByteCountListener, TimeAPI.AdListener, ActivityCallback, TextView.OnEditorActionListener {

    private static TextView tv_timer;

    private static NetworkAdapter networkAdapt;

    private static Spinner networkSpin;

    private static SharedPreferences sp;


    private static Activity activity;

    private static Context context;

    private static UDPSupport mUDPSupport;

    private static Config utils;

    private static InterstitialAdManager mInter ;

    private static SharedPreferences defsp ;

    /*add_time */
    Button add_timer ;
    /*add_time */

    private RewardAdApi rewardAdAPI;

    public enum FinishOnConnect {
        DISABLED,
        ENABLED,
        ENABLED_ACROSS_ONSTART
    }


    /**
     * Records which lookup step supplied the profile. Only PREFERENCES skips writing the choice
     * back.
     */
    public enum ProfileSource {
        UNDEF,
        SERVICE,
        PRIORITY,
        PREFERENCES,
        SPINNER,
        LIST0
    }

    private PrefUtil prefs;
    private FinishOnConnect finish_on_connect = FinishOnConnect.DISABLED;
    private boolean last_active = false;
    private boolean reconnectingUiHold = false;
    private boolean stop_service_on_client_exit = false;

    /* UI elements */
    private LinearLayout profile_group,reloadGroup,upGroup;

    private Spinner serverSpin;

    private static ArrayList<JSONObject> networkList = new ArrayList<>();
    private ArrayList<JSONObject> serverList = new ArrayList<>();

    private ServerAdapter serverAdapt;

    private EditText username_edit, password_edit;
    private CheckBox password_save_checkbox;
    private ImageView start, stop;

    private PasswordUtil pwds;

    private TextView configversion ;

    private AppUpdateManager appUpdateManager;

    private InstallStateUpdatedListener installStateUpdatedListener;

    private static final int REQ_CODE_IMMEDIATE_UPDATE = 530;

    long min ;

    private String autostart_profile_name;

    private ValueAnimator bytesInAnimator;
    private ValueAnimator bytesOutAnimator;

    private boolean hasLastOpenVpnStats = false;
    private long displayedBytesIn = 0L;
    private long displayedBytesOut = 0L;

    private boolean suppressSelectionEvents;
    int i = 0;

    /**
     * Snapshot of the stored config, taken before an update so it can be restored on failure. Only
     * this activity creates it.
     */
    public static class ConfigBackup {
        String onlineGroup;
        String online;
        int currentConfigVersion;
        String configsData;
        String server;
        String network;
        String configCertOvpn;
        String configType;

        private ConfigBackup() {}
    }

    /**
     * Fills in the stored credentials for the named profile. The password is read only when saving
     * is enabled; otherwise the field is cleared.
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

    /**
     * Asks the user to watch a rewarded video for extra time. The hours come from the "reward"
     * preference, default 12.
     */
    private void showAddTimeDialog() {
        Dialog dialog = new Dialog(this, R.style.AddTimeDialog);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_time);
        dialog.setCancelable(true);

        TextView message = (TextView) dialog.findViewById(R.id.add_time_message);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_add_time);
        Button watchButton = (Button) dialog.findViewById(R.id.watch_add_time);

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
                // A loaded ad is shown at once; otherwise a load is started with a progress
                // message.
                if (rewardAdAPI.rewardedAd != null) {
                    RewardAdApi rewardAdAPI2 = rewardAdAPI;MainActivity activity2 = MainActivity.this;RewardedAd rewardV2 = rewardAdAPI2.rewardedAd;
                    rewardV2.show(rewardAdAPI2.activity, new ConsentUpdateListener(rewardAdAPI2,activity2) );
                } else {
                    // No ad loaded yet: load one and show it once it is ready.
                    ProgressDialog("กำลังโหลดวีดีโอ...");
                    rewardAdAPI.loadRewardedAd(true, MainActivity.this);
                }
            }
        });

        // Showing a dialog on a finishing or destroyed activity fails, so it is skipped there.
        // Window attributes are changed only after show().
        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
            Window window = dialog.getWindow();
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
     * Interstitials are shown only for the "FREE" status. utils and mInter must already be set.
     */
    public static void showInter() {
        if (utils.getStatus().equals("FREE")) {
            mInter.show();
        }

    }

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
     * Shows a spinner's items in a rounded dialog instead of the stock dropdown. A disabled
     * spinner or an empty adapter opens nothing.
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
            // Uses the dropdown row if the adapter provides one, otherwise the normal view.
            View itemView = spinnerAdapter.getDropDownView(position, null, itemsContainer);
            if (itemView == null) {
                itemView = spinnerAdapter.getView(position, null, itemsContainer);
            }

            itemView.setPadding(
                    itemView.getPaddingLeft(),
                    dp(2),
                    itemView.getPaddingRight(),
                    dp(2));
            // The currently selected row gets the highlighted background.
            itemView.setBackgroundResource(i == selectedPosition
                    ? R.drawable.spinner_popup_row_selected
                    : R.drawable.spinner_popup_row);
            itemView.setOnClickListener(new OnClickListener() {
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

        // The list is as tall as its rows, capped at 62% of the screen height. Example: 30 rows of
        // 55 dp would exceed a 2000 px screen, so the list stops at 1240 px and scrolls.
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
        // A tap on the transparent area around the card closes the popup.
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        content.setClickable(true);
        content.setOnClickListener(new OnClickListener() {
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
            // Window animations are set before show() so they apply to the opening transition.
            window.getAttributes().windowAnimations = R.style.SpinnerPopupAnimation;
        }
        dialog.show();
        Window shownWindow = dialog.getWindow();
        if (shownWindow != null) {
            // The full-screen window lets the transparent root cover the whole display, so taps
            // beside the card reach its dismiss listener.
            shownWindow.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public static void showToast (String msg) {
        Toast.makeText(context,msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Stats are requested only while a connection is active.
     */
    private void show_stats() {
        if (is_active()) {
            get_connection_stats();
        }
    }


    /**
     * If the flexible update cannot start, the install listener is removed. Both update flows use
     * request code 530.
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
     * Only one UDP helper exists; repeated calls are no-ops until stopUdp clears it.
     */
    public static void startUdp() {
        if (mUDPSupport == null) {
            mUDPSupport = new UDPSupport(context);
            mUDPSupport.startUdp();
        }
    }

    /**
     * Any pending reconnect hold is dropped, so the disconnected controls can show again.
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
            // With permission still pending, the connect waits for the permission result instead
            // of proceeding.
            return;
        }

        resolve_epki_alias_then_connect();
    }

    /**
     * The service itself is stopped only when stop_service_on_client_exit is set; otherwise only
     * the binding is released.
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

    private void stop_service() {
        cancelPendingReconnectUi();
        clear_stats();
        submitDisconnectIntent(true);
    }

    /**
     * Seeds row "1" of remaining_time with 200 only when it is absent, so an existing balance is
     * never overwritten.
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
     * Animates a byte counter from the value on screen to next over 800 ms instead of jumping.
     * Example: shown 1000, next 3000, fraction 0.5 gives 2000. Any earlier tween for the same
     * direction is cancelled first, so only one animator writes each counter.
     */
    private void tweenBytes(final TextView view, final boolean incoming, final long next) {
        long current = incoming ? displayedBytesIn : displayedBytesOut;
        cancelBytesTween(incoming);

        // With no change there is nothing to animate; the text is still refreshed.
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
                // current is captured once when the tween starts, so the interpolation keeps a
                // fixed start even though the displayed field changes on every frame.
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
                if (incoming) {
                    displayedBytesIn = next;
                    // The identity check keeps an older animator that ends late from clearing the
                    // reference to a newer one.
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
     * 0x10000 marks a profile reset and 0x40000 takes the name from the spinner.
     */
    private void ui_setup(boolean active, int flags, String start_profile) {
        cancel_ui_reset();

        // profile reset event?
        boolean profile_reset = ((flags & 0x10000) != 0);
        // Profile selection is redone only on a reset or when the active state flips. Repeated
        // calls in the same state just refresh last_active.
        if (profile_reset || active != last_active) {
            OpenVPNService.Profile profile = null;

            boolean autostart_wa = false;
            String autostart_profile_name_wa = this.autostart_profile_name;
            String start_profile_wa = start_profile;
            // The autostart name is used only while disconnected and is cleared here, so it can
            // trigger at most one automatic connect.
            if (autostart_profile_name_wa != null && !active) {
                this.autostart_profile_name = null;
                autostart_wa = true;
                start_profile_wa = autostart_profile_name_wa;
            }

            OpenVPNService.ProfileList list = profile_list();
            if (list != null && list.size() > 0) {
                ProfileSource ps = ProfileSource.UNDEF;
                if (active) {
                    ps = ProfileSource.SERVICE;
                    profile = current_profile();
                }

                // Lookup order is the service's current profile, then the requested start profile,
                // then spinner or preferences, then the first entry in the list.
                if (profile == null && start_profile_wa != null) {
                    ps = ProfileSource.PRIORITY;
                    profile = list.get_profile_by_name(start_profile_wa);
                    if (profile == null) {
                        // If the requested profile is missing, the fallback profile is shown but
                        // not auto-connected.
                        autostart_wa = false;
                    }
                }

                if (profile == null) {
                    String pname;
                    // take the profile from the spinner instead of the preferences
                    if ((flags & 0x40000) != 0) {
                        ps = ProfileSource.SPINNER;
                        pname = selected_profile_name();
                    } else {
                        ps = ProfileSource.PREFERENCES;
                        pname = prefs.get_string("profile");
                    }
                    profile = list.get_profile_by_name(pname);
                }

                if (profile == null) {
                    ps = ProfileSource.LIST0;
                    profile = list.get(0);
                }

                // 0x20000: do not store the chosen profile
                if (ps != ProfileSource.PREFERENCES && (flags & 0x20000) == 0) {
                    // A profile that came from preferences is already stored there, so it is not
                    // written back.
                    prefs.set_string("profile", profile.get_name());
                    gen_ui_reset_event(true);
                }
            }

            if (profile != null) {
                if (profile_reset) {
                    profile.reset_dynamic_challenge();
                }

                if (!active) {
                    if (!profile.get_autologin()) {
                        profile.challenge_defined();
                    }
                }

                if (active) {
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

        // Runs after last_active is updated, so the connect starts from a consistent disconnected
        // state.
        if (autostart_wa && !active) {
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
     * appear only when showToast is false.
     */
    private void updateSuccess(String response, Boolean showToast) {
        ConfigBackup backup = backupConfigState();
        try {
            JSONObject configJson = new JSONObject(response);

            validateConfigForUpdate(configJson);

            // The previous selections are read before the lists are rebuilt, so they can be
            // matched again by name afterwards.
            String nameServer = sp.getString("ServerName", "");
            String nameNetwork = sp.getString("NetworkName", "");
            int indexCurrentSever = sp.getInt("ServerSpin", 0);

            String configServer = configJson.getJSONObject("Servers").toString();
            String configNetwork = configJson.getString("Networks");

            JSONObject onlineJson = configJson.optJSONObject("Online");
            // A missing "Online" section is stored as an empty object rather than left over from
            // the previous config.
            if (onlineJson == null) {
                onlineJson = new JSONObject();
            }
            String configOnline = onlineJson.toString();
            saveDatabaseValue("Online", configOnline);

            // optString falls back to the stored value, so a config without these keys keeps the
            // earlier setting.
            sp.edit()
                    .putString("ConfigCertOvpn", configJson.optString("ConfigCertOvpn", sp.getString("ConfigCertOvpn", "")))
                    .commit();
            sp.edit()
                    .putString("ConfigType", configJson.optString("ConfigType", sp.getString("ConfigType", "[{\"name\":\"FREE\"},{\"name\":\"VIP\"}]")))
                    .commit();
            saveDatabaseValue("ConfigsData", response);

            saveDatabaseValue("Server", configServer);
            saveDatabaseValue("Network", configNetwork);
            Spinner_status();

            // Selection events stay muted while the adapters are swapped. The finally block
            // unmutes them even if parsing throws.
            suppressSelectionEvents = true;
            int selectedServerIndex;
            try {
                networkList.clear();
                parseNetwork();
                networkAdapt = new NetworkAdapter(MainActivity.this, networkList);
                networkSpin.setAdapter(networkAdapt);
                int selectedNetworkIndex = selectNetworkByNameOrFirst(nameNetwork);
                if (selectedNetworkIndex >= 0) {
                    utils.parseSelectedNetwork(false, selectedNetworkIndex, getNetworkConfigData(),
                            ActivityUtil.resolveActivity(activity));
                }

                serverList.clear();
                parseServer();
                serverAdapt = new ServerAdapter(MainActivity.this, serverList);
                serverSpin.setAdapter(serverAdapt);
                selectedServerIndex = selectServerAfterConfigUpdate(nameServer, indexCurrentSever);
            } finally {
                suppressSelectionEvents = false;
            }

            // The server is parsed only after events are unmuted, and only when a valid index was
            // chosen.
            if (selectedServerIndex >= 0) {
                parseSelectedServerAsync(selectedServerIndex);
            }

            refresh_profiles();
            // A config without "ConfigVersion" keeps the version already stored.
            sp.edit()
                    .putInt("CurrentConfigVersion",
                            configJson.optInt("ConfigVersion", sp.getInt("CurrentConfigVersion", 0)))
                    .commit();
			configversion.setText("เวอร์ชั่น "+configJson.optInt("ConfigVersion",sp.getInt("CurrentConfigVersion", 0)));
            showMainContent();
            if (!showToast) {
                showToast("อัปเดตไฟล์สำเร็จ");
            }
        } catch (Exception error) {
            restoreConfigState(backup);
            // After a rollback, the main screen is shown only if a saved server row "1" exists.
            // Otherwise the user is sent to the reload screen.
            DataBaseHelper myDB = new DataBaseHelper(this, "Server");
            if (myDB.isExist("1")) {
                showMainContent();
            } else {
                showReloadContent();
            }
            if (!showToast) {
                Toast.makeText(MainActivity.this, "Update Fail: " + safeErrorMessage(error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only VIP status loads per-server credentials. The server's "Name" is the profile key, and
     * out-of-range positions are ignored.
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
        // An empty username stops the expiry check and shows the rental-period text instead.
        if (usernameField.length() != 0){
            VipEXP.checkEXP(username_edit.getText().toString(), tv_timer);
        } else {
            VipEXP.stop();
            tv_timer.setText("ตามจำนวนวันที่เช่า");
        }
    }
}
