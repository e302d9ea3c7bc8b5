// Stand-in for the consent service's form type: only its dismissal listener is used.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** error is null when the form step ended normally. */
        void onConsentFormDismissed(FormError error);
    }
}
