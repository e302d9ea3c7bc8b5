package net.lanlelio.vpn.view;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import net.lanlelio.vpn.R;

/**
 * Dialog (layout dialog_generator) that builds an HTTP payload from the inject URL, the request
 * method and the inject method, and writes it into the target field on "generate".
 * The app uses no payload placeholders, so the payload holds plain HTTP lines ending in CRLF.
 */
public class PayloadGenerator {
    private static final String CRLF = "\r\n";

    private final EditText target;
    private final AlertDialog dialog;
    private final EditText injectUrl;
    private final Spinner requestMethod;
    private final Spinner injectMethod;

    public PayloadGenerator(Context context, EditText target) {
        this.target = target;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_generator, null);
        injectUrl = view.findViewById(R.id.editTextInjectUrl);
        requestMethod = view.findViewById(R.id.spinnerRequestMethod);
        injectMethod = view.findViewById(R.id.spinnerInjectMethod);
        requestMethod.setAdapter(createAdapter(context, R.array.request_methods_arrays));
        injectMethod.setAdapter(createAdapter(context, R.array.inject_methods_arrays));

        dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle("Payload Generator")
                .setView(view)
                .setNegativeButton("CANCEL", null)
                .create();

        view.findViewById(R.id.buttonGenerate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = injectUrl.getText().toString().trim();
                if (url.isEmpty()) {
                    injectUrl.setError("Inject URL");
                    return;
                }
                PayloadGenerator.this.target.setText(generate(url,
                        requestMethod.getSelectedItem().toString(),
                        injectMethod.getSelectedItemPosition()));
                dialog.dismiss();
            }
        });
    }

    private static ArrayAdapter<CharSequence> createAdapter(Context context, int array) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Builds the payload. injectMethod is the position in inject_methods_arrays: 0 Normal (one
     * request), 1 Front Inject (a GET to the inject URL before the request), 2 Back Inject (the
     * GET after it). A URL without a scheme is taken as http.
     */
    static String generate(String url, String method, int injectMethod) {
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost() == null ? "" : uri.getHost();
        int port = uri.getPort() != -1 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
        // CONNECT names host:port (authority form); other methods name the full URL.
        String requestTarget = "CONNECT".equalsIgnoreCase(method) ? host + ":" + port : url;
        String request = method + " " + requestTarget + " HTTP/1.1" + CRLF + "Host: " + host + CRLF + CRLF;
        String inject = "GET " + url + " HTTP/1.1" + CRLF + "Host: " + host + CRLF + CRLF;
        if (injectMethod == 1) {
            return inject + request;
        } else if (injectMethod == 2) {
            return request + inject;
        }
        return request;
    }
}
