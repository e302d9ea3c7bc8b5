package net.lanlelio.vpn.logger.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.lanlelio.vpn.R;

/**
 * The connection log. addLog keeps every line (HTML text) for the app's lifetime; the fragment
 * lists them in fragment_log and shows new lines while it is shown.
 */
public class LogFragment extends Fragment {
    private static final List<String> lines = new ArrayList<String>();
    /** The adapter of the shown fragment, null while none is shown. */
    private static ArrayAdapter<String> shownAdapter;

    /** Keeps line (HTML) and shows it if the log is on screen. Called on the main thread. */
    public static void addLog(String line) {
        lines.add(line);
        if (shownAdapter != null) {
            shownAdapter.notifyDataSetChanged();
        }
    }

    /** The lines kept so far, oldest first. */
    public static List<String> getLogs() {
        return new ArrayList<String>(lines);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_log, container, false);
        ListView logView = root.findViewById(R.id.logView);
        shownAdapter = new ArrayAdapter<String>(requireContext(), R.layout.layout_logtext, R.id.log_item_text, lines) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.log_item_text)).setText(Html.fromHtml(getItem(position)));
                return row;
            }
        };
        logView.setAdapter(shownAdapter);
        return root;
    }

    @Override
    public void onDestroyView() {
        shownAdapter = null;
        super.onDestroyView();
    }
}
