/*
 * Dismissal listener for the privacy options form that passes the FormError, which UMP leaves null
 * when the form closed without error, to MainActivity.forwardPrivacyFormError. It does so only
 * when built with mode 1; other modes drop it.
 */
package unnamed;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

import net.lanlelio.vpn.MainActivity;

/** The privacy options form's answer (mode 1) goes to MainActivity. */
public class PrivacyOptionsFormListener implements ConsentForm.OnConsentFormDismissedListener {
    private final MainActivity activity;
    private final int mode;

    public PrivacyOptionsFormListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onConsentFormDismissed(FormError error) {
        if (mode == 1) {
            MainActivity.forwardPrivacyFormError(activity, error);
        }
    }
}
