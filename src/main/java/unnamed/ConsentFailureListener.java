package unnamed;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

/** A failed consent info update: the error goes to the consent callback as a dismissed form. */
public class ConsentFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    private final ConsentInfoCallback callback;
    private final int mode;

    public ConsentFailureListener(ConsentInfoCallback callback, int mode) {
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError error) {
        if (mode == 0) {
            callback.onConsentFormDismissed(error);
        }
    }
}
