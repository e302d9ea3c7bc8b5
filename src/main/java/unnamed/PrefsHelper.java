package unnamed;

import android.content.SharedPreferences;

/** Small preference and text helpers. */
public class PrefsHelper {

    public static void removeKey(SharedPreferences prefs, String key) {
        prefs.edit().remove(key).apply();
    }

    /** before + number + after, e.g. ("พร้อมใช้งาน ", 3, " เซิร์ฟเวอร์"). */
    public static String concat(String before, int number, String after) {
        return before + number + after;
    }
}
