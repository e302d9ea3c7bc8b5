package net.lanlelio.vpn;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.sdsmdg.tastytoast.TastyToast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;

import net.lanlelio.vpn.adapter.NetworkAdapter;
import net.lanlelio.vpn.adapter.ServerAdapter;
import net.lanlelio.vpn.adapter.SpinnerStatus;
import net.lanlelio.vpn.async.VipEXP;
import net.lanlelio.vpn.db.DataBaseHelper;
import net.lanlelio.vpn.model.Config;
import net.lanlelio.vpn.model.StatusChangeListener;
import net.lanlelio.vpn.service.InjectionService;
import net.lanlelio.vpn.time.TimeAPI;
import net.lanlelio.vpn.util.AEScrypt;
import net.lanlelio.vpn.view.MaterialEditText;
import net.openvpn.openvpn.OpenVPNClientBase;
import net.openvpn.openvpn.PrefUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityCallback;
import unnamed.RewardAdApi;
import unnamed.NotificationChannelHelper;
import unnamed.ActivityUtil;
import unnamed.AlertDialogBuilder;
import unnamed.AlertDialog;
import unnamed.ConsentInfoCallback;

@SuppressWarnings({"unchecked", "deprecation"})
public class MainActivity extends OpenVPNClientBase
    implements StatusChangeListener, View.OnClickListener, InjectionService.ByteCountListener, TimeAPI.AdListener, ActivityCallback, TextView.OnEditorActionListener  {

    public enum FinishOnConnect
    {
        DISABLED,
        ENABLED,
        ENABLED_ACROSS_ONSTART,
    }

    private static Context context;
    private static SharedPreferences sp;
    private static SharedPreferences defsp;
    private SharedPreferences.Editor editor;
    private static ImageButton authButton;

    Button add_timer;
    private static TextView tv_timer;


    private Spinner serverSpin;

    private static NetworkAdapter networkAdapt;
    private static Spinner networkSpin;
    private static Spinner spinner_status;
    private static Activity activity;
    private static Config utils;

    private static Dialog authPass;
    private Timer timer;
    private EditText edUser;
    private MaterialEditText edPass;
    private EditText username_edit;


    private FinishOnConnect finish_on_connect = FinishOnConnect.DISABLED;
    private Handler stats_timer_handler = new Handler();
    // Reschedules itself after every update. cancel_stats is the only shown way to stop the loop.
    private Runnable stats_timer_task = new Runnable() {
        @Override
        public void run() {
            show_stats();
            schedule_stats();
        }
    };

    private Handler ui_reset_timer_handler = new Handler();
    private Runnable ui_reset_timer_task = new Runnable() {
        @Override
        public void run() {
            // The reset applies only when no session is active, so a connection that starts in the
            // meantime keeps its controls.
            if (!is_active() && shouldShowDisconnectedControls())
                ui_setup(false, 65536, null);
        }
    };

    Handler customHandler = new Handler();

    int i = 0;
    private PrefUtil prefs;
    private static volatile String cachedServerData;
    private static volatile String cachedNetworkData;
    private static ArrayList<JSONObject> networkList = new ArrayList<>();

    private static TimeAPI timeAPI;

    private FrameLayout adContainerView;
    private InstallStateUpdatedListener installStateUpdatedListener;
    private AppUpdateManager appUpdateManager;

    private ImageView stop;
    private SharedPreferences prefss;
    private RewardAdApi rewardAdAPI;

    private ArrayList<JSONObject> serverList = new ArrayList<>();

    private ServerAdapter serverAdapt;

    private String autostart_profile_name;
    private ValueAnimator bytesInAnimator;
    private ValueAnimator bytesOutAnimator;
    private boolean hasLastOpenVpnStats = false;
    private int lastOpenVpnDuration = 0;
    private long lastOpenVpnBytesIn = 0;
    private long lastOpenVpnBytesOut = 0;

    private void Spinner_status() {


        spinner_status = findViewById(R.id.spinner_status);
        ArrayList<String> list = new ArrayList<String>();
        try {
            JSONArray type = utils.getType();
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
        // The saved index is used only if it fits the current type list. A list that has become
        // shorter falls back to the first entry.
        if (sav >= 0 && sav < customAdapter.getCount()) {
            selectedIndex = sav;
        }
        spinner_status.setSelection(selectedIndex);


        spinner_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // Guards against callbacks that arrive while the adapter is empty or the position
                // is stale.
                if (customAdapter.getCount() == 0 || position < 0 || position >= customAdapter.getCount()) {
                    return;
                }

                defsp.edit().putInt("status", position).apply();
                defsp.edit().putString("statusText", customAdapter.getItem(position)).apply();

                if(Boolean.valueOf(new DataBaseHelper(MainActivity.this, "Server").isExist("1"))){
                    serverList.clear();
                    parseServer();
                    serverAdapt = new ServerAdapter(MainActivity.this, serverList);
                    serverSpin.setAdapter(serverAdapt);

                    int serverSpinValue = sp.getInt("ServerSpin", 0);
                    // A saved server index past the end of the rebuilt list is reset to 0.
                    if (serverAdapt != null && serverAdapt.getCount() > 0 && serverSpinValue >= serverAdapt.getCount()) {
                        serverSpinValue = 0;
                    }
                    // Uses index 0 directly only for "FREE". Every other case looks the server up
                    // by its saved name, which returns 0 when the name is not found.
                    if(serverSpinValue == 0 && customAdapter.getItem(position).equals("FREE")){
                        serverSpin.setSelection(serverSpinValue);
                    }else{
                        serverSpin.setSelection(getPosServer(sp.getString("ServerName", "")));
                    }
                    refresh_profiles();
                }

                if(customAdapter.getItem(position).equals("VIP")){
                    add_timer.setVisibility(View.GONE);
                    authButton.setVisibility(View.VISIBLE);
                    timeAPI.stop();
                    tv_timer.setText("ตามจำนวนวันที่เช่า");

                    // An expiry check runs only when a username has been entered. Otherwise any
                    // running check is stopped.
                    if(username_edit.getText().toString().length() != 0) {
                        VipEXP.checkEXP(username_edit.getText().toString(), tv_timer);
                    }else {
                        VipEXP.stop();
                    }
                } else {
                    // Non-VIP path: stops the VIP check and restarts the timer display before
                    // loading a reward ad.
                    VipEXP.stop();
                    authButton.setVisibility(View.GONE);
                    timeAPI.OpenApp(tv_timer,false);
                    add_timer.setVisibility(View.VISIBLE);
                    authButton.setVisibility(View.GONE);
                    rewardAdAPI.loadAd(false, MainActivity.this);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }



    private void accountmike() {
        AlertDialogBuilder show = new AlertDialogBuilder(this, R.style.AlertDialogTheme);
        final View mView = getLayoutInflater().inflate(R.layout.activity_account, null);
        show.setView(mView);
        show.setCancelable(true);

        final EditText dialogUser = (EditText) mView.findViewById(R.id.username);
        final MaterialEditText dialogPass = (MaterialEditText) mView.findViewById(R.id.password);
        final Button dialogButton = (Button) mView.findViewById(R.id.saveaccount);

        // The fields are pointed at the dialog's inputs because displaySharedPreferences writes to
        // edUser and edPass.
        edUser = dialogUser;
        edPass = dialogPass;
        editor = sp.edit();
        edUser.setText(sp.getString("UserPin", ""));
        edPass.setText(sp.getString("Password", ""));

        final AlertDialog dialog = show.create();
        // requestFeature must run before the dialog's content is created, which happens in show().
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


    private void addGroup(ArrayList<String> groups, String group) {
        // Groups are trimmed and lower-cased with Locale.US so case mapping does not depend on the
        // device language. Empty values and duplicates are skipped.
        String value = group == null ? "" : group.trim().toLowerCase(Locale.US);
        if (!value.isEmpty() && !groups.contains(value)) {
            groups.add(value);
        }
    }

    public static void alert(Context context, String message, String type) {
        // Any other type value shows nothing. A null type throws.
        if (type.equals("success")) {
            TastyToast.makeText(context, message, TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
        } else if (type.equals("warning")) {
            TastyToast.makeText(context, message, TastyToast.LENGTH_LONG, TastyToast.WARNING);
        } else if (type.equals("error")) {
            TastyToast.makeText(context, message, TastyToast.LENGTH_LONG, TastyToast.ERROR);
        }
    }

    private void attachRoundedSpinnerPopup(Spinner spinner) {
        if (spinner == null) {
            return;
        }
        spinner.setOnTouchListener((v, event) -> {
            if (!spinner.isEnabled()) {
                // A disabled spinner still consumes the touch, so neither popup opens.
                return true;
            }
            // Opens on ACTION_UP only, so one tap opens one popup.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showRoundedSpinnerPopup(spinner);
            }
            // Consume the event so the system spinner popup is not shown.
            return true;
        });
    }

    private void authPass() {

        String status = selected_profile_name();

        TextView title = authPass.findViewById(R.id.title);
        title.setText(status);

        Button connect = authPass.findViewById(R.id.connect);
        connect.setVisibility(View.VISIBLE);
        // A new listener replaces the previous one each time the dialog is shown.
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initializeConnect();
            }
        });

        authPass.show();

    }

    private ConfigBackup backupConfigState() {
        ConfigBackup backup = new ConfigBackup();
        backup.configsData = getDatabaseValue("ConfigsData");
        backup.server = getDatabaseValue("Server");
        backup.network = getDatabaseValue("Network");
        backup.online = getDatabaseValue("Online");
        backup.onlineGroup = getDatabaseValue("OnlineGroup");
        backup.configCertOvpn = sp.getString("ConfigCertOvpn", "");
        // These defaults are what the backup holds when nothing has been saved yet.
        backup.configType = sp.getString("ConfigType", "[{\"name\":\"FREE\"},{\"name\":\"VIP\"}]");
        backup.currentConfigVersion = sp.getInt("CurrentConfigVersion", 0);
        return backup;
    }

    private void cancelAppStatsTimer() {
        if (timer != null) {
            // Cancel stops future runs. Purge drops cancelled tasks from the queue. Clearing the
            // field lets a later call create a new timer.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void cancelBytesTween(boolean bytesIn) {
        ValueAnimator animator = bytesIn ? bytesInAnimator : bytesOutAnimator;
        if (animator != null) {
            animator.cancel();
        }
        // The field is cleared even when no animator was running, so a later tween always starts
        // fresh.
        if (bytesIn) {
            bytesInAnimator = null;
        } else {
            bytesOutAnimator = null;
        }
    }

    private void cancelPendingReconnectUi() {
        cancel_ui_reset();
        cancel_stats();
        // Also stops the elapsed-time updates, so no stale timer keeps running after the pending
        // connection is abandoned.
        customHandler.removeCallbacks(updateTimerThread);
        // Clearing these ensures an earlier autostart or finish request does not act on the next
        // connection.
        autostart_profile_name = null;
        finish_on_connect = FinishOnConnect.DISABLED;
        i = 0;
    }

    private void checkForAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task appUpdateInfo = appUpdateManager.getAppUpdateInfo();
        installStateUpdatedListener = state -> onInstallStateUpdated(state);
        appUpdateInfo.addOnSuccessListener(new ConsentInfoCallback(this, 0));
    }

    private void checkNewAppVersionState() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new ConsentInfoCallback(this, 2));
    }

    private void clearAppData() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this, R.style.AlertDialogTheme);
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


    private void createNotification(NotificationManager service, String id) {

        NotificationChannel defaultChannel = NotificationChannelHelper.createChannel(id);
        NotificationChannelHelper.configureChannel(defaultChannel);
        service.createNotificationChannel(defaultChannel);

    }

    private void deleteProfiles() {
        try {
            JSONArray nflist = getServersArray();
            // Any exception stops the loop, so profiles after a failing entry are not deleted.
            for (int i = 0; i < nflist.length(); ++i) {
                JSONObject obj;
                obj = nflist.getJSONObject(i);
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


        StringBuilder builder = new StringBuilder();
        builder.append("" + username);
        edUser.setText(builder.toString());

        StringBuilder builder2 = new StringBuilder();
        builder2.append(password);
        edPass.setText(builder2.toString());

    }

    private void do_connect(String profile) {
        String name = selected_profile_name();
        String proto = prefs.get_string("vpn_proto");
        String timeout = prefs.get_string("conn_timeout");
        String compression = prefs.get_string("compression_mode");
        // Clears the previous session's byte counts and duration before the new connect request is
        // sent.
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

    private int dp(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5 +
        // 0.5 = 28 px.
        return (int) (dp * scale + 0.5f);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainerView.getWidth();
        // The container has width 0 before layout, so the full screen width is used instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels;
        }
        // The ad size API expects dp. For example, 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    // Picks a random usable server, skipping the first entry, and returns its source position.
    private int getAutoServerSourcePosition() {
        int position = -1;
        try {
            if (serverAdapt != null && serverAdapt.getCount() > 1) {
                ArrayList<Integer> candidates = new ArrayList<>();
                // Starts at 1 so adapter position 0 is never picked. That is why at least two
                // entries are required above.
                for (int j = 1; j < serverAdapt.getCount(); j++) {
                    JSONObject item = serverAdapt.getItem(j);
                    // A server is a candidate only if the selected network supports it and it is
                    // available. The same network object is looked up again for each entry.
                    if (item != null && isServerSupportedByNetwork(getSelectedNetworkObject(), item)
                            && isServerAvailable(item)) {
                        candidates.add(j);
                    }
                }
                if (candidates.isEmpty()) {
                    // -1 means no usable server. The same value is returned when the adapter has
                    // fewer than two entries or an exception occurs.
                    return -1;
                }
                int picked = candidates.get(new Random().nextInt(candidates.size()));
                JSONObject item = serverAdapt.getItem(picked);
                if (item != null) {
                    // Returns the entry's "__source_position" if present. Otherwise it returns the
                    // adapter position that was picked, so callers get a source index whenever one
                    // is stored.
                    position = item.optInt("__source_position", picked);
                }
            }
        } catch (Exception ignored) {
        }
        return position;
    }

    private String getD() {
        DataBaseHelper helper = new DataBaseHelper(context, "install");
        // Returns the stored value when one exists. Otherwise it returns today's date string.
        if (helper.isExist("1")) {
            return helper.getData();
        }
        return getDateDay();
    }

    public static String getDateDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // The day string always uses a fixed GMT+7 zone, whatever the device zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        return sdf.format(System.currentTimeMillis());
    }

    public static String getDateTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // Formats a duration in milliseconds as a clock time in UTC. For example, 3725000 ms
        // becomes "01:02:05". Only HH is shown, so 25 hours reads as "01:00:00".
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(time);
    }

    private JSONObject getOnlineJson(String topic) {
        try {
            DataBaseHelper helper = new DataBaseHelper(this, topic);
            if (helper.isExist("1")) {
                // A missing topic or malformed JSON gives an empty object, never null.
                return new JSONObject(helper.getData());
            }
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    private int getPosNetwork(String data) {
        JSONArray jsonArray;
        try {

            // Tries the stored network data as encrypted text first. If decryption or parsing
            // fails, the same data is parsed as plain JSON.
            String decryptString = AEScrypt.decrypt(getNetworkConfigData(), ActivityUtil.getKey(activity));
            JSONArray decryptArray = new JSONArray(decryptString);
            jsonArray = decryptArray;
        } catch (Exception e) {
            JSONArray jsonArray1;
            try {
                jsonArray1 = new JSONArray(getNetworkConfigData());
                jsonArray = jsonArray1;
            } catch (Exception e2) {
                // Neither form parsed, so the first network is used.
                return 0;
            }
        }
        try {
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject obj = jsonArray.getJSONObject(j);
                if (data.equals(obj.getString("Name"))) {
                    return j;
                }
            }
            return 0;
        } catch (Exception e2) {
            return 0;
        }
    }

    private int getPosServer(String data) {
        try {
            if (serverAdapt != null && serverAdapt.getCount() > 0) {
                for (int j = 0; j < serverAdapt.getCount(); j++) {
                    JSONObject obj = serverAdapt.getItem(j);
                    if (obj != null && data.equals(obj.optString("Name", ""))) {
                        return j;
                    }
                }
                // The adapter is filled but has no entry with this name, so position 0 is chosen
                // and the fallback below is not tried.
                return 0;
            }
        } catch (Exception ignored) {
        }
        try {
            // Fallback used only when the server adapter is null, empty or threw. It counts
            // through the array for the current status. For "FREE" the result is shifted up by
            // one: a match at array index 2 returns 3. Other statuses return the array index
            // itself. No match or a parse error returns 0.
            JSONArray jsonArray = new JSONObject(getServerConfigData()).getJSONArray(utils.getStatus());
            int i = 0;
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject obj = jsonArray.getJSONObject(j);
                if (data.equals(obj.getString("Name"))) {
                    // The extra increment happens only on the matching entry, so the FREE shift is
                    // always exactly one.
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
                // Order of preference: the spinner's live selection, then the saved "NetworkSpin"
                // index, then, below, the static network list. Out-of-range indexes fall through
                // to the next source.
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
                    // An out-of-range saved index falls back to the first network rather than
                    // returning null.
                    selectedPosition = 0;
                }
                return networkList.get(selectedPosition);
            }
        } catch (Exception ignored) {
        }
        return null;
    }


    private static String getNetworkConfigData() {
        String cached = cachedNetworkData;
        // A null cache means not loaded yet. Once a non-null value is cached, later database
        // writes are not seen here until the field is set back to null.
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



    // Returns null both when the topic has no row and when reading fails.
    private String getDatabaseValue(String topic) {
        try {
            DataBaseHelper diz = new DataBaseHelper(this, topic);
            Boolean chk = diz.isExist("1");
            return (chk.booleanValue()) ? diz.getData() : null;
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

    private void clear_stats() {
        // Setting the flag to false marks the zeroed values below as not yet received.
        hasLastOpenVpnStats = false;
        lastOpenVpnDuration = 0;
        lastOpenVpnBytesIn = 0L;
        lastOpenVpnBytesOut = 0L;
    }

    public static class ConfigBackup {
        String configsData;
        String server;
        String network;
        String online;
        String onlineGroup;
        String configCertOvpn;
        String configType;
        int currentConfigVersion;

        /**
         * Private, so only MainActivity can create a backup.
         */
        private ConfigBackup() {
        }
    }
}
