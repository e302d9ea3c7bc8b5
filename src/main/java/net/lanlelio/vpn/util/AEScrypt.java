package net.lanlelio.vpn.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The config's encryption: Base64 of a 16-byte IV followed by AES/CBC/PKCS5Padding ciphertext of
 * the UTF-8 text; the AES-256 key is the SHA-256 of the key string (see ActivityUtil.getKey).
 */
public class AEScrypt {

    /** Throws when data is not text encrypted this way with this key. */
    public static String decrypt(String data, String key) throws Exception {
        byte[] raw = Base64.decode(data, Base64.DEFAULT);
        if (raw.length <= 16) {
            throw new IllegalArgumentException("Not encrypted data");
        }
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(raw, 0, 16)));
        return new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
    }
}
