/*
 * Window-insets listener that, when built with mode 0, hands its fixed base paddings and the two
 * add flags to MainActivity.applyInsetsListener on every dispatch and returns whatever that
 * returns. Any other mode passes the insets on unchanged, so the view's padding is never touched.
 */
package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import net.lanlelio.vpn.MainActivity;

/** A view padded by the system bars (mode 0): the paddings go to MainActivity.applyInsetsListener. */
public class BottomSheetInsets implements OnApplyWindowInsetsListener {
    private final int left, top, right, bottom;
    /**
     * Passed along as given; what they change is decided inside applyInsetsListener, not here.
     */
    private final boolean addTop, addBottom;
    private final int mode;

    public BottomSheetInsets(int left, int top, boolean addTop, int right, int bottom,
                             boolean addBottom, int mode) {
        this.left = left;
        this.top = top;
        this.addTop = addTop;
        this.right = right;
        this.bottom = bottom;
        this.addBottom = addBottom;
        this.mode = mode;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        if (mode != 0) {
            return insets;
        }
        return MainActivity.applyInsetsListener(left, top, addTop, right, bottom, addBottom, view, insets);
    }
}
