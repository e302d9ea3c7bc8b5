package net.lanlelio.vpn;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.ump.UserMessagingPlatform;
import net.lanlelio.vpn.db.DataBaseHelper;
import net.lanlelio.vpn.model.Config;
import net.lanlelio.vpn.model.StatusChangeListener;
import net.lanlelio.vpn.service.InjectionService;
import net.lanlelio.vpn.time.TimeAPI;
import net.lanlelio.vpn.ui.ProxySettings;
import net.openvpn.openvpn.OpenVPNClientBase;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityCallback;
import unnamed.NotificationChannelHelper;
import unnamed.AlertDialogBuilder;
import unnamed.InterstitialAdManager;
import unnamed.PrivacyOptionsFormListener;
import unnamed.GoogleMobileAdsConsentManager;

public class MainActivity extends OpenVPNClientBase implements StatusChangeListener, View.OnClickListener, InjectionService.ByteCountListener, TimeAPI.AdListener, ActivityCallback, TextView.OnEditorActionListener {
    private static Context context;
    private static TimeAPI timeAPI;
    private static SharedPreferences sp, defsp;
    private static InterstitialAdManager mInter;
    private static Config utils;
    private TextView status_view;
    private Dialog privacyDialog;
    private BottomSheetDialog bottomSheetDialog;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    public void privacy() {
        // Dismisses a dialog that is already open, so reopening the privacy screen never stacks
        // two dialogs.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }

        privacyDialog = new Dialog(this, R.style.PauseDialog);
        privacyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        privacyDialog.setContentView(R.layout.privacy);

        Button active = privacyDialog.findViewById(R.id.active), close = privacyDialog.findViewById(R.id.close);

        // If the user has already consented, both buttons get relabelled: close becomes the
        // withdraw action and active only dismisses.
        if (defsp.getBoolean("privacy", false)) {
            close.setText("ถอนการยินยอม");
            active.setText("ปิด");
        }
        active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                privacyDialog.dismiss();
                // Only the first consent stores the flag and, after 200 ms, asks for a
                // battery-optimisation exemption. The request is skipped when the app is already
                // exempt.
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
                defsp.edit().putBoolean("privacy", false).apply();
                // The 100 ms delay lets the dialog dismiss before the home screen is launched and
                // the process exits.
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

        // The consent notice is appended only while the "privacy" flag is set.
        if (defsp.getBoolean("privacy", false)) {
            policy = policy + "<br><br><b>คุณได้ยินยอมนโยบายของเราแล้ว</b>";
        }

        TextView txt = privacyDialog.findViewById(R.id.text);
        txt.setText(Html.fromHtml(policy));
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        privacyDialog.show();
        setupPrivacyFullscreenDialog();
        // Making the dialog non-cancelable means back or an outside tap cannot close it. One of
        // the two buttons must be pressed.
        privacyDialog.setCancelable(false);

    }


    public void wifi(View view) {
        if (is_active()) {
            InterstitialAd mInterstitialAd = mInter.interstitialAd;
            if (mInterstitialAd == null) {
                // No ad is ready, so ProxySettings opens at once. A reload is requested only for
                // "FREE" status.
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
                        // The stored ad is cleared as soon as it shows, so the same interstitial
                        // is never shown twice.
                        mInter.interstitialAd = null;
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Intent intent = new Intent(getApplicationContext(), ProxySettings.class);
                        startActivity(intent);
                        mInter.loadAd(false);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Intent intent = new Intent(getApplicationContext(), ProxySettings.class);
                        startActivity(intent);
                    }
                });
            }
        } else {
            alert(this, "กรุณากดเชื่อมต่อก่อนแชร์ไวไฟ", "error");
        }

        // The bottom sheet is closed on every path, including when the VPN is not active.
        bottomSheetDialog.cancel();
    }

    private void show_status(String status) {
        // Status text is shown only when "VPNTunMod" is 0. Any message containing "Proxy error" is
        // collapsed to a fixed "Proxy Error".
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
        PrivacyOptionsFormListener listener = new PrivacyOptionsFormListener(this, 1);
        UserMessagingPlatform.showPrivacyOptionsForm(this, listener);
        bottomSheetDialog.cancel();
    }

    /**
     * Applies a server config object: the daily reset, time limits, ad unit ids and an optional
     * forced-update prompt. Each section fails on its own.
     */
    private void App(JSONObject obj) {
        try {
            // When the "Date" field differs from the local day, remaining time is reset to 0 and
            // the process is killed 200 ms later. If "Date" is missing, the JSONException is
            // swallowed and nothing is reset.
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

            // Both values share one try block. If "bonusTime" is missing, "limitTime" is not saved
            // either.
            timeAPI.saveBonus(obj.getInt("bonusTime"));
            timeAPI.saveLimit(obj.getInt("limitTime"));
        } catch (Exception ex) {

        }
        try {
            JSONObject getJsonObject = obj.getJSONObject("admob");
            // Each ad unit id has its own try block, so one missing key does not skip the others.
            // A missing "admob" object skips all four.
            try {
                sp.edit().putString("Banner", getJsonObject.getString("banner")).apply();
            } catch (Exception ex) {
            }
            try {
                sp.edit().putString("Inter", getJsonObject.getString("inter")).apply();
            } catch (Exception ex) {

            }
            try {
                sp.edit().putString("Reward", getJsonObject.getString("reward")).apply();
            } catch (Exception ex) {

            }
            sp.edit().putString("Open", getJsonObject.getString("open")).apply();

        } catch (Exception e) {

        }
        // If the package lookup fails, this stays 0, so any positive "VersionCode" brings up the
        // update dialog.
        int versionCode = 0;

        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            if (versionCode < obj.getInt("VersionCode")) {
                AlertDialogBuilder alert = new AlertDialogBuilder(this, R.style.AlertDialogTheme);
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
                // If "cancelButton" is absent, this throws before show(). The dialog is then
                // skipped and the exception message is toasted instead.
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
     * Posts a server announcement only when its "Version" is newer than the last one stored.
     */
    private void Notify(JSONObject obj) {

        try {
            // The version is stored before the notification is built, so each announcement version
            // is posted at most once, even if a later step throws.
            if (sp.getInt("Notify_version", 0) < obj.getInt("Version")) {
                sp.edit().putInt("Notify_version", obj.getInt("Version")).apply();
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(getApplicationContext());

                // From API 26 on, a notification without a channel is not shown, so the channel is
                // created first.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationChannelHelper.configureChannel(builder, getPackageName() + ".Icode");
                    createNotification(nm, getPackageName() + ".Icode");

                }

                // A missing "Title" falls back to the app name, and a missing "Text" falls back to
                // an empty string.
                builder.setContentTitle(obj.optString("Title", getString(R.string.app_name)))
                        .setContentText(obj.optString("Text", ""))
                        .setStyle(new Notification.BigTextStyle(builder).bigText(obj.optString("Text", "")).setBigContentTitle(obj.optString("Title", getString(R.string.app_name))).setSummaryText("Announcements"))
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification)).setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setShowWhen(true)
                        .setSmallIcon(R.drawable.main_icon);

                Notification notification = builder.getNotification();
                // Adding the version to a fixed base gives each announcement version its own
                // notification id, so a newer announcement is posted beside an older one instead
                // of replacing it.
                nm.notify(obj.optInt("Version", 0) + 4130, notification);
            }
        } catch (JSONException e) {

        }
    }

}
