package net.lanlelio.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.lanlelio.vpn.adapter.NetworkAdapter;
import net.lanlelio.vpn.adapter.ServerAdapter;
import net.lanlelio.vpn.db.DataBaseHelper;
import net.lanlelio.vpn.model.Config;
import net.lanlelio.vpn.model.StatusChangeListener;
import net.lanlelio.vpn.service.InjectionService;
import net.lanlelio.vpn.time.TimeAPI;
import net.openvpn.openvpn.OpenVPNClientBase;
import net.openvpn.openvpn.OpenVPNService;
import net.openvpn.openvpn.PrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActivityCallback;
import unnamed.ActivityUtil;

public class MainActivity extends OpenVPNClientBase
        implements StatusChangeListener, View.OnClickListener, InjectionService.ByteCountListener, TimeAPI.AdListener, ActivityCallback, TextView.OnEditorActionListener {

    public enum FinishOnConnect {
        DISABLED, ENABLED, ENABLED_ACROSS_ONSTART
    }

    // This determines what MainActivity will do when it transitions to a "connected" state.
    private FinishOnConnect finish_on_connect = FinishOnConnect.DISABLED;

    private boolean reconnectingUiHold = false;

    /**
     * Snapshot consumed by restoreConfigState. The private constructor limits creation to
     * MainActivity.
     */
    public static class ConfigBackup {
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
     * Accepts either a JSONArray or a comma-separated string. Each entry goes through addGroup. A
     * literal "[]" string or a missing key gives an empty list, and an exception returns the
     * entries gathered so far.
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
     * Numbers are truncated by intValue, so 3.9 gives 3. An empty or unparsable string, or a
     * missing key, gives defaultValue.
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

    private String readTextFile(Uri uri) {
        final StringBuilder sb = new StringBuilder();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)));

            String str = null;
            // Every line gets "\n" appended, so the result always ends with a newline unless it is
            // empty. On IOException the text read so far is returned.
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

    private static TextView detail;

    private static Spinner networkSpin;
    private static NetworkAdapter networkAdapt;
    private static ArrayList<JSONObject> networkList = new ArrayList<JSONObject>();
    /**
     * Order matters: the list is cleared and re-parsed before the adapter is notified. Errors from
     * parseSelectedNetwork are ignored.
     */
    public static void refreshNetwork() {
        networkList.clear();
        parseNetwork();
        networkAdapt.notifyDataSetChanged();
        try {
            utils.parseSelectedNetwork(isRunning, networkSpin.getSelectedItemPosition(), getNetworkConfigData(), ActivityUtil.getState(activity));
        }catch (Exception e){}
    }

    /**
     * Builds one entry per server group, keyed by Name, plus an "Auto Select" summary, and stores
     * the result as OnlineGroup. Rows that are null or have an empty Name are skipped. If an
     * exception occurs, the groups built so far are returned and may not be saved.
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
                    // Parsed into a new object so adding "text" below leaves onlineRows unchanged.
                    JSONObject item = source != null ? new JSONObject(source.toString()) : new JSONObject();
                    int limit = readOnlineInt(item, "limit", -1);
                    int online = readOnlineInt(item, "online", -1);

                    // A missing or negative limit or online value always gets the fixed green
                    // text. Otherwise an existing "text" is kept, and ServerType fills it only
                    // when it is absent.
                    if (limit < 0 || online < 0) {
                        item.put("text", "<font color=green>ไม่จำกัดใช้งาน</font>");
                    } else if (!item.has("text")) {
                        item.put("text", row.optString("ServerType", ""));
                    }

                    groups.put(groupName, item);

                    // Only groups with a positive limit and a known online count feed the Auto
                    // Select totals. Groups with limit 10 and 5 and online 3 and 5 give 15 - 8 = 7
                    // remaining.
                    if (limit > 0 && online >= 0) {
                        activeGroups++;
                        totalLimit += limit;
                        totalOnline += Math.max(0, online);
                    }
                }
            }

            JSONObject autoSelect = new JSONObject();
            if (serverCount <= 0) {
                autoSelect.put("text", "<font color=red>ไม่พบเซิร์ฟเวอร์ที่รองรับ</font>");
                autoSelect.put("text", "<font color=red>ไม่มีรายการเซิร์ฟเวอร์</font>");
                autoSelect.put("limit", 0);
                autoSelect.put("online", 0);
            } else if (activeGroups > 0 && totalLimit > 0) {
                // Clamped at zero, so limit 5 with 8 online gives 0 and shows the full text rather
                // than a negative count.
                int remaining = Math.max(0, totalLimit - totalOnline);
                String stateText = remaining > 0
                        ? "<font color=green>ว่างใช้งาน " + remaining + " เครื่อง</font>"
                        : "<font color=red>เซิร์ฟเวอร์เต็ม</font>";
                autoSelect.put("text", stateText);
                autoSelect.put("limit", totalLimit);
                autoSelect.put("online", totalOnline);
            } else {
                autoSelect.put("text", "<font color=green>พร้อมใช้งาน " + serverCount + " เซิร์ฟเวอร์</font>");
                // Empty strings here are read back by readOnlineInt as its default value.
                autoSelect.put("limit", "");
                autoSelect.put("online", "");
            }

            groups.put("Auto Select", autoSelect);
            saveDatabaseValue("OnlineGroup", groups.toString());
        } catch (Exception ignored) {
        }

        return groups;
    }

    private void reloadServerListKeepingSelection(String previousServerName) {
        // A new adapter is set rather than notifying the old one, then the previous server is
        // reselected by name.
        serverList.clear();
        parseServer();
        serverAdapt = new ServerAdapter(MainActivity.this, serverList);
        serverSpin.setAdapter(serverAdapt);
        selectServerByNameOrFirst(previousServerName);
    }

    private int selectServerByNameOrFirst(String previousServerName) {
        if (serverAdapt == null || serverAdapt.getCount() == 0) {
            return -1;
        }

        int index = 0;
        boolean secureOnly = utils.getStatus().equals("FREE");
        // With status "FREE" and a stored index of 0, the first server is kept and the preference
        // is left unwritten. Otherwise the previous name is looked up, falling back to 0.
        if (!secureOnly || sp.getInt("ServerSpin", 0) != 0) {
            index = getPosServer(previousServerName);
            if (index < 0 || index >= serverAdapt.getCount()) {
                index = 0;
            }
            sp.edit().putInt("ServerSpin", index).apply();
        }

        serverSpin.setSelection(index);
        return index;
    }

    private int selectServerAfterConfigUpdate(String previousServerName, int secureOnly) {
        if (serverAdapt == null || serverAdapt.getCount() == 0) {
            return -1;
        }

        // A secureOnly value of 0 forces the first server. Any other value looks up the previous
        // name. The index is always saved.
        int index = secureOnly == 0 ? 0 : getPosServer(previousServerName);
        if (index < 0 || index >= serverAdapt.getCount()) {
            index = 0;
        }

        sp.edit().putInt("ServerSpin", index).apply();
        serverSpin.setSelection(index);
        return index;
    }

    private int selectNetworkByNameOrFirst(String previousNetworkName) {
        if (networkAdapt == null || networkAdapt.getCount() == 0) {
            return -1;
        }

        // An unknown name falls back to the first network. Both the name and the index are saved.
        int index = getPosNetwork(previousNetworkName);
        if (index < 0 || index >= networkAdapt.getCount()) {
            index = 0;
        }

        JSONObject item = networkAdapt.getItem(index);
        if (item != null) {
            sp.edit().putString("NetworkName", item.optString("Name", "")).apply();
            detail.setText(Html.fromHtml(item.optString("detail", "")));
            // Needed for links in the HTML detail to respond to taps.
            detail.setMovementMethod(LinkMovementMethod.getInstance());
        }

        sp.edit().putInt("NetworkSpin", index).apply();
        networkSpin.setSelection(index);
        return index;
    }

    private static Config utils;
    private static Boolean connected = false;
    private static Boolean update = true;
    private TextView status_view;
    private TextView configversion;
    private TextView duration;
    private TextView upBytes;
    private TextView dlBytes;
    private ImageView start;
    private AnimatorSet statusTextAnimator;
    private PrefUtil prefs;
    private ServerAdapter serverAdapt;
    private Spinner serverSpin;
    private static Activity activity;
    private static SharedPreferences sp;
    public static boolean isRunning = false;

    private Handler stats_timer_handler = new Handler();
    private Runnable stats_timer_task = new Runnable() {
        @Override
        public void run() {
            show_stats();
            schedule_stats();
        }
    };
    private ArrayList<JSONObject> serverList = new ArrayList<JSONObject>();
    private boolean hasLastOpenVpnStats = false;
    private int lastOpenVpnDuration = 0;
    private long lastOpenVpnBytesIn = 0;
    private long lastOpenVpnBytesOut = 0;
    private long displayedBytesIn = 0;
    private long displayedBytesOut = 0;
    int i = 0;

    /**
     * Database values whose backup field is null are left untouched. The preference fields are
     * always written, and putString with null removes that key.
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
        // A failure to update the label is ignored so the restored state stands regardless.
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
     * Updates row "1" if it exists and inserts it otherwise. The cache for col is invalidated only
     * after the write.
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

    private void rememberOpenVpnStats(OpenVPNService.ConnectionStats stats) {
        hasLastOpenVpnStats = true;
        lastOpenVpnDuration = stats.duration;
        lastOpenVpnBytesIn = stats.bytes_in;
        lastOpenVpnBytesOut = stats.bytes_out;
    }

    private void renderLastOpenVpnStats() {
        duration.setText(render_duration(lastOpenVpnDuration));
        setBytesImmediate(upBytes, true, lastOpenVpnBytesIn);
        setBytesImmediate(dlBytes, false, lastOpenVpnBytesOut);
    }

    private void setBytesImmediate(TextView view, boolean incoming, long bytes) {
        // Any running tween is cancelled first so it can't overwrite this value afterwards.
        cancelBytesTween(incoming);
        if (incoming) {
            displayedBytesIn = bytes;
        } else {
            displayedBytesOut = bytes;
        }
        view.setText(render_bandwidth(bytes));
    }

    /**
     * Thresholds are decimal but divisors are binary: 1,500,000 bytes passes 1e6 and shows 1500000
     * / 1048576 = "1.43 MB". Values under 1000 show a plain number with no unit.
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

    private void render_event(OpenVPNService.EventMsg msg, boolean do_profile_cmd, boolean isrun, boolean right_now)
    {
        int flg = msg.flags;
        {
            if (msg.is_reflected(this))
                flg |= 0x20000;
        }
        // Any of these three conditions calls ui_setup with 0x10000 added and the override
        // profile, ahead of the thread-state checks.
        if (do_profile_cmd
                || (flg & 8) != 0
                || msg.profile_override != null)
            ui_setup(isrun, flg | 0x10000, msg.profile_override);
        else if (msg.res_id == R.string.core_thread_active)
            ui_setup(true, flg, null);
        else if (msg.res_id == R.string.core_thread_inactive)
            ui_setup(false, flg, null);

        if (msg.res_id == R.string.reconnecting
                || msg.res_id == R.string.wait
                || msg.res_id == R.string.pause) {
            // Stays set through reconnecting, wait and pause. Only connected, auth_failed or
            // tun_setup_failed clear it. Other events leave it as it is.
            reconnectingUiHold = true;
        } else if (msg.res_id == R.string.connected
                || msg.res_id == R.string.auth_failed
                || msg.res_id == R.string.tun_setup_failed) {
            reconnectingUiHold = false;
            // Also clears the displayed stats.
            if (msg.res_id == R.string.tun_setup_failed) {
                clear_stats();
            }
        }

        if (msg.res_id == R.string.tun_iface_create) {
            // right_now is true when render_last_event replays a stored event, so these dialogs
            // appear only for live events.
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
                // update is cleared before updater runs, so later connected events don't start it
                // again while update stays false.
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
            if (prefs.get_boolean("autostart_finish_on_connect", false)) {
                // The flag is checked again when the delayed task runs, so clearing
                // finish_on_connect within that second keeps the activity open.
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

    private void render_last_event()
    {
        boolean isrun = is_active();
        OpenVPNService.EventMsg msg = get_last_event();
        if (msg == null) {
            // Passes 65536, the same value as the 0x10000 added in render_event.
            if (n_profiles_loaded() <= 0)
                ui_setup(isrun, 65536, null);
            else {
                // When profiles exist but no event is stored, a synthetic disconnected event
                // drives the UI.
                msg = OpenVPNService.EventMsg.disconnected();
                render_event(msg, true, isrun, true);
            }
        } else {
            render_event(msg, true, isrun, true);
        }
        // Rendered after the main event so the profile-manage state is applied last.
        msg = get_last_event_prof_manage();
        if (msg != null) {
            render_event(msg, true, isrun, true);
        }
    }

    private String selected_profile_name()
    {
        OpenVPNService.ProfileList pl = profile_list();
        String ret = null;
        if (pl != null && pl.size() > 0) {
            // A single profile is chosen regardless of the preference. With several, the stored
            // ServerName is used even when it is empty. UNDEFINED_PROFILE is returned only when
            // there are no profiles.
            if (pl.size() == 1)
                ret = pl.get(0).get_name();
            else
                ret = sp.getString("ServerName", "");
        }
        return ret != null ? ret : "UNDEFINED_PROFILE";
    }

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
        // Cancelling first keeps only one pending task. The task reschedules itself, so stats
        // refresh every second until cancel_stats.
        cancel_stats();
        stats_timer_handler.postDelayed(stats_timer_task, 1000);
    }

    private void setStatusTextSmooth(final CharSequence text) {
        if (status_view == null) {
            return;
        }
        CharSequence current = status_view.getText();
        if (current != null && current.toString().contentEquals(text)) {
            return;
        }
        if (statusTextAnimator != null) {
            // Cancelling ends the running set before a new one is built, so two animations never
            // drive the same view properties at once.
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

        // Starts from the same 0.35 alpha and 0.96 scale the hide step ends on, so the text
        // doesn't jump when show begins.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(status_view, "alpha", 0.35f, 1.0f);
        ObjectAnimator growX = ObjectAnimator.ofFloat(status_view, "scaleX", 0.96f, 1.0f);
        ObjectAnimator growY = ObjectAnimator.ofFloat(status_view, "scaleY", 0.96f, 1.0f);
        AnimatorSet show = new AnimatorSet();
        show.playTogether(fadeIn, growX, growY);
        show.setDuration(170);
        show.setInterpolator(new DecelerateInterpolator());

        // The text is swapped only when hide finishes, 110 ms in, so the full change takes 110 +
        // 170 = 280 ms.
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
}
