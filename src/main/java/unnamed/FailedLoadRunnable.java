package unnamed;

import net.lanlelio.vpn.MainActivity;

/** Run on the UI thread: an ad failed to load (mode 9), its message goes to MainActivity. */
public class FailedLoadRunnable implements Runnable {
    private final int mode;
    private final MainActivity activity;
    private final String message;

    public FailedLoadRunnable(int mode, MainActivity activity, String message) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        if (mode == 9) {
            MainActivity.forwardFailedToLoad(activity, message);
        }
    }
}
