/*
 * Runs a loopback HTTPS proxy that answers each CONNECT request and tunnels the bytes to an
 * embedded HTTPS server, whose certificate keytool creates at start for the API and dev host names
 * taken from ApiEndpoints. startAsHttpProxy builds both listeners and then sets the JVM's
 * trust-store and https.proxyHost/https.proxyPort properties, so the process's later HTTPS calls
 * to those hosts arrive here. handle merges query and body form parameters and passes them to
 * answer, which replies with JSON built from in-memory accounts, sessions and orders. An unknown
 * host gives 502, an unknown path 404, and a JSONException 500. answer is synchronized, so request
 * threads take turns on the shared maps and counters.
 */
package sdkserver;

import com.lormebex.sdk.ApiEndpoints;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SDK's server, a sign-in and payment service that can't be had here. It listens
 * on a loopback port as the JVM's HTTPS proxy (https.proxyHost/https.proxyPort) and tunnels each
 * CONNECT to its own HTTPS server, so the https host names in ApiEndpoints reach it unchanged. Its
 * certificate for those hosts is made by keytool at start and becomes the JVM's trust store.
 * Accounts, sessions and orders live in memory and every answer is computed from the request.
 */
public class SdkServer implements HttpHandler {

    static final int OK = 100000;
    static final int APP_UNKNOWN = 100001;
    static final int PASSWORD_WRONG = 100010;
    static final int USER_EXISTS = 100011;
    static final int USER_UNKNOWN = 100012;
    static final int SESSION_INVALID = 100015;
    static final int ORDER_INVALID = 100016;

    static final int SESSION_SECONDS = 3600;

    private static final String STORE_PASSWORD = "sdkserver";

    private final HttpsServer httpsServer;
    private final ServerSocket proxySocket;
    private final Map<String, String> appKeys = new HashMap<>();
    private final Set<String> reviewedBuilds = new HashSet<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsByUid = new HashMap<>();
    /** guest accounts by device id, provider accounts by "provider:token" */
    private final Map<String, Account> boundAccounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** order id to whether a purchase was accepted for it */
    private final Map<String, Boolean> orders = new HashMap<>();
    private int nextUid = 1000001;
    private int nextOrder = 1;

    private static class Account {
        String uid;
        String nick;
        String password;
    }

    private static class Session {
        String uid;
        long expiresAt;
    }

    private SdkServer(SSLContext sslContext) throws IOException {
        httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", this);
        httpsServer.start();
        proxySocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        tunnel(proxySocket.accept());
                    }
                } catch (IOException closed) {
                    // the JVM is ending
                }
            }
        });
    }

    /**
     * Starts a server on a free loopback port, makes it this JVM's HTTPS proxy and trusts its
     * certificate.
     */
    public static SdkServer startAsHttpProxy() throws IOException {
        File store = File.createTempFile("sdkserver", ".p12");
        store.delete();
        store.deleteOnExit();
        String host = ApiEndpoints.API_HOST.substring("https://".length());
        String devHost = ApiEndpoints.DEV_HOST.substring("https://".length());
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                "-alias", "sdkserver", "-keyalg", "EC", "-validity", "2", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host + ",dns:" + devHost).redirectErrorStream(true).start();
        String output = readAll(keytool.getInputStream());
        if (!store.isFile()) {
            throw new IOException("keytool made no key: " + output);
        }
        SdkServer server;
        try (InputStream in = new FileInputStream(store)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, STORE_PASSWORD.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keys.getKeyManagers(), null, null);
            server = new SdkServer(sslContext);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.proxySocket.getLocalPort()));
        return server;
    }

    /** Answers a CONNECT request and then copies bytes both ways between it and the HTTPS server. */
    private void tunnel(final Socket client) {
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) {
                            client.close();
                            return;
                        }
                        head.append((char) c);
                    }
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsServer.getAddress().getPort());
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
                    copy(server, client);
                    copy(client, server);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void copy(final Socket from, final Socket to) {
        daemon(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                        to.getOutputStream().write(buffer, 0, n);
                    }
                } catch (IOException closed) {
                    // the other side closed first
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "sdkserver");
        thread.setDaemon(true);
        thread.start();
    }

    /** Lets an app with this id and key init. */
    public synchronized void addApp(String appId, String appKey) {
        appKeys.put(appId, appKey);
    }

    /** A build under the store's review shows no payment content. */
    public synchronized void setUnderReview(String packageName, String version) {
        reviewedBuilds.add(packageName + "/" + version);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
        int status = 200;
        String body;
        if (!base.equals(ApiEndpoints.API_HOST) && !base.equals(ApiEndpoints.DEV_HOST)) {
            status = 502;
            body = "unknown host";
        } else {
            Map<String, String> params = parseForm(uri.getRawQuery());
            params.putAll(parseForm(readAll(exchange.getRequestBody())));
            try {
                JSONObject answer = answer(uri.getPath(), params);
                if (answer == null) {
                    status = 404;
                    body = "no such page";
                } else {
                    body = answer.toString();
                }
            } catch (JSONException e) {
                status = 500;
                body = e.toString();
            }
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case ApiEndpoints.INIT_SDK_PATH: {
                String appId = p.get("appId");
                if (appId == null || !appKeys.containsKey(appId) || !appKeys.get(appId).equals(p.get("appKey"))) {
                    return code(APP_UNKNOWN);
                }
                JSONObject data = new JSONObject().put("wechatId", "wx" + appId).put("vkId", Math.abs(appId.hashCode() % 100000));
                return code(OK).put("data", data);
            }
            case ApiEndpoints.CONTENT_DISPLAY_SWITCH_PATH:
                return code(OK).put("data", !reviewedBuilds.contains(p.get("package_name") + "/" + p.get("game_ver")));
            case ApiEndpoints.GUMP_REG_PATH: {
                if (accountsByEmail.containsKey(p.get("email"))) {
                    return code(USER_EXISTS);
                }
                Account account = newAccount(p.get("email"));
                account.password = decodePassword(p.get("encrypt"));
                accountsByEmail.put(account.nick, account);
                return code(OK).put("userId", account.uid).put("nick", account.nick);
            }
            case ApiEndpoints.GUMP_LOGIN_PATH: {
                Account account = accountsByEmail.get(p.get("email"));
                if (account == null) {
                    return code(USER_UNKNOWN);
                }
                if (!account.password.equals(decodePassword(p.get("encrypt")))) {
                    return code(PASSWORD_WRONG);
                }
                return login(account);
            }
            case ApiEndpoints.QUICK_REG_LOGIN_PATH:
                return login(boundAccount("device:" + p.get("deviceId"), "guest"));
            case ApiEndpoints.CHECK_SESSION_KEY_PATH: {
                Session session = sessions.get(p.get("sessionKey"));
                long seconds = session == null ? 0 : (session.expiresAt - System.currentTimeMillis()) / 1000;
                if (seconds <= 0 || !session.uid.equals(p.get("userId"))) {
                    return code(SESSION_INVALID);
                }
                return code(OK).put("userId", session.uid).put("expiresIn", seconds);
            }
            case ApiEndpoints.RESET_PASSWORD_PATH: {
                Account account = accountsByEmail.get(p.get("email"));
                if (account == null) {
                    return code(USER_UNKNOWN);
                }
                account.password = decodePassword(p.get("encrypt"));
                return code(OK);
            }
            case ApiEndpoints.MOD_PASSWORD_PATH: {
                Account account = accountsByUid.get(p.get("userId"));
                if (account == null || account.password == null) {
                    return code(USER_UNKNOWN);
                }
                if (!account.password.equals(decodePassword(p.get("oldPwd")))) {
                    return code(PASSWORD_WRONG);
                }
                account.password = decodePassword(p.get("newPwd"));
                return code(OK);
            }
            case ApiEndpoints.SESSION_KEY_PATH:
                return code(sessions.remove(p.get("sessionKey")) == null ? SESSION_INVALID : OK);
            case ApiEndpoints.FACEBOOK_CHECK_LOGIN_PATH:
                return providerLogin("facebook", p.get("token"));
            case ApiEndpoints.GOOGLE_CLIENT_LOGIN_PATH:
                return providerLogin("google", p.get("token"));
            case ApiEndpoints.LINE_LOGIN_PATH: {
                String lineUserId = p.get("line_user_id");
                if (isEmpty(lineUserId) || (isEmpty(p.get("access_token")) && isEmpty(p.get("refresh_token")))) {
                    return code(SESSION_INVALID);
                }
                return login(boundAccount("line:" + lineUserId, "line_" + lineUserId))
                        .put("line_user_id", lineUserId)
                        .put("access_token", UUID.randomUUID().toString())
                        .put("refresh_token", UUID.randomUUID().toString())
                        .put("expires_in", String.valueOf(SESSION_SECONDS));
            }
            case ApiEndpoints.ORDER_GENERATE_PATH: {
                if (isEmpty(p.get("gp_skuId")) || isEmpty(p.get("appId"))) {
                    return code(ORDER_INVALID);
                }
                String orderId = "GP" + p.get("appId") + "-" + (nextOrder++);
                orders.put(orderId, false);
                return code(OK).put("orderId", orderId);
            }
            case ApiEndpoints.GP_PAY_PATH: {
                String orderId = p.get("orderId");
                if (!Boolean.FALSE.equals(orders.get(orderId)) || isEmpty(p.get("purchaseToken"))) {
                    return code(ORDER_INVALID);
                }
                orders.put(orderId, true);
                return code(OK);
            }
            default:
                return null;
        }
    }

    private JSONObject providerLogin(String provider, String token) throws JSONException {
        if (isEmpty(token)) {
            return code(SESSION_INVALID);
        }
        return login(boundAccount(provider + ":" + token, provider + "_user"));
    }

    private Account newAccount(String nick) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        account.nick = nick;
        accountsByUid.put(account.uid, account);
        return account;
    }

    private Account boundAccount(String binding, String nick) {
        Account account = boundAccounts.get(binding);
        if (account == null) {
            account = newAccount(nick);
            boundAccounts.put(binding, account);
        }
        return account;
    }

    private JSONObject login(Account account) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        Session session = new Session();
        session.uid = account.uid;
        session.expiresAt = System.currentTimeMillis() + SESSION_SECONDS * 1000L;
        sessions.put(token, session);
        return code(OK).put("userId", account.uid).put("nick", account.nick)
                .put("sessionKey", token + "@" + SESSION_SECONDS).put("expiresIn", SESSION_SECONDS);
    }

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    /**
     * Undoes XorEncoder: the key's two hex digits stand first and last, the xored bytes between.
     */
    static String decodePassword(String encoded) {
        if (encoded == null || encoded.length() < 2) {
            return null;
        }
        int magic = Integer.parseInt(encoded.charAt(0) + "" + encoded.charAt(encoded.length() - 1), 16);
        String hex = encoded.substring(1, encoded.length() - 1);
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ magic);
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
