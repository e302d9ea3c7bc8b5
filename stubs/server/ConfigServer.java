// Stand-in for the app's config server (the address ActivityUtil.apiUrl names): a small HTTP
// server on loopback that answers async/UpdateAsync's check and update requests from a data file
// (stubs/server/config.json), encrypting the config the way util/AEScrypt.decrypt opens it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the form POST of UpdateAsync (fields array, versionCode, versionFile, packageName,
 * CheckSign, isUpdate, androidID, sdkVersion, and playIntegrityToken/playIntegrityRequestHash when
 * a token was made):
 * <ul>
 * <li>check (isUpdate=false): versionFile below the data's ConfigVersion gives
 * {"isUpdate":true,"PlayIntegrity":<data>}; otherwise {"config": encrypted
 * {App, Notify, Online, UpdateOnline:true}};</li>
 * <li>update (isUpdate=true): {"config": encrypted full config}. When the data asks for
 * PlayIntegrity, an update without a token, or whose request hash does not match the posted
 * fields, gets HTTP 403 (the token itself cannot be verified here: that takes Google's
 * servers).</li>
 * </ul>
 * The encryption key string is packageName + "|" + CheckSign, as ActivityUtil.getKey builds it.
 * App.Date and date are the server's current day in GMT+7 (dd-MM-yyyy) unless the data sets them.
 * Every answer is computed from the data at the time of the request; setData swaps it.
 */
public class ConfigServer {
    /** The data file, relative to the project root. */
    public static final String DEFAULT_DATA_FILE = "stubs/server/config.json";
    public static final String PATH = "/update/file.php";

    private final HttpServer http;
    private JSONObject data;

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public ConfigServer(int port, JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    send(exchange, 200, answer(readForm(exchange)).toString());
                } catch (IntegrityRefused e) {
                    send(exchange, 403, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
                } catch (Exception e) {
                    send(exchange, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
                }
            }
        });
        http.start();
    }

    public ConfigServer(int port, File dataFile) throws IOException, JSONException {
        this(port, readData(dataFile));
    }

    public static JSONObject readData(File dataFile) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address to give ActivityUtil.apiUrl (or the system property lanlelio.apiUrl). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    public synchronized JSONObject getData() {
        return data;
    }

    public synchronized void setData(JSONObject data) {
        this.data = data;
    }

    public void stop() {
        http.stop(0);
    }

    private JSONObject answer(Map<String, String> form) throws Exception {
        JSONObject source;
        synchronized (this) {
            source = new JSONObject(data.toString());
        }
        String key = keyFor(value(form, "packageName"), value(form, "CheckSign"));
        JSONObject answer = new JSONObject();

        if (!"true".equals(form.get("isUpdate"))) {
            int versionFile;
            try {
                versionFile = Integer.parseInt(value(form, "versionFile").trim());
            } catch (NumberFormatException e) {
                versionFile = 0;
            }
            if (versionFile < source.optInt("ConfigVersion", 0)) {
                answer.put("isUpdate", true);
                answer.put("PlayIntegrity", source.optBoolean("PlayIntegrity", false));
                return answer;
            }
            JSONObject shortConfig = new JSONObject();
            shortConfig.put("App", app(source));
            shortConfig.put("Notify", source.opt("Notify"));
            shortConfig.put("Online", source.opt("Online"));
            shortConfig.put("UpdateOnline", true);
            answer.put("config", encrypt(shortConfig.toString(), key));
            return answer;
        }

        if (source.optBoolean("PlayIntegrity", false)) {
            checkIntegrity(form);
        }
        JSONObject full = new JSONObject(source.toString());
        full.remove("PlayIntegrity");
        full.put("App", app(source));
        if (!full.has("date")) {
            full.put("date", today());
        }
        answer.put("config", encrypt(full.toString(), key));
        return answer;
    }

    private static JSONObject app(JSONObject source) throws JSONException {
        JSONObject app = source.optJSONObject("App");
        app = app == null ? new JSONObject() : new JSONObject(app.toString());
        if (!app.has("Date")) {
            app.put("Date", today());
        }
        return app;
    }

    /** Token present and bound to the posted fields (hash as PlayIntegrityGate makes it). */
    private static void checkIntegrity(Map<String, String> form) throws Exception {
        String token = value(form, "playIntegrityToken");
        if (token.isEmpty()) {
            throw new IntegrityRefused("Play Integrity token required");
        }
        TreeMap<String, String> fields = new TreeMap<String, String>(form);
        fields.remove("playIntegrityToken");
        String posted = fields.remove("playIntegrityRequestHash");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        if (!hex.toString().equals(posted)) {
            throw new IntegrityRefused("Play Integrity request hash mismatch");
        }
    }

    /** Today in GMT+7, in the form MainActivity.getDateDay gives. */
    public static String today() {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        return format.format(System.currentTimeMillis());
    }

    /** The key string ActivityUtil.getKey builds for this package and signature digest. */
    public static String keyFor(String packageName, String signature) {
        return packageName + "|" + signature;
    }

    /**
     * Base64 of a random 16-byte IV followed by AES/CBC/PKCS5Padding ciphertext; the AES key is
     * the SHA-256 of keyText. The inverse of AEScrypt.decrypt.
     */
    public static String encrypt(String plain, String keyText) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static String value(Map<String, String> form, String name) {
        String value = form.get(name);
        return value == null ? "" : value;
    }

    /** The URL-encoded form fields of the request body. */
    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static class IntegrityRefused extends Exception {
        IntegrityRefused(String message) {
            super(message);
        }
    }
}
