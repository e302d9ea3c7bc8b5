/*
 * Insets listener for the privacy dialog that holds two sets of base paddings, one for the root
 * view it is attached to and one for a separate sim layout view. On each dispatch it passes both
 * sets, the sim view and the insets to MainActivity.applyPrivacyInsetsListener and returns that
 * method's result, with no mode check.
 */
package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import net.lanlelio.vpn.MainActivity;

/** The privacy dialog's insets: root and sim layout paddings go to MainActivity's static method. */
public class SimLayoutInsets implements OnApplyWindowInsetsListener {
    /**
     * Not the view the listener is set on; its own base paddings are the simPad fields, kept apart
     * from the root's pad fields.
     */
    private final View simLayout;
    private final int padL, padT, padR, padB;
    private final int simPadL, simPadT, simPadR, simPadB;

    public SimLayoutInsets(View simLayout, int padL, int padT, int padR, int padB,
                           int simPadL, int simPadT, int simPadR, int simPadB) {
        this.simLayout = simLayout;
        this.padL = padL;
        this.padT = padT;
        this.padR = padR;
        this.padB = padB;
        this.simPadL = simPadL;
        this.simPadT = simPadT;
        this.simPadR = simPadR;
        this.simPadB = simPadB;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View root, WindowInsetsCompat insets) {
        return MainActivity.applyPrivacyInsetsListener(padL, padT, padR, padB,
                simLayout, simPadL, simPadT, simPadR, simPadB, root, insets);
    }
}
