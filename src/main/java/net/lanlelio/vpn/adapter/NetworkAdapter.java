/*
 * Adapts a list of JSON network entries into spinner rows, one row per entry, each with a name, an
 * optional HTML info line and an operator icon. getView and getDropDownView both hand off to view
 * and differ only in the drop flag: dropdown rows get the popup row background, and the closed
 * spinner gets a transparent one. Each row reads Name, Info and Icon from its item, with fallbacks
 * when a key or the whole item is missing.
 */
package net.lanlelio.vpn.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.lanlelio.vpn.R;

import org.json.JSONObject;

public class NetworkAdapter extends ArrayAdapter<JSONObject> {

    public NetworkAdapter(Context context, ArrayList<JSONObject> objArr) {
        super(context, R.layout.layout_spinner_networks, objArr);
    }


    @Override
    public View getDropDownView(int position, View recycle, ViewGroup parent) {
        return this.view(position, recycle, parent, true);
    }

    @Override
    public View getView(int position, View recycle, ViewGroup parent) {
        return this.view(position, recycle, parent, false);
    }

    public void setIcon(ImageView icon, int id) {
        icon.setImageResource(id);
    }

    public View view(int position, View recycle, ViewGroup parent, boolean drop) {
        // A fresh row is inflated on every call, and the recycle view passed in is not reused.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_spinner_networks, parent, false);

        String title;
        String info;
        String type;
        layout.setBackgroundResource(drop ? R.drawable.spinner_popup_row : android.R.color.transparent);
        ImageView image = layout.findViewById(R.id.networkImage);
        TextView tname = layout.findViewById(R.id.networkName);
        TextView tinfo = layout.findViewById(R.id.networkInfo);
        TextView tmod = layout.findViewById(R.id.networkTunType);
        JSONObject objNet = getItem(position);
        try {
            title = objNet != null ? objNet.optString("Name", "Unknown") : "Unknown";
            info = objNet != null ? objNet.optString("Info", "") : "";
            type = objNet != null ? objNet.optString("Icon", "Default") : "Default";

            tname.setText(title);
            tmod.setText("");
            // Info is rendered as HTML, and the line is made visible only when Info is non-empty;
            // an empty Info leaves the view as the layout defines it.
            if (!info.isEmpty()) {
                tinfo.setVisibility(View.VISIBLE);
                tinfo.setText(Html.fromHtml(info));
            }
            // Icon matches are case-sensitive and accept either the full name or its first letter.
            // "Ais" or "A" picks ais, while "ais", "Default" or any other value keeps direct.
            int icon = R.drawable.direct;
            if (type.equals("My") || type.equals("M")) {
                icon = R.drawable.my;
            } else if (type.equals("Umobile") || type.equals("U")) {
                icon = R.drawable.umobile;
            } else if (type.equals("Ais") || type.equals("A")) {
                icon = R.drawable.ais;
            } else if (type.equals("True") || type.equals("T")) {
                icon = R.drawable.ic_true;
            } else if (type.equals("Dtac") || type.equals("D")) {
                icon = R.drawable.dtac;
            }
            setIcon(image, icon);
            return layout;
        } catch (Exception e) {
            tname.setText("Unknown");
            tinfo.setText("");
            tmod.setText("");
            setIcon(image, R.drawable.direct);
            return layout;
        }
    }
}
