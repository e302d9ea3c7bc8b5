package net.lanlelio.vpn.time;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.Locale;

import unnamed.ActivityCallback;

/**
 * The FREE connection time. The remaining seconds live in the remaining_time table; while
 * connected they run down one per second and are saved each second, and at zero the VPN is
 * stopped. Only a rewarded video (addRewardTime) adds time.
 */
public class TimeAPI {

    /** What the rewarded-ad path reports (MainActivity implements it). */
    public interface AdListener {
        void onLoad();

        void onAdLoaded(Boolean isAvailable);

        void onFailedToLoad(String msg);

        void onRewarded(int hours);
    }

    /** The latest instance; a new one (the activity made again) ends the countdown of the old. */
    private static TimeAPI current;

    private final ActivityCallback callback;
    private final TimePref pref;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView view;
    private boolean connected;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Read back each second, so time zeroed or added meanwhile counts at once.
            long left = Math.max(0L, pref.getTime() - 1);
            pref.setTime(left);
            show(left);
            if (left > 0) {
                handler.postDelayed(this, 1000);
            } else {
                running = false;
                connected = false;
                callback.stopVpn();
            }
        }
    };

    public TimeAPI(Context context, ActivityCallback callback) {
        this.callback = callback;
        this.pref = new TimePref(context);
        if (current != null) {
            current.cancel();
        }
        current = this;
    }

    /**
     * Shows the remaining time in tv; connected, runs it down (at zero at once stops the VPN),
     * otherwise stops the countdown.
     */
    public void OpenApp(TextView tv, boolean connected) {
        this.view = tv;
        this.connected = connected;
        long left = pref.getTime();
        show(left);
        if (!connected) {
            cancel();
        } else if (left <= 0) {
            cancel();
            this.connected = false;
            callback.stopVpn();
        } else if (!running) {
            running = true;
            handler.postDelayed(tick, 1000);
        }
    }

    /** Shows the remaining time again and, while connected, keeps it running down. */
    public void start(TextView tv) {
        OpenApp(tv, connected);
    }

    /** Ends the countdown (status VIP). */
    public void stop() {
        connected = false;
        cancel();
    }

    /** Adds the rewarded hours, capped at the server's limit when it gave one, and shows them. */
    public void addRewardTime(int hours, TextView tv) {
        long left = pref.getTime() + hours * 3600L;
        int limit = pref.getLimit();
        if (limit > 0) {
            left = Math.min(left, limit * 3600L);
        }
        pref.setTime(left);
        view = tv;
        show(left);
    }

    public void saveBonus(int hours) {
        pref.setBonus(hours);
    }

    public void saveLimit(int hours) {
        pref.setLimit(hours);
    }

    private void cancel() {
        handler.removeCallbacks(tick);
        running = false;
    }

    private void show(long seconds) {
        if (view != null) {
            view.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    seconds / 3600, seconds / 60 % 60, seconds % 60));
        }
    }
}
