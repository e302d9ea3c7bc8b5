package net.lanlelio.vpn.security;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Play Integrity token for the config update request. Configured only when the Java system
 * property "lanlelio.playIntegrityProject" names a Google Cloud project number; the token then
 * comes from the Play Integrity library and is bound to the request by its nonce.
 */
public class PlayIntegrityGate {
    private static final String PROJECT_PROPERTY = "lanlelio.playIntegrityProject";

    public interface TokenCallback {
        void onReady(String token, String requestHash);

        void onError(String message);
    }

    public static boolean isConfigured() {
        return projectNumber() > 0;
    }

    /**
     * Asks Play Integrity for a token whose nonce is the SHA-256 of params (see digest);
     * the hash goes back with the token. Any failure reaches onError.
     */
    public static void requestConfigToken(Activity activity, Map<String, String> params, final TokenCallback callback) {
        try {
            final byte[] digest = digest(params);
            final String requestHash = hex(digest);
            IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                    .setNonce(Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
                    .setCloudProjectNumber(projectNumber())
                    .build();
            IntegrityManagerFactory.create(activity.getApplicationContext())
                    .requestIntegrityToken(request)
                    .addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
                        @Override
                        public void onSuccess(IntegrityTokenResponse response) {
                            callback.onReady(response.token(), requestHash);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            callback.onError(e.getMessage());
                        }
                    });
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }
    }

    /**
     * SHA-256 of the entries sorted by key, written "key=value" and joined by "&"; the request
     * hash is its lower-case hex.
     */
    private static byte[] digest(Map<String, String> params) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static long projectNumber() {
        try {
            return Long.parseLong(System.getProperty(PROJECT_PROPERTY, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
