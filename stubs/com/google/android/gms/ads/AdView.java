// Stand-in for the mobile ads SDK's banner view: loading (on the main thread) fills it with a
// plain "Ad" label of the banner's height; an empty ad unit id loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    return;
                }
                TextView label = new TextView(getContext());
                label.setText("Ad");
                label.setGravity(Gravity.CENTER);
                int height = adSize != null ? adSize.getHeightInPixels(getContext())
                        : ViewGroup.LayoutParams.WRAP_CONTENT;
                removeAllViews();
                addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
        });
    }
}
