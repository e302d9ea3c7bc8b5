package net.lanlelio.vpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import net.lanlelio.vpn.db.DataBaseHelper;
import net.lanlelio.vpn.model.Config;

/**
 * The manifest's application class. Holds the app's two preference files and the one Config for
 * the whole process.
 */
public class MainApplication extends Application {
    /** Topic of the table that holds the VIP credentials of the last connect. */
    private static final String CONNECT_DATA_TOPIC = "ConnectData";

    private static MainApplication instance;
    private static SharedPreferences sp;
    private static SharedPreferences defsp;
    private static Config utils;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sp = getSharedPreferences("MainApplication", MODE_PRIVATE);
        // The same file PreferenceManager.getDefaultSharedPreferences opens.
        defsp = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        utils = new Config(sp, defsp);
    }

    /** The app's own settings ("sp"): config, selections and the chosen connection's values. */
    public static SharedPreferences getSharedPreferences() {
        return sp;
    }

    /** The default preferences ("defsp"): status choice, privacy consent, reward hours. */
    public static SharedPreferences getDefSharedPreferences() {
        return defsp;
    }

    public static Config getUtils() {
        return utils;
    }

    /**
     * The table the VIP credentials are written to. Its row "1" is created empty on first use,
     * since the caller only updates it.
     */
    public static DataBaseHelper ConnectData() {
        DataBaseHelper helper = new DataBaseHelper(instance, CONNECT_DATA_TOPIC);
        if (!helper.isExist("1")) {
            helper.insertData("{}");
        }
        return helper;
    }

    /** The one Volley queue the app's requests share: each queue keeps its own dispatcher threads. */
    public static RequestQueue getRequestQueue() {
        if (instance.requestQueue == null) instance.requestQueue = Volley.newRequestQueue(instance);
        return instance.requestQueue;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
