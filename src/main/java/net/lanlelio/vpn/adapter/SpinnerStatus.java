/*
 * Supplies spinner rows from a list of status strings, each row showing a name plus a FREE, VIP or
 * default icon. getView and getDropDownView follow the same steps and differ only in the row
 * background. The icon keyword comes from the "icon" field at the same index of the JSON array
 * saved under statusArray in the default shared preferences. It falls back to the row's own text
 * when that array has no usable entry at that index. Rows are reused through a ViewHolder kept in
 * the view's tag.
 */
package net.lanlelio.vpn.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.lanlelio.vpn.MainApplication;
import net.lanlelio.vpn.R;

import org.json.JSONArray;
import org.json.JSONException;

public class SpinnerStatus extends BaseAdapter {
    private SharedPreferences pref = MainApplication.getDefSharedPreferences();
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * May be null; getCount then reports 0 and getItem returns "".
     */
    private ArrayList<String> mData;

    public SpinnerStatus(Context context, ArrayList<String> data) {
        this.mInflater = LayoutInflater.from(context);
        mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        if (this.mData != null) {
            return this.mData.size();
        }
        return 0;
    }

    @Override
    public String getItem(int position) {
        // Out-of-range positions or missing data yield "" instead of an exception, which gives a
        // blank name and the default icon.
        if (this.mData == null || position < 0 || position >= this.mData.size()) {
            return "";
        }
        return this.mData.get(position);
    }

    @Override
    public View getDropDownView(int position, View recycle, ViewGroup parent) {
        ViewHolder viewHolder;
        if (recycle == null) {
            viewHolder = new ViewHolder();
            recycle = this.mInflater.inflate(R.layout.spinitem, parent, false);
            viewHolder.name = recycle.findViewById(R.id.name);
            viewHolder.logo = recycle.findViewById(R.id.logo);
        } else if (recycle.getTag() instanceof ViewHolder) {
            viewHolder = (ViewHolder) recycle.getTag();
        } else {
            viewHolder = new ViewHolder();
            viewHolder.name = recycle.findViewById(R.id.name);
            viewHolder.logo = recycle.findViewById(R.id.logo);
        }
        recycle.setBackgroundResource(R.drawable.spinner_popup_row);
        String status = this.getItem(position);
        try {
            // The preference array is parsed on every call. A missing entry, a non-object entry or
            // an absent icon key throws JSONException, and status keeps the item text.
            status = (new JSONArray(pref.getString("statusArray", "[]"))).getJSONObject(position).getString("icon");
        } catch (JSONException e) {
        }

        int resId;
        // FREE takes priority over VIP, and each matches only three forms, such as FREE, Free or
        // free. "Free VIP" picks free, "VIP" picks vip, and "fREE" or "Basic" picks main_icon.
        if (!status.contains("FREE") && !status.contains("Free") && !status.contains("free")){
            resId = (!status.contains("VIP") && !status.contains("Vip") && !status.contains("vip"))
                    ? R.drawable.main_icon : R.drawable.vip;
        }else{
            resId = R.drawable.free;
        }

        viewHolder.name.setText(this.getItem(position));
        viewHolder.logo.setImageResource(resId);
        // Storing the holder lets the next bind of this view skip the child lookups.
        recycle.setTag(viewHolder);
        return recycle;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View recycle, ViewGroup parent) {
        ViewHolder viewHolder;
        if (recycle == null) {
            viewHolder = new ViewHolder();
            recycle = this.mInflater.inflate(R.layout.spinitem, parent, false);
            viewHolder.name = recycle.findViewById(R.id.name);
            viewHolder.logo = recycle.findViewById(R.id.logo);
        } else if (recycle.getTag() instanceof ViewHolder) {
            viewHolder = (ViewHolder) recycle.getTag();
        } else {
            viewHolder = new ViewHolder();
            viewHolder.name = recycle.findViewById(R.id.name);
            viewHolder.logo = recycle.findViewById(R.id.logo);
        }
        recycle.setBackgroundResource(android.R.color.transparent);
        String status = this.getItem(position);

        try {
            status = (new JSONArray(pref.getString("statusArray", "[]"))).getJSONObject(position).getString("icon");
        } catch (JSONException e) {
        }

        int resId;
        if (!status.contains("FREE") && !status.contains("Free") && !status.contains("free")){
            resId = (!status.contains("VIP") && !status.contains("Vip") && !status.contains("vip"))
                    ? R.drawable.main_icon : R.drawable.vip;
        }else{
            resId = R.drawable.free;
        }

        viewHolder.name.setText(this.getItem(position));
        viewHolder.logo.setImageResource(resId);
        recycle.setTag(viewHolder);
        return recycle;
    }

    public class ViewHolder {
        ImageView logo;
        TextView name;
    }
}
