// Stand-in for the parking operator's HTTPS API: every api.*.example host of the app and the payment
// pages on payments.example (paths decide, not hosts). JDK only; answers are computed from the request
// and <dir>/data.json (the town, its zones, tariffs, polygons, price-list stamp); issued tickets,
// garage tickets and card tokens live in memory.   java stubs/ApiServer.java [--port 443] [--dir stubs] [--exit-with-parent]
//   --await: do not serve; wait (30 s max) until a server presenting <dir>/tls/server.p12 answers on the port.
// First start creates <dir>/tls/server.p12 (key + self-signed cert, SANs = HOSTS) and <dir>/tls/trust.p12 with keytool.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class ApiServer {
    static final List<String> HOSTS = List.of("api.ticketing.example", "payments.example",
            "api.portal.example", "api.parking-vendor.example", "api.parking.example");
    static final String PASS = "changeit";

    public static void main(String[] args) throws Exception {
        List<String> a = List.of(args);
        int port = a.contains("--port") ? Integer.parseInt(a.get(a.indexOf("--port") + 1)) : 443;
        Path dir = Path.of(a.contains("--dir") ? a.get(a.indexOf("--dir") + 1) : "stubs").toAbsolutePath();
        Path tls = dir.resolve("tls");
        if (a.contains("--await")) {
            for (int i = 0; i < 300; i++, Thread.sleep(100)) {
                try {
                    if (stubAnswers(port, tls)) return;
                } catch (IOException e) {
                    System.err.println("stub: port " + port + " answers without " + tls.resolve("server.p12") + ": " + e);
                    System.exit(1);
                }
            }
            System.err.println("stub: nothing listens on port " + port);
            System.exit(1);
        }
        ensureTls(tls);
        data = map(parse(Files.readString(dir.resolve("data.json")), new int[1]));

        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            boolean ours;
            try { ours = stubAnswers(port, tls); } catch (IOException x) { ours = false; }
            if (ours) { System.out.println("stub: already running on port " + port); return; }
            System.err.println("stub: port " + port + " is taken by something that does not present " + tls.resolve("server.p12"));
            System.exit(1); return;
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(tls.resolve("server.p12")), PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub: https://127.0.0.1:" + port + " for " + HOSTS);
        if (a.contains("--exit-with-parent")) // also when Maven is killed, so no orphan keeps the port
            ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
    }

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("d. M. yyyy H:mm");
    static final String PAY_HOST = "payments.example";
    static Map<String, Object> data;
    static final Set<String> cardTokens = ConcurrentHashMap.newKeySet(); // transaction_ids of tickets bought with save_card
    static final Map<String, Map<String, Object>> garageTickets = new ConcurrentHashMap<>(); // ticket_id -> unpaid stay
    static final AtomicLong nextOrder = new AtomicLong(100001), nextGarageTicket = new AtomicLong(5001);

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> q = form(rawQuery);
        int status = 200;
        try {
            Object answer;
            switch (ex.getRequestMethod() + " " + path) {
                case "GET /lastPriceListUpdate" -> answer = List.of(obj("place_id", data.get("place_id"), "changed", data.get("changed")));
                case "GET /getPriceList" -> answer = data.get("zones");
                case "GET /getPrices" -> answer = prices(q);
                case "GET /prepareOrder/street" -> answer = data.get("polygons");
                case "POST /prepareOrder/street/v2" -> { // the payment page (MyWebView posts it to payments.example)
                    page(ex, buyStreet(body(ex), false));
                    return;
                }
                case "POST /prepareOrder/street/auto" -> answer = buyStreet(body(ex), true);
                case "GET /prepareOrder/getItemInfo" -> answer = itemInfo(q);
                case "GET /prepareOrder/buyTicket" -> {
                    if (q.containsKey("card_token")) { // saved card, in the background
                        answer = buyGarage(q.get("ticket_id"), q.get("card_token"), true);
                    } else if (!isPayHost(ex.getRequestHeaders().getFirst("Host"))) { // the payment page lives on the payment host
                        int port = ex.getLocalAddress().getPort();
                        ex.getResponseHeaders().set("Location", "https://" + PAY_HOST + (port == 443 ? "" : ":" + port) + path + "?" + rawQuery);
                        send(ex, 302, "text/plain", "");
                        return;
                    } else {
                        page(ex, buyGarage(q.get("ticket_id"), null, "true".equals(q.get("save_token"))));
                        return;
                    }
                }
                default -> {
                    status = 404;
                    answer = msg("Neznámý požadavek", "Server nezná adresu " + path + ".");
                }
            }
            send(ex, status, "application/json", json(answer));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", json(msg("Chyba serveru", String.valueOf(e))));
        }
    }

    static Object prices(Map<String, String> q) {
        Map<String, Object> zone = zone(q.get("zone_id"));
        if (!data.get("place_id").equals(q.get("place_id"))) return msg("Chyba ceníku", "Neznámé místo parkování " + q.get("place_id") + ".");
        if (zone == null) return msg("Chyba ceníku", "Neznámá zóna " + q.get("zone_id") + ".");
        if (blank(q.get("reg_plate"))) return msg("Chyba ceníku", "Chybí registrační značka vozidla.");
        return List.of(zone); // every plate pays the zone's own prices
    }

    /** Street ticket from a form body (DetailParkingTicket.preparePostData); auto = the saved-card gateway. */
    static Object buyStreet(Map<String, String> f, boolean auto) {
        String token = f.get("CardToken"), plate = f.get("registration_plate");
        if (auto && blank(token)) return msg("Chyba platby", "Chybí uložená platební karta.");
        if (token != null && !cardTokens.contains(token)) return msg("Chyba platby", "Uložená platební karta není platná, zaplaťte prosím kartou znovu.");
        Map<String, Object> zone = zone(f.get("zone_id"));
        String error = !data.get("place_id").equals(f.get("place_id")) ? "Neznámé místo parkování " + f.get("place_id") + "."
                : zone == null ? "Neznámá zóna " + f.get("zone_id") + "."
                : !(Boolean) zone.get("card") ? "V zóně " + zone.get("name") + " nelze platit kartou."
                : "GATE".equals(zone.get("type")) ? "V zóně " + zone.get("name") + " se platí podle kódu z vjezdového lístku."
                : blank(plate) ? "Chybí registrační značka vozidla."
                : blank(f.get("msisdn")) ? "Chybí telefonní číslo."
                : null;
        if (error != null) return msg("Chyba objednávky", error);
        double period = num(f.get("period")), price = num(f.get("price"));
        for (Object o : list(zone.get("items"))) {
            Map<String, Object> item = map(o);
            if ((Double) item.get("period") == period && Math.abs((Double) item.get("price") - price) < 0.005
                    && item.get("datepart").equals(f.get("datepart")) && item.get("currency").equals(f.get("currency"))) {
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime to = "hour".equals(item.get("datepart")) ? now.plusHours((long) period) : now.plusMinutes((long) period);
                return ticket(zone, plate.trim(), (String) item.get("datepart"), (long) period, (Double) item.get("price"), now, to,
                        token != null || "true".equals(f.get("SaveCardToken")), "Parkovací lístek");
            }
        }
        return msg("Chyba objednávky", "Tarif " + f.get("period") + " " + f.get("datepart") + " za " + f.get("price") + " "
                + f.get("currency") + " v zóně " + zone.get("name") + " neexistuje.");
    }

    /**
     * Garage ticket for a gate code. The entry time comes from the code: its last 4 digits are the
     * minutes parked (e.g. 12340090 = entered 90 minutes ago). Each started hour costs the zone's
     * 1-hour tariff (0-59 min = 1 hour, 60-119 min = 2 hours...).
     */
    static Object itemInfo(Map<String, String> q) {
        Map<String, Object> zone = zone(q.get("z"));
        String code = q.getOrDefault("c", "").toLowerCase();
        if (!data.get("place_id").equals(q.get("p"))) return msg("Neplatný kód", "Neznámé místo parkování " + q.get("p") + ".");
        if (zone == null || !"GATE".equals(zone.get("type"))) return msg("Neplatný kód", "Zóna " + q.get("z") + " není parkovací dům.");
        if (!code.matches((String) zone.get("code_pattern"))) return msg("Neplatný kód", "Kód " + code + " není platný vjezdový kód.");
        long minutes = Long.parseLong("0" + code.substring(Math.max(0, code.length() - 4)).replaceAll("[^0-9]", ""));
        long hours = minutes / 60 + 1;
        double price = hours * hourPrice(zone);
        LocalDateTime now = LocalDateTime.now(), entry = now.minusMinutes(minutes);
        String id = String.valueOf(nextGarageTicket.getAndIncrement());
        garageTickets.put(id, obj("zone", zone, "entry", entry, "hours", hours, "price", price));
        return obj("ticket_id", Long.parseLong(id), "valid_from", entry.format(TIME), "valid_to", now.format(TIME), "price", price);
    }

    /** Pays a garage ticket from getItemInfo; the paid ticket runs from entry to the end of the last paid hour. */
    static Object buyGarage(String ticketId, String token, boolean saveCard) {
        if (token != null && !cardTokens.contains(token)) return msg("Chyba platby", "Uložená platební karta není platná, zaplaťte prosím kartou znovu.");
        Map<String, Object> stay = ticketId == null ? null : garageTickets.remove(ticketId);
        if (stay == null) return msg("Chyba platby", "Parkovací lístek " + ticketId + " neexistuje nebo už je zaplacen.");
        LocalDateTime entry = (LocalDateTime) stay.get("entry");
        long hours = (Long) stay.get("hours");
        return ticket(map(stay.get("zone")), "", "minute", hours * 60, (Double) stay.get("price"), entry, entry.plusHours(hours), saveCard, "Parkovné v garážích");
    }

    static double hourPrice(Map<String, Object> zone) {
        for (Object o : list(zone.get("items")))
            if ("minute".equals(map(o).get("datepart")) && (Double) map(o).get("period") == 60) return (Double) map(o).get("price");
        throw new IllegalStateException("zone " + zone.get("zone_id") + " has no 1-hour tariff");
    }

    static Map<String, Object> ticket(Map<String, Object> zone, String plate, String datepart, long period, double price,
                                      LocalDateTime from, LocalDateTime to, boolean saveCard, String label) {
        String transactionId = UUID.randomUUID().toString().replace("-", "");
        if (saveCard) cardTokens.add(transactionId);
        String currency = (String) map(list(zone.get("items")).get(0)).get("currency");
        return obj("order_id", nextOrder.getAndIncrement(), "transaction_id", transactionId,
                "ticket_code", UUID.randomUUID().toString().substring(0, 8).toUpperCase(),
                "place_label", data.get("place_label"), "zone_label", zone.get("name"), "license_plate", plate,
                "currency", currency, "message", "Zaplaceno do " + to.format(SHORT) + ".", "save_card", saveCard,
                "amount", price, "valid_from", from.format(TIME), "valid_to", to.format(TIME),
                "order_next", obj("place_id", data.get("place_id"), "zone_id", zone.get("zone_id"), "datepart", datepart,
                        "currency", currency, "registration_plate", plate, "period", period, "price", price),
                "ticket_label", label);
    }

    static Map<String, Object> msg(String title, String text) {
        return obj("order_id", 0, "msg_type", 1, "msg_title", title, "msg_text", text);
    }

    static Map<String, Object> zone(String id) {
        for (Object o : list(data.get("zones")))
            if (map(o).get("zone_id").equals(id)) return map(o);
        return null;
    }

    static boolean isPayHost(String host) {
        String h = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
        return h.equals(PAY_HOST) || h.endsWith("." + PAY_HOST);
    }

    /** Payment page: MyWebView reads the answer from the element itemInfo. */
    static void page(HttpExchange ex, Object answer) throws IOException {
        String body = json(answer).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Platba</title></head><body>"
                + "<div id=\"itemInfo\">\n" + body + "\n</div></body></html>");
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        System.out.println("stub: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (var out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Query string or form body; the app leaves most values unencoded, so a bad escape stays as it is. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            m.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return m;
    }

    static Map<String, String> body(HttpExchange ex) throws IOException {
        return form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static double num(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return Double.NaN; }
    }

    static boolean blank(String s) { return s == null || s.isBlank(); }

    // minimal JSON: objects are LinkedHashMaps, arrays Lists, numbers Doubles
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked") static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked") static List<Object> list(Object o) { return (List<Object>) o; }

    static Object parse(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            p[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
                if (s.charAt(p[0]) == (c == '{' ? '}' : ']')) { p[0]++; return c == '{' ? m : l; }
                if (s.charAt(p[0]) == ',') { p[0]++; continue; }
                if (c == '[') { l.add(parse(s, p)); continue; }
                String key = (String) parse(s, p);
                while (s.charAt(p[0]) != ':') p[0]++;
                p[0]++;
                m.put(key, parse(s, p));
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            while ((c = s.charAt(++p[0])) != '"') {
                if (c == '\\') {
                    c = s.charAt(++p[0]);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16); p[0] += 4; }
                    else c = switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; };
                }
                b.append(c);
            }
            p[0]++;
            return b.toString();
        }
        for (String word : List.of("true", "false", "null"))
            if (s.startsWith(word, p[0])) { p[0] += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        return Double.parseDouble(s.substring(start, p[0]));
    }

    static String json(Object v) {
        if (v instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(json(k) + ":" + json(x)));
            return j.toString();
        }
        if (v instanceof List<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            l.forEach(x -> j.add(json(x)));
            return j.toString();
        }
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
        return String.valueOf(v); // null, Boolean, Long, Integer, other Doubles
    }

    static void ensureTls(Path tls) throws Exception {
        Path ks = tls.resolve("server.p12"), ts = tls.resolve("trust.p12"), crt = tls.resolve("server.crt");
        if (Files.exists(ks) && Files.exists(ts)) return;
        Files.createDirectories(tls);
        for (Path p : List.of(ks, ts, crt)) Files.deleteIfExists(p);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        keytool(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOSTS.get(0), "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", PASS, "-keypass", PASS);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", ks.toString(), "-storepass", PASS, "-file", crt.toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", crt.toString(),
                "-storetype", "PKCS12", "-keystore", ts.toString(), "-storepass", PASS);
    }

    static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static KeyStore load(Path p) throws Exception {
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(p)) { k.load(in, PASS.toCharArray()); }
        return k;
    }

    /** true: this stub (same cert) answers; false: nothing listens (yet); IOException: something else answers. */
    static boolean stubAnswers(int port, Path tls) throws IOException {
        SSLContext c;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(tls.resolve("trust.p12")));
            c = SSLContext.getInstance("TLS");
            c.init(null, tmf.getTrustManagers(), null);
        } catch (Exception e) {
            return false; // trust.p12 not written yet
        }
        try (SSLSocket s = (SSLSocket) c.getSocketFactory().createSocket()) {
            try {
                s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
            } catch (ConnectException e) {
                return false;
            }
            s.setSoTimeout(10_000);
            s.startHandshake();
            return true;
        }
    }
}
