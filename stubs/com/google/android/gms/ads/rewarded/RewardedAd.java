// Stand-in for the mobile ads SDK's rewarded ad: a load answers on the main thread (an empty ad
// unit id fails, any other loads); showing, on the main thread, calls "shown", grants the reward
// (the video counts as watched), then "dismissed"; a second show of the same ad fails.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    loadCallback.onAdFailedToLoad(new LoadAdError(1, "Invalid request: no ad unit id", AdError.DOMAIN));
                } else {
                    loadCallback.onAdLoaded(new RewardedAd(adUnitId));
                }
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        // Posted, so a callback set right after show() is the one called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback cb = callback;
                if (shown) {
                    if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown", AdError.DOMAIN));
                    return;
                }
                shown = true;
                if (cb != null) cb.onAdShowedFullScreenContent();
                if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem(1, "Reward"));
                if (cb != null) cb.onAdDismissedFullScreenContent();
            }
        });
    }
}
