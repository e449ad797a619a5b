// Stand-in for the app's backend (the endpoints named in models/ServerURL) and its JP postcode
// lookup, for runs and tests on this machine. Plain JDK 17 and com.sun.net.httpserver, no library.
// Fixed data is read from stubs/data/ (relative to the working directory, the project root); what
// requests store goes into the data folder given to start(). Payment is a stand-in: it always
// answers unpaid, and nothing here can set an order to paid.
package com.velnetia.meshcanvas.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    static final File FIXED = new File("stubs/data");
    static final String CART = "13"; // tx_status of an order put in the cart (LoginForm)
    static final String PLACED = "8"; // tx_status of an order that needs no payment (OrderFill's zero total)

    final HttpServer http;
    final ExecutorService pool = Executors.newFixedThreadPool(4);
    final File dataDir;
    final Random random = new Random();

    interface Handler {
        String handle(Req r) throws IOException;
    }

    /** One request: its path and its parameters from the query, a form or a multipart body. */
    record Req(String path, Map<String, String> p, Map<String, Upload> files) {
        String get(String key) {
            return p.getOrDefault(key, "");
        }
    }

    record Upload(String filename, byte[] data) {
    }

    StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", ex -> send(ex, 404, "text/plain", "Not found"));
        // Catalogue
        json("/900_AndroidAppCaps.php", r -> fixedText("caps.json"));
        json("/104_FrameConfig_Android_20180718.php", r -> fixedText("frame_config.json"));
        json("/991_SupportedCountries_v2.php", r -> fixedText("countries.json"));
        json("/992_PostCodeCheck.php", this::checkPostcode);
        // The JP postcode lookup (caps get_address_from_zip_url), an outside service of the app
        route("/zip_address.php", "text/xml; charset=utf-8", this::zipAddress);
        json("/111_check_deliver_fee_us_170326.php", this::deliverFee);
        json("/204_GetCPStatus_v2_us.php", this::couponStatus);
        json("/203_SetCPUse.php", this::couponUsed);
        json("/9972_GetReward.php", r -> json("num", count(load("rewards").getProperty(r.get("user_id")))));
        json("/9971_SetInstallReward.php", this::installReward);
        // Members
        json("/102_SignUp.php", this::register);
        json("/103_SignIn.php", this::signIn);
        json("/103_getCartNum.php", this::badge);
        // Orders; the _JP variants are the same paths on another host
        json("/118_UploadImageServer.php", this::upload);
        json("/128_SetOrderInfoServer_us_mail.php", this::setOrder);
        json("/mobileweb/query_order_v4.php", this::queryOrder);
        json("/123_SendMail.php", this::sendMail);
        json("/166_SetTxStatus.php", r -> "[" + tx(r, "status_reports") + "]");
        json("/165_SetTxCnt.php", r -> "[" + tx(r, "count_reports") + "]");
        // flag 1 would mean paid: only a payment service records payments, and this stand-in has none.
        json("/163_GetTxStatus_us.php", r -> "[" + json("flag", 0, "status", order(r.get("order_id")).isEmpty() ? "unknown order" : "unpaid") + "]");
        // Billing stand-in
        json("/stripe/stripe_create_customer.php", r -> r.get("token").isEmpty() ? json("flag", 1, "msg", "No card token was given.")
                : json("flag", 0, "msg", "cus_" + sha256(r.get("email").toLowerCase()).substring(0, 14)));
        json("/stripe/stripe_checkout.php", r -> json("flag", 1, "msg", "The payment was declined: this stand-in server takes no payments."));
        html("/paypal_us/paypal_checkout_mail_int.php", this::payPal);
        html("/paypal_us/paypal_cancel.php", r -> page("Payment cancelled", "<p>The payment was cancelled.</p>"));
        // Web pages of the app's WebViews
        html("/mobileweb/global_app_shopcart_mail.php", this::shopCart);
        html("/mobileweb/global_app_listorder_mail.php", this::orderList);
        html("/mobileweb/global_other_settings_mail.php", this::account);
        // Logs
        json("/123_SendLog_us.php", r -> log("send_log", r));
        json("/994_SendLog.php", r -> log("new_log", r));
        json("/stripe/stripe_log.php", r -> log("stripe_log", r));
        http.start();
    }

    public static StandInServer start(int port, File dataDir) {
        try {
            return new StandInServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: StandInServer port [dataDir]");
            System.exit(2);
        }
        File dir = new File(args.length > 1 ? args[1] : "target/server-data");
        System.out.println("Stand-in server at " + start(Integer.parseInt(args[0]), dir).base() + ", data in " + dir.getAbsolutePath());
    }

    // ---- HTTP

    void json(String path, Handler h) {
        route(path, "application/json; charset=utf-8", h);
    }

    void html(String path, Handler h) {
        route(path, "text/html; charset=utf-8", h);
    }

    void route(String path, String type, Handler h) {
        http.createContext(path, ex -> {
            if (!ex.getRequestURI().getPath().equals(path)) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            try {
                Req r = parse(ex);
                String body;
                synchronized (this) {
                    body = h.handle(r);
                }
                send(ex, 200, type, body);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req(ex.getRequestURI().getPath(), new HashMap<>(), new HashMap<>());
        if (ex.getRequestURI().getRawQuery() != null) {
            pairs(ex.getRequestURI().getRawQuery(), r, true);
        }
        byte[] body = ex.getRequestBody().readAllBytes(); // HttpServer undoes the chunked coding the app sends
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && boundary.find()) {
            multipart(body, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1), r);
        } else if (body.length > 0) {
            // The app's WebViews post key=value pairs joined by '&' without URL-encoding them.
            pairs(new String(body, StandardCharsets.UTF_8), r, false);
        }
        return r;
    }

    static void pairs(String text, Req r, boolean encoded) {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                try {
                    value = encoded ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value;
                } catch (IllegalArgumentException keptAsSent) {
                }
                r.p().put(pair.substring(0, eq), value);
            }
        }
    }

    static final Pattern NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");
    static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    static final byte[] HEADERS_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    /** Text parts become parameters (UTF-8); parts with a filename are kept as bytes. */
    static void multipart(byte[] body, byte[] delimiter, Req r) {
        for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
            int start = at + delimiter.length, next = indexOf(body, delimiter, start), headersEnd = indexOf(body, HEADERS_END, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break; // the closing delimiter, or a broken part
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2)); // less the CRLF before the delimiter
            Matcher name = NAME.matcher(headers), filename = FILENAME.matcher(headers);
            if (name.find() && filename.find()) {
                r.files().put(name.group(1), new Upload(filename.group(1), content));
            } else if (name.reset().find()) {
                r.p().put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = from; i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- Storage: fixed data in stubs/data, stored data as .properties files under dataDir

    String fixedText(String name) throws IOException {
        return Files.readString(new File(FIXED, name).toPath()).replace("@BASE@", base());
    }

    static Properties read(File f) throws IOException {
        Properties p = new Properties();
        if (f.exists()) {
            try (Reader in = Files.newBufferedReader(f.toPath())) {
                p.load(in);
            }
        }
        return p;
    }

    static Properties fixed(String name) throws IOException {
        return read(new File(FIXED, name));
    }

    File file(String name) {
        return new File(dataDir, name + ".properties");
    }

    Properties load(String name) throws IOException {
        return read(file(name));
    }

    void save(String name, Properties p) throws IOException {
        File f = file(name);
        f.getParentFile().mkdirs();
        try (Writer out = Files.newBufferedWriter(f.toPath())) {
            p.store(out, null);
        }
    }

    /** Adds one to a counter in a stored file. */
    void increment(String name, String key) throws IOException {
        Properties p = load(name);
        p.setProperty(key, Integer.toString(count(p.getProperty(key)) + 1));
        save(name, p);
    }

    void append(String path, String text) throws IOException {
        File f = new File(dataDir, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ---- Values

    static String json(Object... keysAndValues) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            b.append(i > 0 ? "," : "").append(quote(keysAndValues[i].toString())).append(':')
                    .append(v instanceof Number || v instanceof Boolean ? v.toString() : quote(String.valueOf(v)));
        }
        return b.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int count(String s) {
        return s == null ? 0 : (int) number(s);
    }

    static double money(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static List<String> list(String commaList) {
        List<String> items = new ArrayList<>();
        for (String s : commaList.split(",")) {
            if (!s.isBlank()) {
                items.add(s.trim());
            }
        }
        return items;
    }

    // ---- Catalogue

    String checkPostcode(Req r) throws IOException {
        String country = r.get("country_code").trim().toUpperCase(), code = r.get("post_code").trim().toUpperCase();
        String compact = code.replaceAll("[\\s-]", "");
        String formats = fixed("postcodes.properties").getProperty(country);
        if (formats == null) {
            return json("result", code, "flag", compact.isEmpty() ? 1 : 0, "msg", compact.isEmpty() ? "Please enter a postcode." : "");
        }
        for (String format : formats.split(",")) {
            if (fits(format.replaceAll("[ -]", ""), compact)) {
                StringBuilder normal = new StringBuilder();
                int j = 0;
                for (char c : format.toCharArray()) {
                    normal.append(c == '9' || c == 'A' ? compact.charAt(j++) : c);
                }
                return json("result", normal, "flag", 0, "msg", "");
            }
        }
        return json("result", code, "flag", 1, "msg", "This postcode does not fit the format for " + country + ": " + formats.replace(",", " or ") + ".");
    }

    /** The JP address of a postcode (zip, digits only) from the table in jp_postcodes.properties. */
    String zipAddress(Req r) throws IOException {
        String[] a = fixed("jp_postcodes.properties").getProperty(r.get("zip"), "").split(",");
        return a.length < 3 ? "<result result_values_count=\"0\"/>" : "<result result_values_count=\"1\"/><value state=\"" + a[0]
                + "\" city=\"" + a[1] + "\" address=\"" + a[2] + "\" company=\"none\"/>";
    }

    /** In a format, 9 stands for a digit and A for a letter. */
    static boolean fits(String format, String code) {
        if (format.length() != code.length()) {
            return false;
        }
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (format.charAt(i) == '9' ? c < '0' || c > '9' : c < 'A' || c > 'Z') {
                return false;
            }
        }
        return true;
    }

    String deliverFee(Req r) throws IOException {
        Properties fees = fixed("fees.properties");
        // OrderFill sends no destination, only the app's locale; another caller may name the country.
        String country = !r.get("rec_country").isEmpty() ? r.get("rec_country") : !r.get("country_code").isEmpty() ? r.get("country_code") : r.get("locale");
        if (fees.getProperty(country + ".0") == null) {
            country = "*";
        }
        boolean express = fees.getProperty(country + ".1") != null;
        String[] days = fees.getProperty(country + ".days").split(",");
        return json("deliver_fee", number(fees.getProperty(country + (express && r.get("deliver_select").equals("1") ? ".1" : ".0"))),
                "tx_twoday_ship_txt", fees.getProperty("express_text"),
                "standard_day1", count(days[0]), "production_day1", count(days[1]), "standard_day2", count(days[2]), "production_day2", count(days[3]),
                "ship_way_num", express ? 2 : 1, "print_select_off", count(fees.getProperty("print_select_off")));
    }

    /** Percent off (1 to 100) and allowed uses, or null for no coupon. */
    static int[] coupon(String code) throws IOException {
        String[] entry = fixed("coupons.properties").getProperty(code, "0").split(",");
        int percent = count(entry[0]);
        return percent >= 1 && percent <= 100 ? new int[]{percent, entry.length > 1 ? count(entry[1]) : 0} : null;
    }

    boolean usable(String code, int[] coupon) throws IOException {
        return coupon != null && (coupon[1] == 0 || list(load("coupons_used").getProperty(code, "")).size() < coupon[1]);
    }

    String couponStatus(Req r) throws IOException {
        String code = r.get("cpid").trim().toUpperCase();
        int[] coupon = coupon(code);
        if (!usable(code, coupon)) {
            return json("flag", 1, "coupon_num", 0, "msg", coupon == null ? "This coupon code is not valid." : "This coupon code has been used already.");
        }
        return json("flag", 0, "coupon_num", money(number(r.get("amount")) * coupon[0] / 100), "msg", "Coupon accepted: " + coupon[0] + "% off the items.");
    }

    String couponUsed(Req r) throws IOException {
        String code = r.get("cpid").trim().toUpperCase();
        if (!usable(code, coupon(code))) {
            return json("flag", 1, "msg", "This coupon code cannot be used.");
        }
        Properties used = load("coupons_used");
        used.setProperty(code, used.getProperty(code, "") + r.get("order_id") + ",");
        save("coupons_used", used);
        return json("flag", 0);
    }

    /** Records an install once per user; a referred new user (num_use 1) earns one free piece. */
    String installReward(Req r) throws IOException {
        String user = r.get("user_id"), sharer = r.get("sharer_id");
        Properties installs = load("installs");
        if (user.isEmpty() || installs.containsKey(user)) {
            return json("flag", 1, "msg", "This install is recorded already.");
        }
        installs.setProperty(user, sharer + "," + r.get("num_use") + "," + now());
        save("installs", installs);
        if (r.get("num_use").equals("1") && !sharer.isEmpty() && !sharer.equals(user)) {
            increment("rewards", user);
        }
        return json("flag", 0);
    }

    // ---- Members

    String memberFile(String email) {
        return "members/" + URLEncoder.encode(email.trim().toLowerCase(), StandardCharsets.UTF_8);
    }

    /** The member with this e-mail and password, or null. */
    Properties signedIn(String email, String password) throws IOException {
        Properties m = load(memberFile(email));
        return !m.isEmpty() && m.getProperty("pwd_sha256").equals(sha256(password)) ? m : null;
    }

    String register(Req r) throws IOException {
        String email = r.get("umail").trim();
        if (!email.contains("@") || r.get("upwd").isEmpty()) {
            return json("flag", 1, "msg", "Please give an e-mail address and a password.");
        }
        if (file(memberFile(email)).exists()) {
            return json("flag", 1, "msg", "This e-mail address is registered already. Please log in.");
        }
        Properties m = new Properties();
        m.putAll(Map.of("email", email, "pwd_sha256", sha256(r.get("upwd")), "uname", r.get("uname"), "uname_l", r.get("uname_l"),
                "fb_logined", r.get("fb_logined"), "coins", "0", "created", now()));
        save(memberFile(email), m);
        return json("flag", 0, "msg", "Welcome, " + r.get("uname") + "! Your account has been created.");
    }

    String signIn(Req r) throws IOException {
        Properties m = signedIn(r.get("umail"), r.get("upwd"));
        return m == null ? json("flag", 1, "msg", "The e-mail address or the password is not correct.")
                : json("flag", 0, "msg", "Welcome back, " + m.getProperty("uname") + "!", "uname", m.getProperty("uname"),
                "uname_l", m.getProperty("uname_l"), "coin_left", number(m.getProperty("coins")));
    }

    String badge(Req r) throws IOException {
        Properties m = signedIn(r.get("umail"), r.get("upwd"));
        return m == null ? json("flag", 1, "msg", "Not signed in.") : json("flag", 0, "num", cart(m.getProperty("email"), null).size());
    }

    // ---- Orders

    Properties order(String id) throws IOException {
        return id.matches("[0-9]{20}") ? load("orders/" + id) : new Properties();
    }

    /** Orders in the cart of this e-mail, or among these ids when email is null. */
    List<Properties> cart(String email, List<String> ids) throws IOException {
        List<Properties> out = new ArrayList<>();
        File[] files = new File(dataDir, "orders").listFiles();
        for (File f : files == null ? new File[0] : files) {
            Properties o = read(f);
            if (CART.equals(o.getProperty("tx_status"))
                    && (email != null ? email.equalsIgnoreCase(o.getProperty("umail")) : ids.contains(o.getProperty("order_id")))) {
                out.add(o);
            }
        }
        out.sort((a, b) -> a.getProperty("order_id").compareTo(b.getProperty("order_id")));
        return out;
    }

    /** Prints, tiles or pages of an order: the sum of its per-image copies. */
    static int pieces(Properties o) {
        int n = 0;
        for (String s : list(o.getProperty("duplicate_num", ""))) {
            n += count(s);
        }
        return n > 0 ? n : count(o.getProperty("image_number"));
    }

    /** name, pieces in the base price, base price, price of each further piece (USD) */
    static String[] product(String id) throws IOException {
        return fixed("products.properties").getProperty(id, "Product " + id + ",0,0,0").split(",");
    }

    static String[] product(Properties o) throws IOException {
        return product(o.getProperty("product", "0"));
    }

    static double price(String[] product, int pieces) {
        return money(number(product[2]) + Math.max(0, pieces - count(product[1])) * number(product[3]));
    }

    String upload(Req r) throws IOException {
        String destDir = r.get("destDir"); // "ToPrint\" and the order's image_path
        String folder = destDir.substring(Math.max(destDir.lastIndexOf('\\'), destDir.lastIndexOf('/')) + 1);
        Upload file = r.files().values().stream().findFirst().orElse(null);
        if (!folder.matches("[A-Za-z0-9_-]+") || file == null || !file.filename().matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*")) {
            return "[" + json("flag", 1, "msg", "A file and a destDir are needed.") + "]";
        }
        if (!r.get("fsize").isEmpty() && count(r.get("fsize")) != file.data().length) {
            return "[" + json("flag", 1, "msg", "The file arrived incomplete.") + "]";
        }
        File target = new File(dataDir, "uploads/" + folder + "/" + file.filename());
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), file.data());
        return "[" + json("flag", 0) + "]";
    }

    String setOrder(Req r) throws IOException {
        String id = r.get("order_id");
        if (!id.matches("[0-9]{20}") || file("orders/" + id).exists()) {
            return "[" + json("flag", 1, "msg", "The order id is not valid or is taken.") + "]";
        }
        Properties o = new Properties();
        o.putAll(r.p());
        o.setProperty("received", now());
        save("orders/" + id, o);
        // the cart orders it merges are placed with it and leave the cart
        if (PLACED.equals(o.getProperty("tx_status"))) {
            for (String part : list(o.getProperty("merge_order_id", ""))) {
                Properties merged = order(part);
                if (CART.equals(merged.getProperty("tx_status"))) {
                    merged.setProperty("tx_status", PLACED);
                    save("orders/" + part, merged);
                }
            }
        }
        return "[" + json("flag", 0) + "]";
    }

    /** A stored order or cart merge, as the cart's checkout reads it. */
    String queryOrder(Req r) throws IOException {
        Properties o = order(r.get("order_id"));
        List<Properties> parts = new ArrayList<>();
        for (String id : list(o.getProperty("merge_of", o.getProperty("order_id", "")))) {
            if (!order(id).isEmpty()) {
                parts.add(order(id));
            }
        }
        if (parts.isEmpty()) {
            return json("fail", "Order " + r.get("order_id") + " was not found.");
        }
        Map<String, Integer> byProduct = new LinkedHashMap<>();
        List<String> ids = new ArrayList<>(), dup = new ArrayList<>(), paths = new ArrayList<>(), styles = new ArrayList<>();
        // OrderFill reads the piece count as the third word of showstr; ';' becomes a line break.
        StringBuilder lines = new StringBuilder();
        for (Properties part : parts) {
            byProduct.merge(part.getProperty("product", "0"), pieces(part), Integer::sum);
            ids.add(part.getProperty("order_id"));
            dup.add(part.getProperty("duplicate_num", ""));
            paths.add(part.getProperty("image_path", ""));
            styles.add(part.getProperty("style_id", ""));
            lines.append(";").append(part.getProperty("order_id")).append(": ").append(product(part)[0]).append(" x ").append(pieces(part));
        }
        double amount = 0;
        int total = 0;
        List<String> productOrder = new ArrayList<>();
        for (Map.Entry<String, Integer> e : byProduct.entrySet()) {
            amount += price(product(e.getKey()), e.getValue());
            total += e.getValue();
            productOrder.add(e.getKey() + ":" + e.getValue());
        }
        return json("product", count(parts.get(0).getProperty("product")), "duplicate_num", String.join(",", dup),
                "image_path", String.join(",", paths), "product_arr", String.join(",", styles), "merge_amount", money(amount),
                "merge_order_id", String.join(",", ids), "showstr", "Merged order: " + total + " pieces" + lines,
                "product_order", String.join(",", productOrder));
    }

    String sendMail(Req r) throws IOException {
        Properties o = order(r.get("order_id"));
        if (o.isEmpty()) {
            return json("flag", 1, "msg", "Unknown order.");
        }
        String id = o.getProperty("order_id");
        append("outbox/" + id + "-" + System.currentTimeMillis() + ".txt", "To: " + o.getProperty("umail", "") + "\nSubject: Your order " + id
                + "\n\nHello " + o.getProperty("uname", "") + ",\n\nthank you for your order " + id + ": " + product(o)[0] + " x " + pieces(o) + ".\n"
                + (CART.equals(o.getProperty("tx_status")) ? "It is waiting in your cart."
                : "Amount: " + o.getProperty("amount", "") + " " + o.getProperty("currency", "") + (PLACED.equals(o.getProperty("tx_status")) ? ", placed." : ", waiting for payment."))
                + "\nShip to: " + String.join(" ", o.getProperty("rec_name", ""), o.getProperty("rec_name_l", ""), o.getProperty("rec_address", ""),
                o.getProperty("rec_address2", ""), o.getProperty("rec_city", ""), o.getProperty("rec_zip", ""), o.getProperty("rec_country", "")) + "\n");
        return json("flag", 0);
    }

    /** Counts a transaction report for a known order; it marks nothing as paid. */
    String tx(Req r, String key) throws IOException {
        if (order(r.get("order_id")).isEmpty()) {
            return json("flag", 1, "msg", "Unknown order.");
        }
        increment("tx/" + r.get("order_id"), key);
        return json("flag", 0);
    }

    // ---- Web pages

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    /** A form posting multipart/form-data, so that values arrive as they were typed. */
    static String form(String action, Map<String, String> hidden, String button, String inputs) {
        StringBuilder b = new StringBuilder("<form method=\"post\" enctype=\"multipart/form-data\" action=\"" + esc(action) + "\">");
        new TreeMap<>(hidden).forEach((k, v) -> b.append("<input type=\"hidden\" name=\"").append(esc(k)).append("\" value=\"").append(esc(v)).append("\">"));
        return b.append(inputs).append("<button type=\"submit\">").append(esc(button)).append("</button></form>").toString();
    }

    static final String LOGIN_INPUTS = "<p>E-mail <input type=\"email\" name=\"umail\"></p><p>Password <input type=\"password\" name=\"passwd\"></p>";
    static final String CONTINUE = "<p><a href=\"?continue_shop=1\">Continue shopping</a></p>";

    /** The checkout page; its form leads to the result page, which always holds the failed result. */
    String payPal(Req r) throws IOException {
        String id = r.get("order_id");
        Properties o = order(id);
        if (r.get("act").equals("pay") || o.isEmpty()) {
            return page("Payment", "<div id=\"trans_result\">NUPHOTO_PAYMENT_FAIL</div><p>"
                    + (o.isEmpty() ? "This order was not found." : "The payment was not completed: this stand-in server takes no payments.") + "</p>");
        }
        return page("Payment", "<div id=\"trans_result\"></div><p>Order " + id + ": " + esc(product(o)[0]) + " x " + pieces(o) + "</p><p>Total: "
                + esc(o.getProperty("amount", "") + " " + o.getProperty("currency", "")) + "</p>"
                + form(r.path(), Map.of("order_id", id, "act", "pay"), "Pay with PayPal", "")
                + "<p><a href=\"/paypal_us/paypal_cancel.php?order_id=" + id + "\">Cancel</a></p>");
    }

    /**
     * The cart of the member (umail and passwd) or of the listed orders (local_order_id, or a guest's
     * umail and order_id). The app's script reads #nuphoto_login_* after a login here, and
     * #app_mergeorder_done_v2 with #order_id after a merge, on a URL holding app_mergeorder_done.
     */
    String shopCart(Req r) throws IOException {
        Properties m = r.get("umail").isEmpty() || r.get("passwd").isEmpty() ? null : signedIn(r.get("umail"), r.get("passwd"));
        boolean login = r.get("act").equals("login");
        List<String> ids = list(r.get("local_order_id"));
        if (!r.get("umail").isEmpty() && r.get("umail").equalsIgnoreCase(order(r.get("order_id")).getProperty("umail"))) {
            ids.add(r.get("order_id"));
        }
        List<Properties> cart = m != null ? cart(m.getProperty("email"), null) : cart(null, ids);
        Map<String, String> keep = new HashMap<>(Map.of("app_index", r.get("app_index"), "country_code", r.get("country_code")));
        keep.putAll(m != null ? Map.of("umail", r.get("umail"), "passwd", r.get("passwd")) : Map.of("local_order_id", String.join(",", ids)));
        StringBuilder b = new StringBuilder("<div style=\"display:none\"><span id=\"nuphoto_login_success\">" + (login && m != null ? 1 : 0)
                + "</span><span id=\"nuphoto_login_account\">" + (login && m != null ? esc(r.get("umail")) : "")
                + "</span><span id=\"nuphoto_login_passwd\">" + (login && m != null ? esc(r.get("passwd")) : "") + "</span></div>");
        if (r.p().containsKey("app_mergeorder_done")) {
            List<String> chosen = new ArrayList<>();
            for (Properties o : cart) {
                if (r.p().containsKey("sel_" + o.getProperty("order_id"))) {
                    chosen.add(o.getProperty("order_id"));
                }
            }
            if (!chosen.isEmpty()) {
                String id = new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date()) + String.format("%05d", random.nextInt(100000));
                Properties merged = new Properties();
                merged.putAll(Map.of("order_id", id, "merge_of", String.join(",", chosen), "umail", cart.get(0).getProperty("umail", ""),
                        "country_code", r.get("country_code"), "received", now()));
                save("orders/" + id, merged);
                return page("Shopping cart", b + "<div id=\"app_mergeorder_done_v2\"><p>Your orders are merged into order <span id=\"order_id\">"
                        + id + "</span>.</p></div>");
            }
            b.append("<p>Please choose at least one order.</p>");
        }
        if (m == null) {
            keep.put("act", "login");
            b.append(login ? "<p>The e-mail address or the password is not correct.</p>" : "").append(form(r.path(), keep, "Log in", LOGIN_INPUTS));
            keep.remove("act");
        } else {
            b.append("<p>Signed in as ").append(esc(m.getProperty("email"))).append("</p>");
        }
        StringBuilder rows = new StringBuilder("<table><tr><th></th><th>Order</th><th>Product</th><th>Pieces</th><th>Price (USD)</th></tr>");
        for (Properties o : cart) {
            String id = o.getProperty("order_id");
            rows.append("<tr><td><input type=\"checkbox\" name=\"sel_").append(id).append("\" value=\"1\" checked></td><td>").append(id)
                    .append("</td><td>").append(esc(product(o)[0])).append("</td><td>").append(pieces(o)).append("</td><td>")
                    .append(price(product(o), pieces(o))).append("</td></tr>");
        }
        b.append(cart.isEmpty() ? "<p>Your cart is empty.</p>" : form("?app_mergeorder_done=1", keep, "Check out the chosen orders", rows + "</table>"));
        return page("Shopping cart", b + CONTINUE);
    }

    /** The listed orders (local_order_id), order_id in bold. */
    String orderList(Req r) throws IOException {
        StringBuilder b = new StringBuilder();
        for (String id : list(r.get("local_order_id"))) {
            Properties o = order(id);
            if (!o.isEmpty() && !o.containsKey("merge_of")) {
                String text = id + ": " + product(o)[0] + " x " + pieces(o) + ", " + (CART.equals(o.getProperty("tx_status")) ? "in the cart" : PLACED.equals(o.getProperty("tx_status")) ? "placed"
                        : "waiting for payment (" + o.getProperty("amount", "") + " " + o.getProperty("currency", "") + ")") + ", received " + o.getProperty("received");
                b.append(id.equals(r.get("order_id")) ? "<li><b>" + esc(text) + "</b></li>" : "<li>" + esc(text) + "</li>");
            }
        }
        return page("My orders", (b.length() == 0 ? "<p>No orders yet.</p>" : "<ul>" + b + "</ul>") + CONTINUE);
    }

    String account(Req r) throws IOException {
        Properties m = signedIn(r.get("umail"), r.get("passwd"));
        if (m == null) {
            return page("My account", (r.get("umail").isEmpty() ? "" : "<p>The e-mail address or the password is not correct.</p>")
                    + form(r.path(), Map.of(), "Show my account", LOGIN_INPUTS));
        }
        return page("My account", "<p>Name: " + esc(m.getProperty("uname") + " " + m.getProperty("uname_l")) + "</p><p>E-mail: "
                + esc(m.getProperty("email")) + "</p><p>Points: " + number(m.getProperty("coins")) + "</p><p>Orders in the cart: "
                + cart(m.getProperty("email"), null).size() + "</p><p>Member since " + m.getProperty("created") + "</p>");
    }

    // ---- Logs

    String log(String name, Req r) throws IOException {
        StringBuilder line = new StringBuilder(now());
        new TreeMap<>(r.p()).forEach((k, v) -> line.append('\t').append(k).append('=').append(v.replaceAll("[\t\r\n]", " ")));
        append("logs/" + name + ".txt", line + "\n");
        return json("flag", 0);
    }
}
