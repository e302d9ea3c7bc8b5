/*
 * Builds a form dialog in code for adding a new tweak entry, or editing an existing one, in a JSON
 * array stored through a DataBaseHelper. The constructor reads the whole array once and builds the
 * views. It fills the form with defaults or with the entry at position, depending on mode, and
 * wires SAVE to write the array back and then call MainActivity.refreshNetwork. Three mode radio
 * buttons decide which of the payload, SNI and host fields is shown and enabled, and the same
 * choice decides whose text is saved. Callers construct the object, which prepares the dialog, and
 * then call show.
 */
package net.lanlelio.vpn.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import net.lanlelio.vpn.MainActivity;
import net.lanlelio.vpn.R;
import net.lanlelio.vpn.db.DataBaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.material.textfield.TextInputEditText;
import androidx.appcompat.app.AlertDialog;

public class AddTweaksDialog {
	/**
	 * Used only inside the constructor to assemble alertDialog.
	 */
	private AlertDialog.Builder builder;
	/**
	 * Created at the end of the constructor; show only displays this one instance.
	 */
	private AlertDialog alertDialog;

	/**
	 * A mode of 0 adds a new entry and ignores position; any other mode edits the entry at
	 * position. Throws JSONException if the stored data is not a JSON array. In edit mode it also
	 * throws if position is out of range or the entry lacks Name, Payload, Sni, Direct or VPNMod,
	 * and then no dialog is built.
	 */
	public AddTweaksDialog(final Context context, final int position, final int mode) throws JSONException {
       // Create a new DataBaseHelper instance
        final DataBaseHelper db = new DataBaseHelper(context, "Network");

        // Retrieve data from the database
        final JSONArray payloads = new JSONArray(db.getData());
        

        // Set the layout parameters for the main layout
		LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
		);

        // Create the main UI elements
		final ScrollView scrollView = new ScrollView(context);
		final LinearLayout linearMain = new LinearLayout(context);

        // Set properties for the main linear layout
		linearMain.setOrientation(LinearLayout.VERTICAL);
		// View padding is given in pixels, not dp.
		linearMain.setPadding(30, 0, 30, 0);
		linearMain.setLayoutParams(layout_params);

        // Create input elements for the payload name
		final TextInputLayout nameLayout = new TextInputLayout(context);
		final TextInputEditText nameEdit = new TextInputEditText(context, null);
		nameEdit.setHint("Payload Name");
		nameEdit.setSingleLine(true);

        // Create a layout for the input elements of the payload
		final TextInputLayout payloadLayout = new TextInputLayout(context);
		final TextInputEditText payloadEdit = new TextInputEditText(context, null);
		// payloadEdit and the add-button image are both added to this layout further down.
		payloadLayout.setOrientation(LinearLayout.HORIZONTAL);
		payloadEdit.setHint("Payload");
		payloadEdit.setMaxLines(4);
		payloadEdit.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f
		));

        // Create an ImageView for the payload generator button
		ImageView imageView = new ImageView(context);
		imageView.setPadding(10, 30, 10, 0);
		imageView.setImageResource(android.R.drawable.ic_menu_add);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            6.0f
		));
		imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The generator is given payloadEdit itself, not a copy of its text.
                new PayloadGenerator(context, payloadEdit).show();
            }
		});

        // Create input elements for the SNI hostname
		final TextInputLayout sniLayout = new TextInputLayout(context);
		final TextInputEditText sniEdit = new TextInputEditText(context, null);
		sniEdit.setHint("SNI Hostname");
		sniEdit.setSingleLine(true);

        // Create input elements for the direct host
		final TextInputLayout directLayout = new TextInputLayout(context);
		final TextInputEditText directEdit = new TextInputEditText(context, null);
		directEdit.setHint("Payload Host");
		directEdit.setSingleLine(true);

        // Create a radio group for selecting VPN protocols
		final RadioGroup vpntype = new RadioGroup(context);
		vpntype.setOrientation(LinearLayout.HORIZONTAL);
		vpntype.setPadding(10, 20, 10, 0);
		vpntype.setLayoutParams(layout_params);

		final RadioButton vpnOvpn = new RadioButton(context);
		vpnOvpn.setText("OpenVPN");
		vpnOvpn.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f
		));

		// This button is hidden, disabled and has no text. Its checked state is never read on
		// save, which always writes VPNTunMod as 0.
		final RadioButton vpnTunnel = new RadioButton(context);
		vpnTunnel.setText("");
		vpnTunnel.setVisibility(View.GONE);
		vpnTunnel.setEnabled(false);
		vpnTunnel.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f
		));

        // Create a radio group for selecting VPN modes
		final RadioGroup vpnmodes = new RadioGroup(context);
		vpnmodes.setOrientation(LinearLayout.HORIZONTAL);
		vpnmodes.setPadding(10, 20, 10, 0);
		vpnmodes.setLayoutParams(layout_params);

		final RadioButton httpMode = new RadioButton(context);
		httpMode.setText("HTTP");
		httpMode.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f
		));

		final RadioButton sslMode = new RadioButton(context);
		sslMode.setText("SSL");
		sslMode.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f));

		final RadioButton directMode = new RadioButton(context);
		directMode.setText("DIRECT");
		directMode.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f));

        // Add an OnCheckedChangeListener to the radio group
		vpnmodes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked state of each button is read directly rather than checkedId. HTTP
                // and SSL fall out of the chain to hide the host field below. DIRECT returns early
                // because it shows that field. If no button is checked, nothing changes.
                if (httpMode.isChecked()) {
                    payloadLayout.setVisibility(View.VISIBLE);
                    payloadLayout.setEnabled(true);
                    payloadEdit.setEnabled(true);

                    sniLayout.setVisibility(View.GONE);
                    sniLayout.setEnabled(false);
                    sniEdit.setEnabled(false);
                } else if (sslMode.isChecked()) {
                    payloadLayout.setVisibility(View.GONE);
                    payloadLayout.setEnabled(false);
                    payloadEdit.setEnabled(false);

                    sniLayout.setVisibility(View.VISIBLE);
                    sniLayout.setEnabled(true);
                    sniEdit.setEnabled(true);
                } else if (directMode.isChecked()) {
                    payloadLayout.setVisibility(View.GONE);
                    payloadLayout.setEnabled(false);
                    payloadEdit.setEnabled(false);

                    sniLayout.setVisibility(View.GONE);
                    sniLayout.setEnabled(false);
                    sniEdit.setEnabled(false);
                    
                    directLayout.setVisibility(View.VISIBLE);
                    directLayout.setEnabled(true);
                    directEdit.setEnabled(true);
                    return;
                } else {
                    return;
                }
                // Reached only after the HTTP or SSL branch.
                directLayout.setVisibility(View.GONE);
                directLayout.setEnabled(false);
                directEdit.setEnabled(false);
            }
        });

        // Add views to the radio groups
        vpntype.addView(vpnOvpn);
        vpntype.addView(vpnTunnel);
        vpnmodes.addView(httpMode);
        vpnmodes.addView(sslMode);
        vpnmodes.addView(directMode);

        // Add views to the input layouts
        nameLayout.addView(nameEdit);
        payloadLayout.addView(payloadEdit);
        payloadLayout.addView(imageView);
        sniLayout.addView(sniEdit);
        directLayout.addView(directEdit);

        // Add layouts to the main linear layout
        linearMain.addView(vpntype);
        linearMain.addView(vpnmodes);
        linearMain.addView(nameLayout);
        linearMain.addView(payloadLayout);
        linearMain.addView(sniLayout);
        linearMain.addView(directLayout);

        // Add the main linear layout to the scroll view
        scrollView.addView(linearMain);

        // Initialize the UI with default values or values from the database
        if (mode == 0) {
            // Set default values for a new payload
            vpnOvpn.setChecked(true);
            // With HTTP just checked, the first branch below is the one taken.
            httpMode.setChecked(true);
            if (httpMode.isChecked()) {
                payloadLayout.setVisibility(View.VISIBLE);
                payloadLayout.setEnabled(true);
                payloadEdit.setEnabled(true);

                sniLayout.setVisibility(View.GONE);
                sniLayout.setEnabled(false);
                sniEdit.setEnabled(false);
            } else if (sslMode.isChecked()) {
                payloadLayout.setVisibility(View.GONE);
                payloadLayout.setEnabled(false);
                payloadEdit.setEnabled(false);
                
                sniLayout.setVisibility(View.VISIBLE);
                sniLayout.setEnabled(true);
                sniEdit.setEnabled(true);
                
                directLayout.setVisibility(View.GONE);
                directLayout.setEnabled(false);
                directEdit.setEnabled(false);
            } else if (directMode.isChecked()) {
                payloadLayout.setVisibility(View.GONE);
                payloadLayout.setEnabled(false);
                payloadEdit.setEnabled(false);
                
                sniLayout.setVisibility(View.GONE);
                sniLayout.setEnabled(false);
                sniEdit.setEnabled(false);
                
                directLayout.setVisibility(View.VISIBLE);
                directLayout.setEnabled(true);
                directEdit.setEnabled(true);
            }
        } else {
            // Retrieve data from the selected payload
            JSONObject object = payloads.getJSONObject(position);
            // getString throws JSONException when a key is missing, which aborts the constructor.
            nameEdit.setText(object.getString("Name"));
            payloadEdit.setText(object.getString("Payload"));
            sniEdit.setText(object.getString("Sni"));
            directEdit.setText(object.getString("Direct"));

            vpnOvpn.setChecked(true);
            vpnTunnel.setChecked(false);

            // VPNMod 0, 1 and 2 mean HTTP, SSL and DIRECT, the same codes the SAVE listener
            // writes. Any other value leaves all three mode buttons unchecked and every field at
            // its initial visible state. Saving in that state writes only Name, Info and
            // VPNTunMod.
            if (object.getInt("VPNMod") == 0) {
                httpMode.setChecked(true);
                sslMode.setChecked(false);
                directMode.setChecked(false);
                
                payloadLayout.setVisibility(View.VISIBLE);
                payloadLayout.setEnabled(true);
                payloadEdit.setEnabled(true);

                sniLayout.setVisibility(View.GONE);
                sniLayout.setEnabled(false);
                sniEdit.setEnabled(false);
            } else if (object.getInt("VPNMod") == 1) {
                httpMode.setChecked(false);
                sslMode.setChecked(true);
                directMode.setChecked(false);
                
                payloadLayout.setVisibility(View.GONE);
                payloadLayout.setEnabled(false);
                payloadEdit.setEnabled(false);
                
                sniLayout.setVisibility(View.VISIBLE);
                sniLayout.setEnabled(true);
                sniEdit.setEnabled(true);
                
                directLayout.setVisibility(View.GONE);
                directLayout.setEnabled(false);
                directEdit.setEnabled(false);
            } else if (object.getInt("VPNMod") == 2) {
                httpMode.setChecked(false);
                sslMode.setChecked(false);
                directMode.setChecked(true);
                
                payloadLayout.setVisibility(View.GONE);
                payloadLayout.setEnabled(false);
                payloadEdit.setEnabled(false);
                
                sniLayout.setVisibility(View.GONE);
                sniLayout.setEnabled(false);
                sniEdit.setEnabled(false);
                
                directLayout.setVisibility(View.VISIBLE);
                directLayout.setEnabled(true);
                directEdit.setEnabled(true);
            }
        }

        // Create the dialog builder and set its title
        builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle("Add Tweaks Setup");
        
        // Set the scroll view as the content of the dialog
        builder.setView(scrollView);
        
        // Add positive and negative buttons to the dialog
        builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // Any exception here, including one from the database calls, ends up as a Toast.
                // The dialog still closes, since an AlertDialog button dismisses it after its
                // listener returns.
                try {
                    // Create a JSON object with the payload data
                    JSONObject tweak = new JSONObject();
                    tweak.put("Name", nameEdit.getText().toString());
                    // Info is the same fixed text for every entry saved from this dialog.
                    tweak.put("Info", "Custom Payload");
                    
                    // Only the checked mode's field is kept and the other two are stored as empty
                    // strings, so text left in a hidden field is dropped. For example, SSL with
                    // sniEdit holding "host" gives Payload "", Sni "host", Direct "" and VPNMod 1.
                    if (httpMode.isChecked()) {
                        tweak.put("Payload", payloadEdit.getText().toString());
                        tweak.put("Sni", "");
                        tweak.put("Direct", "");
                        tweak.put("VPNMod", 0);
                    } else if (sslMode.isChecked()) {
                        tweak.put("Payload", "");
                        tweak.put("Sni", sniEdit.getText().toString());
                        tweak.put("Direct", "");
                        tweak.put("VPNMod", 1);
                    } else if (directMode.isChecked()) {
                        tweak.put("Payload", "");
                        tweak.put("Sni", "");
                        tweak.put("Direct", directEdit.getText().toString());
                        tweak.put("VPNMod", 2);
                    }
                    tweak.put("VPNTunMod", 0);
                    
                    // Add the payload to the list or update the existing payload
                    if (mode == 0) {
                        // Appends at the end, so an array of 3 entries becomes 4 and the new entry
                        // gets index 3.
                        payloads.put(tweak);
                    } else {
                        // JSONArray.put(int, Object) replaces the element at that index. With
                        // position 1 in a 3-entry array, the second entry is overwritten and the
                        // length stays 3.
                        payloads.put(position, tweak);
                    }
                    
                    // Save the payloads to the database
                    if (db.isExist("1")) {
                        db.updateData(payloads.toString());
                    } else {
                        db.insertData(payloads.toString());
                    }
                    
                    // Refresh the network data in the main activity
                    MainActivity.refreshNetwork();
                } catch (Exception e) {
                    Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A null listener makes CANCEL just dismiss, leaving the database untouched.
        builder.setNegativeButton("CANCEL", null);
        alertDialog = builder.create();
}

public void show() {
        // Each call shows the same dialog instance, with whatever the form fields hold at that
        // moment.
        alertDialog.show();
    }
}
