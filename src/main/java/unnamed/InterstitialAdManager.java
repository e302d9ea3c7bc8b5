package unnamed;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import net.lanlelio.vpn.MainApplication;
import net.lanlelio.vpn.R;

/** The full-screen ad of FREE users. The ad unit is the "Inter" setting, else admobInter. */
public class InterstitialAdManager {
    public InterstitialAd interstitialAd;
    private final Activity activity;

    public InterstitialAdManager(Activity activity) {
        this.activity = activity;
    }

    /** Loads an ad into interstitialAd; shows it at once when showWhenLoaded. */
    public void loadAd(final boolean showWhenLoaded) {
        String unitId = MainApplication.getSharedPreferences()
                .getString("Inter", activity.getString(R.string.admobInter));
        InterstitialAd.load(activity, unitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                if (showWhenLoaded) show(false);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
            }
        });
    }

    /** show(true). */
    public void show() {
        show(true);
    }

    /**
     * Shows the held ad, loading the next one after it closes when reload is set; with no ad held,
     * loads one and shows it once loaded.
     */
    public void show(final boolean reload) {
        final InterstitialAd ad = interstitialAd;
        if (ad == null) {
            loadAd(true);
            return;
        }
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // An ad shows once.
                if (interstitialAd == ad) interstitialAd = null;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                if (reload) loadAd(false);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                if (interstitialAd == ad) interstitialAd = null;
            }
        });
        ad.show(activity);
    }
}
