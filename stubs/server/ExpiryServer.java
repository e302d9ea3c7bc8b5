// Stand-in for the account-expiry (billing) server (the address ActivityUtil.expUrl names): a
// small HTTP server on loopback answering async/VipEXP's POST with the seconds an account has
// left. It holds no paid account until a caller adds one with addAccount.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * VipEXP posts username, packageName and versionCode. A held account gets {"exp": seconds left},
 * computed from its expiry time and the current time ({"exp":0} once lapsed, which VipEXP counts
 * down at once to "บัญชีหมดอายุ"); an unknown username gets {} (no exp: VipEXP shows
 * "ตามจำนวนที่เช่า").
 */
public class ExpiryServer {
    public static final String PATH = "/update/exp.php";

    private final HttpServer http;
    private final Map<String, Long> accounts = new ConcurrentHashMap<String, Long>();

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public ExpiryServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    ConfigServer.send(exchange, 200, answer(ConfigServer.readForm(exchange)).toString());
                } catch (Exception e) {
                    ConfigServer.send(exchange, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
                }
            }
        });
        http.start();
    }

    private JSONObject answer(Map<String, String> form) throws Exception {
        JSONObject answer = new JSONObject();
        String username = form.get("username");
        Long expiresAt = username == null ? null : accounts.get(username);
        if (expiresAt != null) {
            answer.put("exp", Math.max(0L, (expiresAt - System.currentTimeMillis()) / 1000L));
        }
        return answer;
    }

    /** Holds a paid account that expires at expiresAtMillis (epoch milliseconds). */
    public void addAccount(String username, long expiresAtMillis) {
        accounts.put(username, expiresAtMillis);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address to give ActivityUtil.expUrl (or the system property lanlelio.expUrl). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    public void stop() {
        http.stop(0);
    }
}
