// Stand-in for the VPN engine's preference helper: written from MainActivity's calls. Plain
// settings and per-profile settings, stored in the SharedPreferences it is given.
package net.openvpn.openvpn;

import android.content.SharedPreferences;

public class PrefUtil {
    private final SharedPreferences sp;

    public PrefUtil(SharedPreferences sp) {
        this.sp = sp;
    }

    /** The stored string, or null. */
    public String get_string(String key) {
        return sp.getString(key, null);
    }

    public void set_string(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public boolean get_boolean(String key, boolean default_value) {
        return sp.getBoolean(key, default_value);
    }

    /** The string stored for profile under key, or null. */
    public String get_string_by_profile(String profile, String key) {
        return sp.getString(by_profile(profile, key), null);
    }

    public void set_string_by_profile(String profile, String key, String value) {
        sp.edit().putString(by_profile(profile, key), value).apply();
    }

    public boolean get_boolean_by_profile(String profile, String key, boolean default_value) {
        return sp.getBoolean(by_profile(profile, key), default_value);
    }

    public void set_boolean_by_profile(String profile, String key, boolean value) {
        sp.edit().putBoolean(by_profile(profile, key), value).apply();
    }

    /** Key of a per-profile setting, e.g. "profile.SG [VIP] 1.username". */
    private static String by_profile(String profile, String key) {
        return "profile." + profile + "." + key;
    }
}
