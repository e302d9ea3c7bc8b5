// Stand-in for the VPN engine's saved-password store: written from MainActivity's calls. Keeps
// each password by type and profile name in the SharedPreferences it is given.
package net.openvpn.openvpn;

import android.content.SharedPreferences;

public class PasswordUtil {
    private final SharedPreferences sp;

    public PasswordUtil(SharedPreferences sp) {
        this.sp = sp;
    }

    /** The saved password, or null. */
    public String get(String type, String name) {
        return sp.getString(key(type, name), null);
    }

    public void set(String type, String name, String password) {
        sp.edit().putString(key(type, name), password).apply();
    }

    public void remove(String type, String name) {
        sp.edit().remove(key(type, name)).apply();
    }

    /** e.g. "pwd.auth.SG [VIP] 1". */
    private static String key(String type, String name) {
        return "pwd." + type + "." + name;
    }
}
