/*
 * Fetches a config from the app's API in up to two POST rounds and reports the outcome through a
 * Listener. Construction sends the first round at once, a check request with isUpdate "false". If
 * the reply sets isUpdate, a second request follows with isUpdate "true"; it first obtains a Play
 * Integrity token when the reply asks for one and the gate is configured. A reply that needs no
 * further round stores its "a" value in shared preferences and hands its "config" string to
 * onCompleted, while JSON or network errors go to onCancelled.
 */
package net.lanlelio.vpn.async;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import net.lanlelio.vpn.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityUtil;

public class UpdateAsync {
    private Activity activity;
    private SharedPreferences sp;
    private Listener listener;
    private Context context;
    private String info = "";
    /**
     * Callbacks run from Volley's response delivery, and onCompleted may receive "" when the reply
     * has no config.
     */
    public interface Listener {
        void onCompleted(String config);
        void onCancelled(String message);
    }

    /**
     * The fields are set before the request is sent, because postDataUsingVolley is the last step
     * here and its callbacks use them.
     */
    public UpdateAsync(Activity activity, Listener listener, String info){
        this.info = info;
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.listener = listener;
        this.sp = MainApplication.getSharedPreferences();
        postDataUsingVolley();
    }

    /**
     * Both rounds send the same fields and differ only in isUpdate. versionFile carries the stored
     * CurrentConfigVersion, which is 0 if it was never saved.
     */
    private Map<String, String> buildUpdateParams(boolean isUpdate) {
        Map<String, String> params = new HashMap<>();
        params.put("array", this.info);
        params.put("versionCode", this.getpkName( "PkCode"));
        params.put("versionFile", ""+ this.sp.getInt("CurrentConfigVersion",0));
        params.put("packageName", this.getpkName( "PkName"));
        params.put("CheckSign", ActivityUtil.getSignature(activity));
        params.put("isUpdate", isUpdate ? "true" : "false");
        params.put("androidID", this.getAndroidId());
        params.put("sdkVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
        return params;
    }

    private String getAndroidId(){
         String androidId = "";
        try {
            String value = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (value != null) {
                androidId = value;
            }
        } catch (Exception e) {
        }
        return androidId;
    }

    /**
     * Returns the package name for "PkName" and the versionCode for "PkCode". Any other key, or a
     * failed package lookup, gives "".
     */
    private String getpkName(String name){
        Object result = null;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
             if(name.equals("PkName")) result = packageInfo.packageName;
             else if(name.equals("PkCode")) result = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return result==null?"":result.toString();
    }

    private void postCheckRequest() {
        Map<String, String> params = buildUpdateParams(false);
        postConfigRequest(params, "", "", true);
    }

    private void postConfigRequest(final Map<String, String> baseParams,
                                   final String integrityToken,
                                   final String requestHash,
                                   final boolean checkOnly) {
        // Every request goes through the app's one queue.
        RequestQueue queue = MainApplication.getRequestQueue();
        String URL = ActivityUtil.apiUrl;

        StringRequest request = new StringRequest(Request.Method.POST, URL,
            new Response.Listener<String>(){
                @SuppressLint("CommitPrefEdits")
                @Override
                public void onResponse(String response){
                    try {
                        JSONObject res = new JSONObject(response);
                        // checkOnly is true only on the first round, so an update flag in the
                        // second round's reply is treated as final and no third round starts.
                        if (checkOnly && res.optBoolean("isUpdate", false)) {
                            postUpdateRequest(res.optBoolean("PlayIntegrity", false));
                            return;
                        }
                        try {
                            // A reply without "a" leaves the stored value unchanged and still
                            // completes.
                            sp.edit().putString("a", res.getString("a")).apply();
                        }catch (JSONException ignored){ }

                        String config = res.optString("config", "");
                        if(listener!= null) listener.onCompleted(config);

                    } catch (JSONException jsone) {
                        if(listener!= null) listener.onCancelled(jsone.getMessage() != null ? jsone.getMessage() : "Invalid response");
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(listener!= null) listener.onCancelled(error.getMessage() != null ? error.getMessage() : error.toString());
                }
            }
        ) {
            @Override
            public Map<String, String> getParams(){
                // Copies baseParams so that adding the token never changes the shared map. The
                // token fields are sent only when a non-empty token was given.
                Map<String, String> params = new HashMap<>(baseParams);
                if (integrityToken != null && integrityToken.length() > 0) {
                    params.put("playIntegrityToken", integrityToken);
                    params.put("playIntegrityRequestHash", requestHash == null ? "" : requestHash);
                }
                return params;
            }
        };

        queue.add(request);
    }

    private void postDataUsingVolley() {
        postCheckRequest();
    }

    private void postUpdateRequest(boolean requirePlayIntegrity) {
        final Map<String, String> params = buildUpdateParams(true);
        // When integrity is required but the gate is not configured, the update request goes out
        // without a token.
        if (requirePlayIntegrity && net.lanlelio.vpn.security.PlayIntegrityGate.isConfigured()) {
            net.lanlelio.vpn.security.PlayIntegrityGate.requestConfigToken(activity, params,
                    new net.lanlelio.vpn.security.PlayIntegrityGate.TokenCallback() {
                        @Override
                        public void onReady(String token, String requestHash) {
                            postConfigRequest(params, token, requestHash, false);
                        }

                        @Override
                        public void onError(String message) {
                            if(listener != null) {
                                listener.onCancelled(message == null ? "Play Integrity failed" : message);
                            }
                        }
                    });
        } else {
            postConfigRequest(params, "", "", false);
        }
    }

    public void showToast(String toast){Toast.makeText(context,toast, Toast.LENGTH_LONG).show();}
}
