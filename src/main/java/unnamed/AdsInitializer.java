package unnamed;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.UserMessagingPlatform;

/** Starts the ad service at launch when consent from an earlier session already allows ads. */
public class AdsInitializer {

    public static void initialize(Activity activity) {
        if (UserMessagingPlatform.getConsentInformation(activity).canRequestAds()) {
            MobileAds.initialize(activity);
        }
    }
}
