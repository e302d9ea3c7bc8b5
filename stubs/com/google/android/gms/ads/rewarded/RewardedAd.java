// Stand-in for the mobile ads SDK's rewarded ad (see FullScreenAd): it loads, and showing it grants the
// reward as if the video was watched.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {

    public static void load(Context context, String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback loadCallback) {
        answerLoad(adUnitId, () -> loadCallback.onAdLoaded(new RewardedAd()), loadCallback::onAdFailedToLoad);
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        showPosted(rewardListener == null ? null : () -> rewardListener.onUserEarnedReward(new RewardItem(1, "Reward")));
    }
}
