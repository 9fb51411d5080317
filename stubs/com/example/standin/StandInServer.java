/*
 * Stand-in for the app's servers, app.example and practice-app.example, which can't be had here.
 * One HTTPS server on this machine's port 443 serves both names (the build's hosts file points
 * them here, and its trust store, target/trust.p12, holds the certificate of target/stand-in.p12). Users,
 * sessions and reset codes live in memory. A reset code is "mailed" by printing it; the printed
 * lines are kept in mailbox too.
 */
package com.example.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final long CODE_LIFETIME_MS = 5 * 60 * 1000;
    private static final String REGISTER_FORM = "<html><body><h1>Register</h1><form method=\"post\" action=\"/register\">"
            + "<input name=\"username\" placeholder=\"Username\"><input name=\"email\" type=\"email\" placeholder=\"Email\">"
            + "<input name=\"password\" type=\"password\" placeholder=\"Password\"><button>Register</button></form></body></html>";

    private static final class User {
        final String email;
        volatile String password;
        User(String email, String password) { this.email = email; this.password = password; }
    }

    private static final class ResetCode {
        final String code;
        final long expiresAt;
        ResetCode(String code, long expiresAt) { this.code = code; this.expiresAt = expiresAt; }
    }

    private static final Map<String, User> users = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, ResetCode> codes = new ConcurrentHashMap<>();
    public static final List<String> mailbox = new CopyOnWriteArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static final Gson gson = new Gson();
    private static HttpsServer server;

    private StandInServer() {}

    /** Starts the one stand-in of this JVM; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stand-in.p12")) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    /** Stops the stand-in, so that the app meets an unreachable server, until start() is called again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
            case "POST /api/login": login(ex, form(body)); break;
            case "GET /register": send(ex, 200, "text/html", REGISTER_FORM); break;
            case "POST /register": register(ex, form(body)); break;
            case "GET /mobile": mobile(ex); break;
            case "POST /api/forgot-password": forgotPassword(ex, json(body)); break;
            case "POST /api/reset-password-otp": resetPassword(ex, json(body)); break;
            default: send(ex, 404, "text/plain", "Not found");
        }
    }

    private static void login(HttpExchange ex, Map<String, String> form) throws IOException {
        String username = form.getOrDefault("username", "");
        User user = users.get(username);
        if (user == null || !user.password.equals(form.get("password"))) {
            sendJson(ex, 401, Map.of("status", "error", "message", "Invalid credentials"));
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, username);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        sendJson(ex, 200, Map.of("status", "success", "username", username, "token", token));
    }

    private static void register(HttpExchange ex, Map<String, String> form) throws IOException {
        String username = form.getOrDefault("username", "").trim();
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "");
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            send(ex, 400, "text/html", "<p>Fill in every field.</p>" + REGISTER_FORM);
        } else if (users.putIfAbsent(username, new User(email, password)) != null) {
            send(ex, 409, "text/html", "<p>That username is taken.</p>" + REGISTER_FORM);
        } else {
            redirect(ex, "/login");
        }
    }

    private static void mobile(HttpExchange ex) throws IOException {
        String username = null;
        for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : cookie.split(";\\s*")) {
                if (pair.startsWith("session=")) username = sessions.get(pair.substring(8));
            }
        }
        if (username == null) redirect(ex, "/login");
        else send(ex, 200, "text/html", "<html><body><h1>Welcome, " + username + "</h1></body></html>");
    }

    private static void forgotPassword(HttpExchange ex, Map<String, String> request) throws IOException {
        String email = request.getOrDefault("email", "");
        if (users.values().stream().noneMatch(u -> u.email.equals(email))) {
            sendJson(ex, 404, Map.of("status", "error", "message", "No account uses that email."));
            return;
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(email, new ResetCode(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
        String mail = "To " + email + ": your password reset code is " + code;
        mailbox.add(mail);
        System.out.println(mail);
        sendJson(ex, 200, Map.of("status", "sent"));
    }

    private static void resetPassword(HttpExchange ex, Map<String, String> request) throws IOException {
        String email = request.getOrDefault("email", "");
        ResetCode code = codes.get(email);
        if (code == null || !code.code.equals(request.get("otp")) || System.currentTimeMillis() > code.expiresAt) {
            sendJson(ex, 400, Map.of("status", "error", "message", "Invalid or expired code."));
            return;
        }
        codes.remove(email);
        for (User user : users.values()) {
            if (user.email.equals(email)) user.password = request.getOrDefault("new_password", "");
        }
        sendJson(ex, 200, Map.of("status", "ok"));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> json(String body) {
        try {
            Map<String, String> fields = gson.fromJson(body, Map.class);
            return fields != null ? fields : Map.of();
        } catch (RuntimeException e) {
            return Map.of();
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void sendJson(HttpExchange ex, int status, Map<String, String> body) throws IOException {
        send(ex, status, "application/json", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
