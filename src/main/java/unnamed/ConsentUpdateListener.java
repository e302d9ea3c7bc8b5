package unnamed;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import net.lanlelio.vpn.MainActivity;

/**
 * With (MainActivity, ConsentInfoCallback): the consent info was updated, so the consent form is
 * shown if required and its dismissal goes to the callback. With (RewardAdApi, MainActivity): the
 * rewarded video was watched, so the app's reward hours go to the activity.
 */
public class ConsentUpdateListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener,
        OnUserEarnedRewardListener {
    private final MainActivity activity;
    private final ConsentInfoCallback consentCallback;
    private final RewardAdApi rewardAdApi;

    public ConsentUpdateListener(MainActivity activity, ConsentInfoCallback consentCallback) {
        this.activity = activity;
        this.consentCallback = consentCallback;
        this.rewardAdApi = null;
    }

    public ConsentUpdateListener(RewardAdApi rewardAdApi, MainActivity activity) {
        this.activity = activity;
        this.consentCallback = null;
        this.rewardAdApi = rewardAdApi;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, consentCallback);
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        rewardAdApi.grantReward(activity);
    }
}
