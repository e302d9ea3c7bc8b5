/*
 * Builds spinner rows for JSON server entries, each showing a name, a flag image from the app's
 * assets and an HTML status line. The status line comes from getOnlineText, which looks up the
 * server's Name first in the OnlineGroup store and then in the Online store. If both are blank it
 * falls back to the entry's ServerType, and finally to a fixed unlimited-use message. getView and
 * getDropDownView both call view, which only switches the row background on the drop flag.
 */
package net.lanlelio.vpn.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import net.lanlelio.vpn.R;
import net.lanlelio.vpn.db.DataBaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerAdapter extends ArrayAdapter<JSONObject> {

    public ServerAdapter(Context context, ArrayList<JSONObject> objArr) {
        super(context, R.layout.layout_spinner_servers, objArr);
    }

    /**
     * Opens the named DataBaseHelper store, reads its saved JSON only when record "1" exists, and
     * returns the "text" of the object keyed by the server name. For example, stored data
     * {"SG":{"text":"<b>5</b>"}} with serverName "SG" gives "<b>5</b>", while an unknown name or a
     * missing text gives "". JSON parse errors reach the caller; any other failure returns
     * whatever text was read so far, normally "".
     */
    private String getOnlineText(String dbName, String serverName) throws JSONException {
        String text = "";
        try {
            DataBaseHelper db = new DataBaseHelper(getContext(), dbName);
            if (!db.isExist("1")) return "";
            JSONObject root = new JSONObject(db.getData());
            JSONObject server = root.optJSONObject(serverName);
            if (server != null) {
                text = server.optString("text", "");
            }
        } catch (JSONException e) {
            // Rethrown so that view can tell a malformed store from an empty one and apply its own
            // fallback.
            throw e;
        } catch (Exception e) {
        }
        return text;
    }

    @Override
    public View getDropDownView(int position, View recycle, ViewGroup parent) {
        return this.view(position, recycle, parent, true);
    }

    @Override
    public View getView(int position, View recycle, ViewGroup parent) {
        return this.view(position, recycle, parent, false);
    }

    public View view(int position, View recycle, ViewGroup parent, boolean drop) {
        String noslot = "<font color=green>ไม่จำกัดจำนวนใช้งาน</font>";

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_spinner_servers, parent, false);
        layout.setBackgroundResource(drop ? R.drawable.spinner_popup_row : android.R.color.transparent);
        ImageView image = layout.findViewById(R.id.serverImage);
        TextView tname = layout.findViewById(R.id.serverName);
        TextView ttype = layout.findViewById(R.id.serverType);

        JSONObject objSv = getItem(position);
        try {

            // These defaults still let the row be drawn when the item is null: Name becomes
            // Unknown and Flag becomes AA.
            String title   = objSv != null ? objSv.optString("Name", "Unknown") : "Unknown";
            String flag_id = objSv != null ? objSv.optString("Flag", "AA")      : "AA";
            String typeRaw = objSv != null ? objSv.optString("ServerType", "")  : "";

            // default ของสถานะ online
            String typeText = typeRaw;

            try {
                // online-server-group
                typeText = getOnlineText("OnlineGroup", title);
                // Only a blank group text triggers the second lookup, so a server listed in both
                // stores shows its group text.
                if (typeText == null || typeText.trim().isEmpty()) {
                    // ถ้าไม่มี → online-server
                    typeText = getOnlineText("Online", title);
                }
            } catch (JSONException e) {
                // A JSON error leaves typeText as the raw ServerType or the group text already
                // read. A blank value falls back to the raw ServerType, then to the unlimited-use
                // message.
                if (typeText == null || typeText.trim().isEmpty()) {
                    typeText = typeRaw.trim().isEmpty() ? noslot : typeRaw;
                }
            }
            // Covers the no-exception case where both lookups came back blank: the raw ServerType
            // shows, else the unlimited-use message, so the status line is never empty.
            if (typeText == null || typeText.trim().isEmpty()) {
                typeText = typeRaw.trim().isEmpty() ? noslot : typeRaw;
            }
            ttype.setText(Html.fromHtml(typeText));

            tname.setText(title);

            // โหลด flag
            InputStream ims = null;
            try {
                // Flag IDs map directly to asset file names; for example, Flag "TH" loads
                // flag/TH.png. A missing file or a decode failure falls to the catch and shows
                // main_icon.
                ims = getContext().getAssets().open("flag/" + flag_id + ".png");
                Drawable obj_drw = Drawable.createFromStream(ims, null);
                image.setImageDrawable(obj_drw);
                if (ims != null) ims.close();
            } catch (Exception e) {
                image.setImageResource(R.drawable.main_icon);
            }

            return layout;

        } catch (Exception fatal) {
            // เผื่อกรณี error รุนแรกนอก try ข้างใน จะตกมาดวยนี้เสมอ
            tname.setText("Unknown");
            ttype.setText("");

            // fallback ไอคอนเดิม
            image.setImageResource(R.drawable.main_icon);

            return layout;
        }
    }
}
