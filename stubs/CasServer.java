/*
 * A stand-in for a CAS server, for trying the filters by hand; it is not a CAS server.
 * It serves http://localhost:8081/cas with what the filters and cas-client-core call on it:
 * /cas/login, /cas/serviceValidate (CAS 2.0) and /cas/logout (with single sign-out).
 * Users come from stubs/users.properties. Start it from the project folder:
 *   mvn compile && java -cp target/classes stubs/CasServer.java
 */

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.lanlalix.sso.client.util.CommonUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasServer {
    /** A service ticket: who it is for and which service it was issued to. */
    static class Ticket {
        final String user;
        final String service;

        Ticket(String user, String service) {
            this.user = user;
            this.service = service;
        }
    }

    /** A login: its user and the tickets issued under it, kept for single sign-out. */
    static class Login {
        final String user;
        final Map<String, String> services = new ConcurrentHashMap<String, String>();

        Login(String user) {
            this.user = user;
        }
    }

    private static final String COOKIE = "CASTGC";
    private static final Properties users = new Properties();
    private static final Map<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>();
    private static final Map<String, Login> logins = new ConcurrentHashMap<String, Login>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/users.properties")) {
            users.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8081), 0);
        server.createContext("/cas/login", CasServer::login);
        server.createContext("/cas/serviceValidate", CasServer::serviceValidate);
        server.createContext("/cas/logout", CasServer::logout);
        server.start();
        System.out.println("CAS stand-in on http://localhost:8081/cas");
    }

    private static void login(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        String service = params.get("service");
        String username = params.get("username");
        String password = params.get("password");
        Login login = logins.get(String.valueOf(cookie(ex)));
        // A posted username and password log in here without the execution or login ticket field
        // that a CAS server's login form also requires.
        if (username != null && password != null) {
            String known = users.getProperty(username + ".password");
            if (known == null || !known.equals(CommonUtil.decrypto(password))) {
                if (service == null) {
                    page(ex, "Wrong username or password.", null);
                } else {
                    // A wrong username or password with a service sends the browser back to that
                    // service with errorCode=000 in this stub, whereas a CAS server shows its
                    // login form again with the error.
                    redirect(ex, append(service, "errorCode=000"));
                }
                return;
            }
            String tgt = id("TGT-");
            login = new Login(username);
            logins.put(tgt, login);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + tgt + "; Path=/cas; HttpOnly");
        } else if (login == null || "true".equals(params.get("renew")) || service == null) {
            if (service != null && login == null && "true".equals(params.get("gateway"))) {
                redirect(ex, service);
            } else {
                page(ex, login == null ? "" : "Logged in as " + login.user + ".", service);
            }
            return;
        }
        if (service == null) {
            page(ex, "Logged in as " + login.user + ".", null);
            return;
        }
        String st = id("ST-");
        // Service tickets stay here until they are validated and never expire, unlike CAS, which
        // lets an unused service ticket lapse after a short time.
        tickets.put(st, new Ticket(login.user, service));
        login.services.put(st, service);
        redirect(ex, append(service, "ticket=" + st));
    }

    private static void serviceValidate(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        // A renew parameter on validation is ignored in this stub, whereas CAS rejects a ticket
        // that was not issued from freshly entered credentials when renew=true is sent.
        String ticket = String.valueOf(params.get("ticket"));
        Ticket issued = tickets.remove(ticket);
        StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n");
        if (issued != null && withoutSessionId(issued.service).equals(withoutSessionId(params.get("service")))) {
            xml.append("  <cas:authenticationSuccess>\n    <cas:user>").append(escape(issued.user)).append("</cas:user>\n");
            xml.append("    <cas:attributes>\n");
            for (String name : users.stringPropertyNames()) {
                String key = name.substring(name.indexOf('.') + 1);
                if (name.startsWith(issued.user + ".") && !key.equals("password")) {
                    xml.append("      <cas:").append(key).append('>').append(escape(users.getProperty(name)))
                       .append("</cas:").append(key).append(">\n");
                }
            }
            xml.append("    </cas:attributes>\n  </cas:authenticationSuccess>\n");
        } else {
            // Every failure, including a service mismatch or a missing ticket or service
            // parameter, gives code INVALID_TICKET here, while the CAS protocol answers
            // INVALID_SERVICE and INVALID_REQUEST for those cases.
            xml.append("  <cas:authenticationFailure code='INVALID_TICKET'>Ticket ").append(escape(ticket))
               .append(" not recognized</cas:authenticationFailure>\n");
        }
        send(ex, 200, "text/xml;charset=UTF-8", xml.append("</cas:serviceResponse>\n").toString());
    }

    private static void logout(HttpExchange ex) throws IOException {
        String service = params(ex).get("service");
        Login login = logins.remove(String.valueOf(cookie(ex)));
        if (login != null) {
            for (Map.Entry<String, String> issued : login.services.entrySet()) {
                signOut(issued.getValue(), issued.getKey());
            }
        }
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/cas; Max-Age=0");
        if (service == null) {
            page(ex, "Logged out.", null);
        } else {
            redirect(ex, service);
        }
    }

    /** Single sign-out: tells the service that the session of this ticket has ended. */
    private static void signOut(String service, String ticket) {
        String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + id("LR-") + "\" Version=\"2.0\">"
                + "<saml:NameID>@NOT_USED@</saml:NameID><samlp:SessionIndex>" + ticket + "</samlp:SessionIndex>"
                + "</samlp:LogoutRequest>";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(service).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(("logoutRequest=" + URLEncoder.encode(request, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            conn.getResponseCode();
            conn.disconnect();
        } catch (IOException e) {
            System.out.println("single sign-out of " + service + " failed: " + e);
        }
    }

    private static void page(HttpExchange ex, String message, String service) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<title>CAS stand-in</title>\n")
            .append("<meta name=\"description\" content=\"cas\" />\n</head>\n<body>\n<h1>CAS stand-in login</h1>\n")
            .append("<p>").append(escape(message)).append("</p>\n<form method=\"post\" action=\"/cas/login\">\n")
            .append("<p>Username <input name=\"username\"></p>\n")
            .append("<p>Password <input name=\"password\" type=\"password\"></p>\n");
        if (service != null) {
            html.append("<input type=\"hidden\" name=\"service\" value=\"").append(escape(service)).append("\">\n");
        }
        send(ex, 200, "text/html;charset=UTF-8", html.append("<p><button type=\"submit\">Login</button></p>\n</form>\n</body>\n</html>\n").toString());
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/plain", "");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The query parameters, and those of a form posted in the body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        List<String> parts = new ArrayList<String>();
        if (ex.getRequestURI().getRawQuery() != null) {
            parts.add(ex.getRequestURI().getRawQuery());
        }
        if ("POST".equals(ex.getRequestMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            InputStream in = ex.getRequestBody();
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            parts.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String part : parts) {
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static String withoutSessionId(String url) {
        return String.valueOf(url).replaceAll(";jsessionid=[^?#]*", "");
    }

    private static String append(String url, String param) {
        return url + (url.indexOf('?') == -1 ? "?" : "&") + param;
    }

    private static String id(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
