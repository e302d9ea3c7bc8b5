// Stand-in for the mobile ads SDK's ad request: a plain value the app builds and passes to a load.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
