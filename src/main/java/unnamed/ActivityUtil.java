package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;

/**
 * The app's addresses and the config key.
 *
 * apiUrl (config server) and expUrl (account-expiry server) default to the addresses the app
 * names; the Java system properties "lanlelio.apiUrl" and "lanlelio.expUrl", read when this class
 * loads, point them elsewhere (e.g. at the loopback stand-ins). adminPasscode, which unlocks the
 * admin tweak dialog, comes from the system property "lanlelio.adminPasscode" alone: without it
 * nothing unlocks the dialog.
 */
public class ActivityUtil {
    public static String apiUrl = System.getProperty("lanlelio.apiUrl",
            "https://vpn-service.example/update/file.php");
    public static String expUrl = System.getProperty("lanlelio.expUrl",
            "https://vpn-service.example/update/exp.php");
    public static String adminPasscode = System.getProperty("lanlelio.adminPasscode");

    public static final String FACEBOOK_URL = "https://www.facebook.com/";
    public static final String LINE_URL = "https://line.me/";
    public static final String shareText =
            "แอป VPN ใช้งานฟรี ดาวน์โหลดได้ที่ https://play.google.com/store/apps/details?id=net.lanlelio.vpn";

    /**
     * The key string the config (and the network list) is encrypted with:
     * packageName + "|" + getSignature(activity). The config server computes the same string from
     * the packageName and CheckSign fields the update request posts.
     */
    public static String getKey(Activity activity) {
        return activity.getPackageName() + "|" + getSignature(activity);
    }

    /**
     * SHA-256 of the first signing certificate, lower-case hex; "" when the package has none or
     * cannot be read.
     */
    public static String getSignature(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = info.signingInfo;
                if (signingInfo == null) return "";
                signatures = signingInfo.hasMultipleSigners()
                        ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
            } else {
                signatures = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) return "";
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
