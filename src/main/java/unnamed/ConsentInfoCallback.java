package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

import net.lanlelio.vpn.MainActivity;

/**
 * Forwards to MainActivity by mode: 0 the app-update info, 1 the consent form dismissed (or the
 * consent info update failed), 2 the update state checked on resume.
 */
public class ConsentInfoCallback implements OnSuccessListener<AppUpdateInfo>,
        ConsentForm.OnConsentFormDismissedListener {
    private final MainActivity activity;
    private final int mode;

    public ConsentInfoCallback(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onSuccess(AppUpdateInfo info) {
        if (mode == 0) {
            MainActivity.forwardAppUpdateInfo(activity, info);
        } else if (mode == 2) {
            MainActivity.forwardAppUpdateState(activity, info);
        }
    }

    @Override
    public void onConsentFormDismissed(FormError error) {
        if (mode == 1) {
            MainActivity.forwardConsentFormError(activity, error);
        }
    }
}
