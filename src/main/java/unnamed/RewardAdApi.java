package unnamed;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import net.lanlelio.vpn.MainApplication;
import net.lanlelio.vpn.R;
import net.lanlelio.vpn.time.TimeAPI;
import net.lanlelio.vpn.time.TimePref;

/**
 * The rewarded video that adds FREE hours. The ad unit is the "Reward" setting, else admobReward.
 * The hours granted are the app's own figure: the server's bonus, else the "reward" preference.
 */
public class RewardAdApi {
    public RewardedAd rewardedAd;
    public Activity activity;

    public RewardAdApi(Activity activity) {
        this.activity = activity;
    }

    /**
     * Tells the listener onLoad, then onAdLoaded(true) or onFailedToLoad (the message when the
     * user asked to watch, "NO" for a load in the background). A held ad is not loaded again.
     */
    public void loadRewardedAd(final boolean showWhenLoaded, final TimeAPI.AdListener listener) {
        if (rewardedAd != null) {
            listener.onAdLoaded(true);
            if (showWhenLoaded) show(listener);
            return;
        }
        listener.onLoad();
        String unitId = MainApplication.getSharedPreferences()
                .getString("Reward", activity.getString(R.string.admobReward));
        RewardedAd.load(activity, unitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // An ad shows once.
                        if (rewardedAd == ad) rewardedAd = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        if (rewardedAd == ad) rewardedAd = null;
                        listener.onFailedToLoad(String.valueOf(adError.getMessage()));
                    }
                });
                listener.onAdLoaded(true);
                if (showWhenLoaded) show(listener);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                rewardedAd = null;
                listener.onFailedToLoad(showWhenLoaded ? String.valueOf(loadAdError.getMessage()) : "NO");
            }
        });
    }

    private void show(final TimeAPI.AdListener listener) {
        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                grantReward(listener);
            }
        });
    }

    /** The video was watched: the listener gets the app's reward hours, not the ad's amount. */
    void grantReward(TimeAPI.AdListener listener) {
        int hours = new TimePref(activity).getBonus();
        if (hours <= 0) {
            hours = MainApplication.getDefSharedPreferences().getInt("reward", 12);
        }
        listener.onRewarded(hours);
    }
}
