package net.lanlelio.vpn.time;

import android.content.Context;
import android.content.SharedPreferences;

import net.lanlelio.vpn.MainApplication;
import net.lanlelio.vpn.db.DataBaseHelper;

/**
 * The FREE time figures: the server's limit and bonus (hours, kept in the app's settings) and the
 * remaining time (seconds, row "1" of the remaining_time table).
 */
public class TimePref {
    static final String TABLE = "remaining_time";
    private static final String KEY_LIMIT = "limitTime";
    private static final String KEY_BONUS = "bonusTime";

    private final Context context;

    public TimePref(Context context) {
        this.context = context;
    }

    /** Most hours the remaining time may hold; 0 when the server gave none. */
    public int getLimit() {
        return prefs().getInt(KEY_LIMIT, 0);
    }

    /** Hours one rewarded video adds; 0 when the server gave none. */
    public int getBonus() {
        return prefs().getInt(KEY_BONUS, 0);
    }

    /** Remaining FREE time in seconds; 0 when none is stored. */
    public long getTime() {
        try {
            return Long.parseLong(new DataBaseHelper(context, TABLE).getData().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    void setLimit(int hours) {
        prefs().edit().putInt(KEY_LIMIT, hours).apply();
    }

    void setBonus(int hours) {
        prefs().edit().putInt(KEY_BONUS, hours).apply();
    }

    void setTime(long seconds) {
        DataBaseHelper db = new DataBaseHelper(context, TABLE);
        if (db.isExist("1")) {
            db.updateData(String.valueOf(seconds));
        } else {
            db.insertData(String.valueOf(seconds));
        }
    }

    private static SharedPreferences prefs() {
        return MainApplication.getSharedPreferences();
    }
}
