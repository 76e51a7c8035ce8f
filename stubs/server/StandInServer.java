/* Stand-in for the servers that the app talks to and that can't be had here: the portal
 * (app-portal.example), the version and download server (toolbox.example) and the PS ABST site
 * (psabst.example), told apart by the Host header. It serves HTTPS on this machine's port 443; the
 * app's JVM finds it through stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate that
 * build/aapt.sh makes (-Djavax.net.ssl.trustStore=target/stub-trust.p12).
 * Run: java stubs/server/StandInServer.java KEYSTORE NEWEST_VERSION APK_FILE */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInServer {

    private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private static String newest;
    private static Path apk;

    public static void main(String[] args) throws Exception {
        newest = args[1];
        apk = Paths.get(args[2]);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("stand-in server: newest version " + newest + ", " + apk);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String apkPath = "/download/toolbox-" + newest + ".apk";
        if (host.equals("toolbox.example") && path.equals("/getVersion/")) {
            String version = query.getOrDefault("version", "");
            send(exchange, 200, "application/json", (compare(version, newest) >= 0 ? "{\"status\":\"0\"}"
                    : "{\"status\":\"1\",\"url\":\"https://toolbox.example" + apkPath + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("toolbox.example") && path.equals(apkPath)) {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
        } else if (host.equals("app-portal.example") && path.equals("/")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            page(exchange, 200, "Portal", "<button onclick=\"androidObj.goToPsAbst('https://psabst.example', '"
                    + token + "')\">PS ABST</button>");
        } else if (host.equals("psabst.example") && path.equals("/")) {
            String token = query.get("onetimetoken");
            if (token != null && !tokens.remove(token)) {
                page(exchange, 403, "PS ABST", "<p>Token already used or unknown.</p>");
            } else {
                page(exchange, 200, "PS ABST", (token != null ? "<p>Signed in.</p>" : "")
                        + "<button onclick=\"androidObj.onReturn()\">Back</button>");
            }
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /* Compares dotted versions part by part as numbers; a part that is no number counts as 0 */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d{1,9}") ? Integer.parseInt(parts[i]) : 0;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
