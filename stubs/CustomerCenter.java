// Stand-in for the carrier's customer-centre web server, which can't be reached from here. It
// serves the three pages that Verbrauch.getData and Widget.onUpdate request, to GET alone: the
// root sets a session cookie, the index page answers only to that cookie and sets a login cookie,
// and the usage page answers only to both cookies with the account given at the start. A missing or
// wrong cookie gets 403, another method 405.
//   java stubs/CustomerCenter.java PORT USED TARIFF PERIOD
//   java stubs/CustomerCenter.java 8080 "1,2 GB" "5 GB" "01.12. - 31.12.2026"
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CustomerCenter {
    private static final String INDEX = "/dr/cc/vf/center/vfcenter/index.html";
    private static final String USAGE = "/dr/cc/vf/center/vfcenter/verbrauch.html";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> logins = ConcurrentHashMap.newKeySet();
    private final String page;

    /** Starts serving on the loopback address; port 0 takes a free one. */
    public CustomerCenter(int port, String used, String tariff, String period) throws IOException {
        // Each marker that the app's getBetween looks for stands whole on this one line.
        page = "<html><body><div>Nutzung im aktuellen Abrechnungszeitraum:<br/><b>" + used
                + "</b><br/><br/> Datenvolumen nach Ihrem Tarif<br/><b> " + tariff
                + "</b><br/><br/> Aktueller Abrechnungszeitraum:<br/><b> " + period
                + "</b><br/><br/> <div></div></div></body></html>\n";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/")) {
            setCookie(exchange, "SESSION", sessions);
            body = "<html><body>Kundencenter</body></html>\n";
        } else if (path.equals(INDEX) && hasCookie(exchange, "SESSION", sessions)) {
            setCookie(exchange, "LOGIN", logins);
            body = "<html><body>Willkommen</body></html>\n";
        } else if (path.equals(USAGE) && hasCookie(exchange, "SESSION", sessions)
                && hasCookie(exchange, "LOGIN", logins)) {
            body = page;
        }
        int status = !exchange.getRequestMethod().equals("GET") ? 405
                : body != null ? 200 : path.equals(INDEX) || path.equals(USAGE) ? 403 : 404;
        byte[] bytes = (status == 200 ? body : status + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void setCookie(HttpExchange exchange, String name, Set<String> issued) {
        String value = Long.toHexString(random.nextLong());
        issued.add(value);
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; HttpOnly");
    }

    /** True when the Cookie header holds name=value with a value that this server issued. */
    private static boolean hasCookie(HttpExchange exchange, String name, Set<String> issued) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(name) && issued.contains(parts[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/CustomerCenter.java PORT USED TARIFF PERIOD");
            System.exit(2);
        }
        CustomerCenter center = new CustomerCenter(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Customer-centre stand-in on http://127.0.0.1:" + center.port());
    }
}
