/*
 * Stand-in for the app's own server script api.php, which can't be had here. A small working
 * replacement on this machine, JDK only (a plain socket server): state in memory, started from freerate-data.txt beside
 * this file. Every screen posts "<action>=y" forms to .../api.php and reads a JSON reply; product
 * images and avatars are paths served here by GET. Tests and the start run it on a free port and
 * point the app at it with the system property "freerate.server".
 */
package com.torbevio.freerate.server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiServer {
    static final String API = "/система/модули/свободная_оценка/api.php";
    static final String DEFAULT_AVATAR = "/images/default_user.png";

    static final class Account {
        String email, password, nickname, avatar = DEFAULT_AVATAR;
    }

    static final class Product {
        String name, image;
        final List<Map<String, Object>> additives = new ArrayList<>(), nutriments = new ArrayList<>();
    }

    static final class Review {
        int id, rate;
        String barcode, pluses, minuses, review, date;
        Account author;
    }

    /** Country of a barcode's GS1 prefix: first prefix, last prefix, country. */
    private static final Object[][] GS1 = {
            {0, 139, "США и Канада"}, {300, 379, "Франция"}, {400, 440, "Германия"}, {460, 469, "Россия"},
            {481, 481, "Беларусь"}, {482, 482, "Украина"}, {487, 487, "Казахстан"}, {500, 509, "Великобритания"},
            {590, 590, "Польша"}, {690, 699, "Китай"}, {800, 839, "Италия"}, {840, 849, "Испания"}};

    private final ServerSocket socket;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final List<Review> reviews = new ArrayList<>();
    private final Set<String> reports = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private String technicalMessage = "false";
    private int nextReviewId = 1;

    private ApiServer(int port) throws IOException {
        files.put(DEFAULT_AVATAR, resource("default_user.png"));
        load();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "api.php stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts the stand-in on the given port of the loopback address; 0 takes a free one. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    /** The base URL for the "freerate.server" setting. */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private void load() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                ApiServer.class.getResourceAsStream("freerate-data.txt"), StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "message":
                    technicalMessage = f[1];
                    break;
                case "account":
                    Account account = new Account();
                    account.email = f[1];
                    account.password = f[2];
                    account.nickname = f[3];
                    accounts.put(account.email, account);
                    break;
                case "product":
                    Product product = new Product();
                    product.name = f[2];
                    if (!f[3].isEmpty()) {
                        product.image = "/images/" + f[1] + ".jpg";
                        files.put(product.image, resource(f[3]));
                    }
                    products.put(f[1], product);
                    break;
                case "additive":
                    products.get(f[1]).additives.add(map("name", f[2], "title", f[3]));
                    break;
                case "nutriment":
                    products.get(f[1]).nutriments.add(map("label", f[2], "value_100g", f[3], "value_serving", f[4], "unit", f[5]));
                    break;
                case "review":
                    Review review = new Review();
                    review.barcode = f[1];
                    review.author = accounts.get(f[2]);
                    review.rate = Integer.parseInt(f[3]);
                    review.pluses = f[4];
                    review.minuses = f[5];
                    review.review = f[6];
                    review.date = f[7];
                    review.id = nextReviewId++;
                    reviews.add(review);
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                exchange(client);
            } catch (IOException | RuntimeException e) {
                // A closed server ends the loop; a broken request ends only its own connection.
            }
        }
    }

    /** One HTTP/1.1 request and its reply. The request line is read as bytes, so the api.php path
     * may come percent-encoded or, as the JVM's HttpURLConnection sends it, in raw UTF-8. */
    private void exchange(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String[] request = line(in).split(" ");
        int length = 0;
        String type = "";
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            String name = header.substring(0, header.indexOf(':')).trim().toLowerCase(Locale.ROOT);
            String value = header.substring(header.indexOf(':') + 1).trim();
            if (name.equals("content-length")) length = Integer.parseInt(value);
            if (name.equals("content-type")) type = value;
        }
        byte[] body = in.readNBytes(length);
        String path = URLDecoder.decode(new String(request[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        if (request[0].equals("GET")) {
            byte[] file = files.get(path);
            if (file == null) {
                send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(out, "200 OK", path.endsWith(".png") ? "image/png" : "image/jpeg", file);
            }
        } else if (request[0].equals("POST") && path.equals(API)) {
            Map<String, Object> form = type.startsWith("multipart/form-data")
                    ? multipart(body, type.substring(type.indexOf("boundary=") + 9))
                    : urlencoded(new String(body, StandardCharsets.UTF_8));
            send(out, "200 OK", "application/json; charset=utf-8", json(answer(form)).getBytes(StandardCharsets.UTF_8));
        } else {
            send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("Connection closed");
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private Map<String, Object> answer(Map<String, Object> form) {
        if (is(form, "verfly_token")) return verifyToken(text(form, "token"));
        if (is(form, "login_google")) return loginGoogle(form);
        if (is(form, "login_unity")) return loginUnity(form);

        Account user = tokens.get(text(form, "token"));
        if (user == null) return error("Сессия устарела, войдите заново");
        String barcode = text(form, "barcode");
        if (is(form, "search_barcode")) return searchBarcode(user, barcode);
        if (is(form, "set_name")) return setName(barcode, text(form, "name").trim());
        if (is(form, "add_review")) return saveReview(user, barcode, form, null);
        if (is(form, "change_review")) return saveReview(user, barcode, form, text(form, "id"));
        if (is(form, "delet_review")) return deleteReview(user, barcode, text(form, "id"));
        if (is(form, "get_product_detalization")) return details(barcode);
        if (is(form, "send_report")) return report(user, text(form, "type"), text(form, "id"), text(form, "reason"));
        if (is(form, "set_image")) return setImage(barcode, form.get("image"));
        if (is(form, "get_my_reviews")) return myReviews(user);
        return error("Неизвестное действие");
    }

    private Map<String, Object> verifyToken(String token) {
        Account user = tokens.get(token);
        if (user == null) return map("online", false);
        return map("online", true, "data", map("nickname", user.nickname, "avatar", user.avatar,
                "technical_message", technicalMessage, "count_products", products.size(), "count_reviews", reviews.size()));
    }

    private Map<String, Object> loginGoogle(Map<String, Object> form) {
        String email = text(form, "email");
        if (email.isEmpty() || text(form, "id").isEmpty()) return error("Google не передал данные аккаунта");
        Account user = accounts.get(email);
        if (user == null) {
            user = new Account();
            user.email = email;
            user.nickname = text(form, "name").isEmpty() ? email : text(form, "name");
            if (text(form, "avatar").startsWith("https")) user.avatar = text(form, "avatar");
            accounts.put(email, user);
        }
        return signedIn(user);
    }

    private Map<String, Object> loginUnity(Map<String, Object> form) {
        Account user = accounts.get(text(form, "email").trim());
        if (user == null || user.password == null || !user.password.equals(text(form, "password"))) {
            return error("Неверный e-mail или пароль");
        }
        return signedIn(user);
    }

    private Map<String, Object> signedIn(Account user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return map("error", false, "token", token, "data", map("nickname", user.nickname, "avatar", user.avatar));
    }

    private Map<String, Object> searchBarcode(Account user, String barcode) {
        if (!barcode.matches("\\d{8,14}")) return error("Неверный штрихкод");
        Product product = products.get(barcode);
        Map<String, Object> reply = map("error", false, "product_exists", product != null, "country", country(barcode));
        if (product == null) return reply;
        List<Map<String, Object>> others = new ArrayList<>();
        Review mine = null;
        for (Review review : reviews) {
            if (!review.barcode.equals(barcode)) continue;
            if (review.author == user) {
                mine = review;
            } else {
                others.add(map("rate", review.rate, "nickname", review.author.nickname, "avatar", review.author.avatar,
                        "pluses", review.pluses, "minuses", review.minuses, "review", review.review, "date", review.date,
                        "id", review.id, "report", !reports.contains(user.email + "|review|" + review.id)));
            }
        }
        reply.put("product_main_image", product.image == null ? "N/A" : product.image);
        reply.put("product_name", product.name == null ? "N/A" : product.name);
        reply.put("product_report", !reports.contains(user.email + "|product|" + barcode));
        reply.put("reviews", others);
        reply.put("product_rate", rate(barcode));
        reply.put("available_review", mine == null);
        if (mine != null) {
            reply.put("my_review", map("id", mine.id, "avatar", user.avatar, "nickname", user.nickname, "rate", mine.rate,
                    "pluses", mine.pluses, "minuses", mine.minuses, "review", mine.review, "date", mine.date));
        }
        return reply;
    }

    private Map<String, Object> setName(String barcode, String name) {
        if (!barcode.matches("\\d{8,14}")) return error("Неверный штрихкод");
        if (name.length() < 3) return error("Название не может быть короче 3х символов!");
        Product product = products.computeIfAbsent(barcode, b -> new Product());
        if (product.name != null) return error("У товара уже есть название");
        product.name = name;
        return map("error", false, "product_name", name);
    }

    private Map<String, Object> saveReview(Account user, String barcode, Map<String, Object> form, String id) {
        if (!barcode.matches("\\d{8,14}")) return error("Неверный штрихкод");
        int rate;
        try {
            rate = Integer.parseInt(text(form, "rate"));
        } catch (NumberFormatException e) {
            rate = 0;
        }
        if (rate < 1 || rate > 5) return error("Оценка должна быть от 1 до 5");
        Review review = findReview(user, barcode, id);
        if (id == null && review != null) return error("Вы уже оставили отзыв на этот товар");
        if (id != null && review == null) return error("Отзыв не найден");
        if (review == null) {
            review = new Review();
            review.id = nextReviewId++;
            review.barcode = barcode;
            review.author = user;
            reviews.add(review);
            products.computeIfAbsent(barcode, b -> new Product());
        }
        review.rate = rate;
        review.pluses = text(form, "pluses").trim();
        review.minuses = text(form, "minuses").trim();
        review.review = text(form, "review").trim();
        review.date = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date());
        return map("error", false, "review_id", review.id, "review_user_avatar", user.avatar, "review_user_name", user.nickname,
                "review_rate", review.rate, "review_pluses", review.pluses, "review_minuses", review.minuses,
                "review_review", review.review, "product_rate", rate(barcode));
    }

    /** The user's review of the barcode; with an id, only when it is that review. */
    private Review findReview(Account user, String barcode, String id) {
        for (Review review : reviews) {
            if (review.author == user && review.barcode.equals(barcode)) {
                return id == null || id.equals(String.valueOf(review.id)) ? review : null;
            }
        }
        return null;
    }

    private Map<String, Object> deleteReview(Account user, String barcode, String id) {
        Review review = findReview(user, barcode, id);
        if (review == null) return error("Отзыв не найден");
        reviews.remove(review);
        return map("error", false, "product_rate", rate(barcode));
    }

    private Map<String, Object> details(String barcode) {
        Product product = products.get(barcode);
        if (product == null) return error("Товар не найден");
        String none = "Нет данных";
        return map("error", false, "nutriments", product.nutriments.isEmpty() ? none : product.nutriments,
                "ingridients", product.additives.isEmpty() ? none : product.additives);
    }

    private Map<String, Object> report(Account user, String type, String id, String reason) {
        if (reason.trim().isEmpty()) return error("Не указана причина жалобы");
        boolean exists = false;
        if (type.equals("product")) {
            exists = products.containsKey(id);
        } else if (type.equals("review")) {
            for (Review review : reviews) exists |= String.valueOf(review.id).equals(id);
        } else {
            return error("Неизвестный тип жалобы");
        }
        if (!exists) return error("Нечего обжаловать");
        if (!reports.add(user.email + "|" + type + "|" + id)) return error("Вы уже отправили жалобу");
        return map("error", false, "type", type);
    }

    private Map<String, Object> setImage(String barcode, Object image) {
        if (!barcode.matches("\\d{8,14}")) return error("Неверный штрихкод");
        if (!(image instanceof byte[])) return error("Изображение не получено");
        byte[] jpeg = (byte[]) image;
        if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8 || (jpeg[2] & 0xff) != 0xff) {
            return error("Изображение должно быть в формате JPEG");
        }
        Product product = products.computeIfAbsent(barcode, b -> new Product());
        if (product.image != null) return error("У товара уже есть изображение");
        product.image = "/images/" + barcode + ".jpg";
        files.put(product.image, jpeg);
        return map("error", false, "message", "Изображение добавлено");
    }

    private Map<String, Object> myReviews(Account user) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Review review : reviews) {
            if (review.author != user) continue;
            String name = products.get(review.barcode).name;
            mine.add(map("barcode", review.barcode, "product_name", name == null ? "N/A" : name, "rate", review.rate,
                    "pluses", review.pluses, "minuses", review.minuses, "review", review.review, "date", review.date));
        }
        return map("error", false, "reviews", mine);
    }

    /** The average rate of the barcode's reviews as text: "0" with none, one decimal at most. */
    private String rate(String barcode) {
        int sum = 0, count = 0;
        for (Review review : reviews) {
            if (review.barcode.equals(barcode)) {
                sum += review.rate;
                count++;
            }
        }
        if (count == 0) return "0";
        double average = Math.round(10.0 * sum / count) / 10.0;
        return average == Math.rint(average) ? String.valueOf((int) average) : String.valueOf(average);
    }

    static String country(String barcode) {
        if (barcode.length() == 13) {
            int prefix = Integer.parseInt(barcode.substring(0, 3));
            for (Object[] range : GS1) {
                if (prefix >= (int) range[0] && prefix <= (int) range[1]) return (String) range[2];
            }
        }
        return "Неизвестная страна";
    }

    private static boolean is(Map<String, Object> form, String action) {
        return "y".equals(form.get(action));
    }

    private static String text(Map<String, Object> form, String name) {
        Object value = form.get(name);
        return value instanceof String ? (String) value : "";
    }

    private static Map<String, Object> error(String message) {
        return map("error", true, "message", message);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static Map<String, Object> urlencoded(String body) {
        Map<String, Object> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Parts of a multipart/form-data body: text for plain fields, bytes for file parts. */
    private static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> form = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (start >= 0) {
            int headers = start + delimiter.length - 2;
            if (headers + 2 > body.length || body[headers] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            int end = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || end < 0) break;
            String head = new String(body, headers, headersEnd - headers, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
            int name = head.indexOf("name=\"") + 6;
            String field = head.substring(name, head.indexOf('"', name));
            form.put(field, head.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
            start = end + 2;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** JSON as PHP's json_encode writes it: characters past ASCII as \\u escapes. */
    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (out.length() > 1) out.append(',');
                out.append(json(item));
            }
            return out.append(']').toString();
        }
        if (!(value instanceof String)) return String.valueOf(value);
        StringBuilder out = new StringBuilder("\"");
        // PHP's json_encode with default flags writes "/" as "\/"; here slashes pass through as
        // they are.
        for (char c : ((String) value).toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
