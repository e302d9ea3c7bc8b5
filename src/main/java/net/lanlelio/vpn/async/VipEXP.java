/*
 * Shows an account's remaining time by posting the username, the app's version code and its
 * package name, then counting down on a TextView. The reply's "exp" value is multiplied by 1000
 * and run as a CountDownTimer that rewrites the text each second and shows an expired message at
 * the end. All state is static, so one countdown runs at a time across all instances. The
 * constructor stops any running countdown and sets the activity, which checkEXP needs before it
 * does anything. A reply without a numeric exp, or a request error, sets a fixed fallback text.
 */
package net.lanlelio.vpn.async;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.lanlelio.vpn.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityUtil;

public class VipEXP {
    private static Activity activity;
    private static final String api = ActivityUtil.expUrl;
    private static String pkname = "";
    private static int versionCode = 1;
    private static TextView tv;
    /**
     * Holds the running timer so that stop and a later check can cancel it; it is null when no
     * timer runs.
     */
    private static CountDownTimer countDown = null;
    public VipEXP(final Activity activity){
        stop();
        this.activity = activity;
    }

    public static void checkEXP(final String username, final TextView txt) {
        // Returns silently when no activity has been set yet or there is no view to update.
        if(activity==null||txt == null)return;
        // A new check ends the previous account's countdown, so it cannot write over this answer.
        stop();

        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            pkname = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        RequestQueue queue = MainApplication.getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, api,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String exp;
                        try {
                            exp = new JSONObject(response).getString("exp");
                        } catch (JSONException e) {
                            txt.setText("ตามจำนวนที่เช่า");
                            return;
                        }

                        long time;
                        try {
                            // exp is read as seconds, so "3600" gives a 3,600,000 ms countdown
                            // whose first ticks show about one hour.
                            time = Long.parseLong(exp) * 1000;
                        } catch (NumberFormatException nfe) {
                            txt.setText("ตามจำนวนที่เช่า");
                            return;
                        }

                        // Cancels any timer started by another reply in the meantime, so only one
                        // timer writes to a view.
                        if(countDown != null) countDown.cancel();
                        countDown = new CountDownTimer(time, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                txt.setText(format(millisUntilFinished));
                            }
                            @Override
                            public void onFinish() {
                                // Cleared so that a later stop finds no timer to cancel.
                                countDown = null;
                                txt.setText("บัญชีหมดอายุ");
                            }
                        };
                        countDown.start();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        txt.setText("ตามจำนวนที่เช่า");
                    }
                }) {
            @Override
            public Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("versionCode", ""+versionCode);
                params.put("packageName", pkname);
                params.put("username", username);
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds with Thai unit labels: 90,061,000
     * ms becomes "1วัน:01ชม:01นาที:01วิ".
     */
    private static String format(long time){
        return String.format(Locale.ENGLISH, "%d"+"วัน"+":%02d"+"ชม"+":%02d"+"นาที"+":%02d"+"วิ",
                TimeUnit.MILLISECONDS.toDays(time),
                TimeUnit.MILLISECONDS.toHours(time) % 24,
                TimeUnit.MILLISECONDS.toMinutes(time) % 60,
                TimeUnit.MILLISECONDS.toSeconds(time) % 60
        );
    }

    /**
     * Does nothing when no timer is running, so it can be called before any check.
     */
    public static void stop() {

        if(countDown != null) countDown.cancel();
        countDown = null;
    }

}
