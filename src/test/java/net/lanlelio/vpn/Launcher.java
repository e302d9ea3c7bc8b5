/*
 * Starts the stub servers, launches MainActivity, pumps 5 seconds for start-up and its config
 * update, then prints the visible view tree of the screen and of each dialog still showing, so the
 * resulting state can be read from the test output. host.stop() runs in finally so the servers
 * close even when a step throws.
 */
package net.lanlelio.vpn;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): the stub servers, the app launched in Robolectric, start-up with its automatic config
 * update, then what the screen shows. No assertions.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().startServers();
        try {
            MainActivity activity = host.launch();
            host.pump(5000);
            print(activity.getWindow().getDecorView(), "");
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("dialog:");
                    print(dialog.getWindow().getDecorView(), "");
                }
            }
        } finally {
            host.stop();
        }
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A spinner prints its adapter items on one line with the selected one marked [*], and its
        // own child views are not walked.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            StringBuilder items = new StringBuilder();
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                items.append(i == spinner.getSelectedItemPosition() ? " [*] " : " [ ] ")
                        .append(label(spinner.getAdapter().getItem(i)));
            }
            System.out.println(indent + "spinner " + name(view) + ":" + items);
            return;
        }
        // Only TextViews holding text are printed; EditText and Button count as TextViews here.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + name(view) + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String label(Object item) {
        return item instanceof JSONObject ? ((JSONObject) item).optString("Name") : String.valueOf(item);
    }

    private static String name(View view) {
        // getResourceEntryName throws for an id with no resource entry, so the class name is
        // printed in that case too.
        if (view.getId() == View.NO_ID) return view.getClass().getSimpleName();
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            return view.getClass().getSimpleName();
        }
    }
}
