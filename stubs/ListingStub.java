/*
 * Stand-in for the two servers the app calls, which can't be had here: the app's backend (app
 * data, location list, category list as JSON arrays) and the listing site (search result pages,
 * posting pages, their reply pages and images). Everything is built from stubs/listing-data.txt;
 * searches are filtered for real by city, category, query words, price and picture.
 *
 * Run: java stubs/ListingStub.java [port]    (default port 8085)
 * Point the app at it with -Dchecker.backend=http://127.0.0.1:PORT
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class ListingStub {

    private static final String BACKEND = "/app/CraigslistChecker/php/";

    private final Map<String, String> app = new LinkedHashMap<>();
    private final List<String[]> cities = new ArrayList<>();
    private final List<String[]> categories = new ArrayList<>();
    private final List<String[]> postings = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        start(port);
        System.out.println("ListingStub serving on http://127.0.0.1:" + port);
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns it running. */
    public static HttpServer start(int port) throws IOException {
        ListingStub stub = new ListingStub(System.getProperty("stub.data", "stubs/listing-data.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    ListingStub(String dataFile) throws IOException {
        List<String[]> section = null;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                section = line.equals("[cities]") ? cities : line.equals("[categories]") ? categories
                        : line.equals("[postings]") ? postings : null;
                continue;
            }
            String[] fields = line.split("\\|", -1);
            if (section == null) app.put(fields[0], fields[1]);
            else section.add(fields);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String[] parts = path.substring(1).split("/");
        try {
            if (path.equals(BACKEND + "AppData.php")) {
                Map<String, String> data = new LinkedHashMap<>(app);
                data.put("imgExtraStart", base + "/images/");
                data.put("imgExtraEnd", ".png");
                send(exchange, 200, "application/json", "[" + json(data) + "]");
            } else if (path.equals(BACKEND + "GlobalLocationList.php")) {
                StringBuilder out = new StringBuilder();
                for (String[] c : cities) {
                    out.append(out.length() == 0 ? "" : ",").append(json(map("City", c[0], "State", c[1],
                            "Country", c[2], "LinkURL", base + "/" + c[3])));
                }
                send(exchange, 200, "application/json", "[" + out + "]");
            } else if (path.equals(BACKEND + "GlobalCategoryList.php")) {
                StringBuilder out = new StringBuilder();
                for (String[] c : categories) {
                    out.append(out.length() == 0 ? "" : ",").append(json(map("categoryID", c[0],
                            "parentCategoryID", c[1], "title", c[2], "linkURL", c[3])));
                }
                send(exchange, 200, "application/json", "[" + out + "]");
            } else if (parts.length == 3 && parts[1].equals("search")) {
                send(exchange, 200, "text/html", searchPage(base, parts[0], parts[2], query));
            } else if (parts.length == 3 && parts[2].endsWith(".html") && posting(parts[2].replace(".html", "")) != null) {
                send(exchange, 200, "text/html", postingPage(posting(parts[2].replace(".html", ""))));
            } else if (parts.length == 4 && parts[0].equals("contactinfo") && posting(parts[3]) != null) {
                send(exchange, 200, "text/html", replyPage(posting(parts[3])));
            } else if (parts.length == 2 && parts[0].equals("images")) {
                sendBytes(exchange, 200, "image/png", image(parts[1]));
            } else {
                send(exchange, 404, "text/html", "<html><body><h1>Page Not Found</h1><p>Nothing lives at " + path + " on this server.</p></body></html>");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", "Server error: " + e);
        }
    }

    private String searchPage(String base, String city, String category, Map<String, String> query) {
        String words = query.getOrDefault("query", "").toLowerCase(Locale.US).trim();
        boolean titleOnly = "T".equals(query.get("srchType"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        StringBuilder rows = new StringBuilder();
        for (String[] p : postings) {
            if (!p[1].equals(city) || !p[2].equals(category)) continue;
            String text = (titleOnly ? p[3] : p[3] + " " + p[10]).toLowerCase(Locale.US);
            boolean matches = true;
            for (String word : words.split("\\s+")) {
                if (!word.isEmpty() && !text.contains(word)) matches = false;
            }
            int price = Integer.parseInt(p[4]);
            if (!matches
                    || query.containsKey("min_price") && price < Integer.parseInt(query.get("min_price"))
                    || query.containsKey("max_price") && price > Integer.parseInt(query.get("max_price"))
                    || "1".equals(query.get("hasPic")) && p[7].isEmpty()) continue;
            String url = base + "/" + p[1] + "/" + p[2] + "/" + p[0] + ".html";
            // Each posting's time is set p[6] minutes before the moment of each request, so its
            // age in the app stays the same from run to run. A real listing site instead shows the
            // fixed time at which each posting was made.
            String date = format.format(new Date(System.currentTimeMillis() - Long.parseLong(p[6]) * 60000));
            rows.append("<li class=\"result-row\" data-pid=\"").append(p[0]).append("\">\n")
                    .append("  <a href=\"").append(url).append("\" class=\"result-image gallery\"")
                    .append(p[7].isEmpty() ? " empty" : " data-ids=\"1:" + p[7] + "\"").append("></a>\n")
                    .append("  <p class=\"result-info\">\n")
                    .append("    <time class=\"result-date\" datetime=\"").append(date).append("\">").append(date).append("</time>\n")
                    .append("    <a href=\"").append(url).append("\" data-id=\"").append(p[0])
                    .append("\" class=\"result-title hdrlnk\">").append(p[3]).append("</a>\n")
                    .append("    <span class=\"result-meta\"><span class=\"result-price\">$").append(p[4]).append("</span>")
                    .append("<span class=\"result-hood\"> (").append(p[5]).append(")</span></span>\n")
                    .append("  </p>\n</li>\n");
        }
        return "<html><head><title>" + category + " in " + city + "</title></head><body>\n"
                + "<header class=\"global-header\">listings</header>\n<ul class=\"rows\">\n" + rows + "</ul>\n"
                + "<div class=\"search-legend bottom\">end of results</div>\n"
                + "<footer class=\"clfooter\">footer</footer></body></html>\n";
    }

    private String postingPage(String[] p) {
        if (p[3].equals("DELETED")) {
            return "<html><body><h2>This posting has been deleted by its author.</h2></body></html>";
        }
        return "<html><head><title>" + p[3] + "</title></head><body>\n"
                + "<header class=\"global-header\">listings</header>\n"
                + "<h1 class=\"postingtitle\">" + p[3] + " - $" + p[4] + " (" + p[5] + ")</h1>\n"
                + "<button class=\"reply-button js-only\" data-href=\"/__SERVICE_ID__/" + p[1] + "/" + p[2] + "/" + p[0] + "\">reply</button>\n"
                + "<section id=\"postingbody\">" + p[10]
                + "<div class=\"print-information print-qrcode-container\">QR Code Link to This Post 0000000000</div></section>\n"
                + "<footer class=\"clfooter\">footer</footer></body></html>\n";
    }

    private String replyPage(String[] p) {
        return "<html><body><div class=\"reply-info\">\n"
                + "<a class=\"mailapp\" href=\"mailto:" + p[8] + "\">" + p[8] + "</a>\n"
                + (p[9].isEmpty() ? "" : "<button class=\"show-phone\">show phone</button><span id=\"reply-tel-number\">" + p[9] + "</span>\n")
                + "</div></body></html>\n";
    }

    /** A plain placeholder picture: one solid square whose colour comes from the image id. */
    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        // Any image name gets a made-up picture whose hue is the low byte of the name's hashCode,
        // even a name that no posting uses. The listing site instead serves the photo that was
        // posted.
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f)));
        g.fillRect(10, 10, 100, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String[] posting(String id) {
        for (String[] p : postings) {
            if (p[0].equals(id)) return p;
        }
        return null;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    private static String json(Map<String, String> map) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            out.append(out.length() == 1 ? "" : ",").append('"').append(e.getKey()).append("\":\"")
                    .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return out.append('}').toString();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        sendBytes(exchange, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
