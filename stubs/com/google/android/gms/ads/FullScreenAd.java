// Stand-in for what the mobile ads SDK's interstitial and rewarded ads share: a load answers on the main
// thread (an empty ad unit id fails, any other loads); a show, on the main thread, calls "shown", grants the
// reward where there is one (the video counts as watched), then "dismissed"; a second show of the same ad fails.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public abstract class FullScreenAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    protected static void answerLoad(final String adUnitId, final Runnable loaded, final Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                failed.accept(new LoadAdError(1, "Invalid request: no ad unit id", AdError.DOMAIN));
            } else {
                loaded.run();
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Posted, so a callback set right after show() is the one called. */
    protected void showPosted(final Runnable reward) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback cb = callback;
            if (shown) {
                if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown", AdError.DOMAIN));
                return;
            }
            shown = true;
            if (cb != null) cb.onAdShowedFullScreenContent();
            if (reward != null) reward.run();
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
