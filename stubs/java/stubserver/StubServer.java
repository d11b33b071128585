// Stand-in of the app's content API and sign-in service: HTTPS on localhost, answers computed from stubs/server-data.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    /* the self-signed certificate for localhost, and its password */
    private static final File KEYSTORE = new File("stubs/localhost.p12");
    private static final char[] PASSWORD = "stubserver".toCharArray();

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HttpsServer server;
    private final JSONObject data;
    /* state kept in memory: coupons already used */
    private final Set<String> usedCoupons = new HashSet<>();
    private final PushService push;

    private interface Route {
        Reply answer(Map<String, String> params) throws Exception;
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private StubServer(int port, JSONObject data) throws Exception {
        this.data = data;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(true)));

        /* sign-in service */
        route("/mobile/get_token", this::signIn);
        route("/mobile/join", this::join);
        /* content API */
        route("/api/banner/list", this::banners);
        route("/api/contents/owns", this::owns);
        route("/api/contents/owns/end_time", this::endTimes);
        route("/api/sale/courses", this::saleCourses);
        route("/api/course/contents", this::courseContents);
        route("/api/course/file", this::courseFile);
        route("/api/coupon/register", this::coupon);
        route("/image/", this::image);

        push = PushService.register(server, data.optJSONObject("push"));
    }

    public static StubServer start(int port, File dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray purchases = data.getJSONArray("purchases");
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.getJSONObject(i);
            // Relative dates are worked out once, when the server starts, and are stored back as
            // milliseconds. With "+30", the end date is thirty days after start-up, not after each
            // request, and later code reads these fields with getLong.
            purchase.put("started", time(purchase.getString("started"))).put("ends", time(purchase.getString("ends")));
        }
        StubServer stub = new StubServer(port, data);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "https://localhost:" + getPort();
    }

    /** The push server's state, to read. */
    public PushService getPush() {
        return push;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Sockets that trust the stand-in's certificate, for HttpsURLConnection.setDefaultSSLSocketFactory.
     */
    public static SSLSocketFactory trustedSocketFactory() {
        try {
            return sslContext(false).getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext sslContext(boolean serverSide) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        if (serverSide) {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            context.init(keys.getKeyManagers(), null, null);
        } else {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("localhost", keyStore.getCertificate("localhost"));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            context.init(null, trust.getTrustManagers(), null);
        }
        return context;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server-data.json");
        StubServer stub = start(port, dataFile);
        System.out.println("stub server: " + stub.getBaseUrl());
    }

    /* plumbing: query and form parameters in, one reply out; requests are served one at a time */
    private void route(String path, Route route) {
        server.createContext(path, exchange -> {
            Reply reply;
            try {
                reply = route.answer(params(exchange));
            } catch (Exception e) {
                e.printStackTrace();
                reply = text(500, "text/plain", e.toString());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            // An empty body is sent with length -1, which HttpExchange takes to mean no body at
            // all.
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        });
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        // The path is kept under the empty key so that image() can read the picture name. A form
        // or query field cannot overwrite it, because a field needs a name of at least one
        // character (eq > 0).
        params.put("", exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The form body is read after the query, so a body field replaces a query field of the
        // same name.
        for (String pairs : new String[]{query, form}) {
            if (pairs == null || pairs.isEmpty()) continue;
            for (String pair : pairs.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(int status, Object body) {
        return text(status, "application/json", body.toString());
    }

    private static Reply refuse(int status, String message) throws JSONException {
        return json(status, new JSONObject().put("message", message));
    }

    /* data look-ups */
    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) return array.getJSONObject(i);
        }
        return null;
    }

    private JSONObject user(String id) throws JSONException {
        return find(data.getJSONArray("users"), "id", id);
    }

    private JSONObject sale(String id) throws JSONException {
        return find(data.getJSONArray("sales"), "id", id);
    }

    private JSONObject course(String id) throws JSONException {
        return find(data.getJSONArray("courses"), "id", id);
    }

    /**
     * A purchase date in the data file is "yyyy-MM-dd" or a number of days from the start ("+30",
     * "-5"); in milliseconds.
     */
    private static long time(String date) {
        if (date.matches("[+-]?\\d+")) {
            return System.currentTimeMillis() + Long.parseLong(date.replace("+", "")) * DAY;
        }
        return LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Whether userID holds a purchase, not cancelled, whose sale holds the course.
     */
    private boolean owns(String userID, String courseID) throws JSONException {
        JSONArray purchases = data.getJSONArray("purchases");
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.getJSONObject(i);
            // A purchase with status CBUY is skipped. Every other status counts as owned, and the
            // purchase's sale must exist in the data or the lookup fails.
            if (!purchase.getString("user").equals(userID) || purchase.getString("status").equals("CBUY")) continue;
            JSONArray courses = sale(purchase.getString("sale")).getJSONArray("courses");
            for (int j = 0; j < courses.length(); j++) {
                if (courses.getString(j).equals(courseID)) return true;
            }
        }
        return false;
    }

    /* sign-in service */
    private Reply signIn(Map<String, String> params) throws JSONException {
        JSONObject login = new JSONObject();
        JSONObject user = user(params.get("login_id"));
        if (user != null && user.getString("password").equals(params.get("login_password"))) {
            login.put("code", 1).put("name", user.getString("name"));
        } else {
            login.put("code", 0);
        }
        return json(200, new JSONObject()
                .put("response", new JSONObject().put("status", 0))
                .put("data", new JSONObject().put("login", login)));
    }

    /**
     * The sign-up page; its form posts back here and adds the user in memory.
     */
    private Reply join(Map<String, String> params) throws JSONException {
        String id = params.get("login_id");
        String message = "";
        if (id != null) {
            if (id.isEmpty() || user(id) != null) {
                message = "<p>이미 사용 중이거나 비어 있는 아이디입니다.</p>";
            } else {
                data.getJSONArray("users").put(new JSONObject().put("id", id)
                        .put("password", params.getOrDefault("login_password", "")).put("name", params.getOrDefault("name", id)));
                return text(200, "text/html", "<html><body><p>" + id + " 가입이 완료되었습니다. 앱에서 로그인하세요.</p></body></html>");
            }
        }
        return text(200, "text/html", "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<h3>회원가입</h3>" + message + "<form method=\"post\" action=\"/mobile/join\">"
                + "<p>아이디 <input name=\"login_id\"></p><p>비밀번호 <input type=\"password\" name=\"login_password\"></p>"
                + "<p>이름 <input name=\"name\"></p><p><input type=\"submit\" value=\"가입\"></p></form></body></html>");
    }

    /* content API */
    private Reply banners(Map<String, String> params) throws JSONException {
        JSONArray banners = data.getJSONObject("banners").optJSONArray(params.get("type"));
        JSONArray list = new JSONArray();
        for (int i = 0; banners != null && i < banners.length(); i++) {
            JSONObject banner = banners.getJSONObject(i);
            list.put(new JSONObject()
                    .put("img_url", getBaseUrl() + "/image/" + banner.getString("image") + ".png")
                    .put("link_url", banner.getString("link"))
                    .put("display_order", banner.getInt("order")));
        }
        return json(200, new JSONObject().put("count", list.length()).put("banner_list", list));
    }

    private Reply owns(Map<String, String> params) throws JSONException {
        JSONArray purchases = data.getJSONArray("purchases");
        JSONArray list = new JSONArray();
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.getJSONObject(i);
            if (!purchase.getString("user").equals(params.get("user_id"))) continue;
            JSONObject sale = sale(purchase.getString("sale"));
            list.put(new JSONObject()
                    .put("contents_own_id", purchase.getInt("id"))
                    .put("saleinfo_id", sale.getInt("id"))
                    .put("biz_code", sale.getString("biz_code"))
                    .put("saleinfo_type", purchase.getString("type"))
                    .put("sale_name", sale.getString("name"))
                    .put("started_time", purchase.getLong("started"))
                    .put("end_time", purchase.getLong("ends"))
                    .put("own_status", purchase.getString("status")));
        }
        return json(200, new JSONObject().put("totalCount", list.length()).put("list", list));
    }

    /**
     * End times of the asked purchases that the user holds; a cancelled one is no longer held.
     */
    private Reply endTimes(Map<String, String> params) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : params.getOrDefault("ids", "").split(",")) {
            JSONObject purchase = find(data.getJSONArray("purchases"), "id", id);
            if (purchase != null && purchase.getString("user").equals(params.get("user_id")) && !purchase.getString("status").equals("CBUY")) {
                list.put(new JSONObject().put("contents_own_id", purchase.getInt("id")).put("end_time", purchase.getLong("ends")));
            }
        }
        return json(200, list);
    }

    private Reply saleCourses(Map<String, String> params) throws JSONException {
        JSONObject sale = sale(params.get("saleinfo_id"));
        if (sale == null) return refuse(404, "unknown sale");
        JSONArray list = new JSONArray();
        JSONArray courses = sale.getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = course(courses.getString(i));
            list.put(new JSONObject().put("course_id", course.getInt("id"))
                    .put("course_name", course.getString("name")).put("teacher_name", course.getString("teacher")));
        }
        return json(200, new JSONObject().put("totalCount", list.length()).put("list", list));
    }

    /**
     * Sound file names of a word: word, meaning, example, example meaning.
     */
    private static String[] soundFiles(String lectureID, int index) {
        // Example: lecture "L1" and index 0 give the prefix "L1_01_", so the first file is
        // "L1_01_word.wav".
        String name = String.format("%s_%02d_", lectureID, index + 1);
        return new String[]{name + "word.wav", name + "mean.wav", name + "exam.wav", name + "exam_mean.wav"};
    }

    private Reply courseContents(Map<String, String> params) throws Exception {
        String courseID = params.get("course_id");
        JSONObject course = course(courseID);
        if (course == null) return refuse(404, "unknown course");
        if (!owns(params.get("user_id"), courseID)) return refuse(403, "not purchased");

        JSONArray lectures = course.getJSONArray("lectures");
        JSONArray lectureList = new JSONArray();
        for (int i = 0; i < lectures.length(); i++) {
            JSONObject lecture = lectures.getJSONObject(i);
            JSONArray words = lecture.getJSONArray("words");
            JSONArray wordList = new JSONArray();
            for (int j = 0; j < words.length(); j++) {
                JSONArray word = words.getJSONArray(j);
                String[] files = soundFiles(lecture.getString("id"), j);
                wordList.put(new JSONObject()
                        .put("word", word.getString(0)).put("mean", word.getString(1))
                        .put("eng_exam", word.getString(2)).put("eng_exam_mean", word.getString(3))
                        .put("word_file", files[0]).put("mean_file", files[1])
                        .put("exam_file", files[2]).put("exam_mean_file", files[3])
                        .put("voca_text_size", 1)
                        .put("explain_context", word.optString(4, "")));
            }
            lectureList.put(new JSONObject()
                    .put("lecture_id", lecture.getString("id"))
                    .put("lecture_name", lecture.getString("name"))
                    .put("lecture_mp3_yn", course.getString("mp3"))
                    .put("lecture_explain_yn", "N")
                    .put("word_count", wordList.length())
                    .put("word_list", wordList));
        }
        String query = "?course_id=" + courseID + "&user_id=" + URLEncoder.encode(params.get("user_id"), "UTF-8");
        return json(200, new JSONObject()
                .put("course_id", course.getInt("id"))
                .put("course_name", course.getString("name"))
                .put("lecture_count", lectureList.length())
                .put("course_file", getBaseUrl() + "/api/course/file" + query)
                .put("teacher_img", getBaseUrl() + "/image/teacher_" + courseID + ".png")
                .put("course_mp3_yn", course.getString("mp3"))
                .put("course_language", course.getString("language"))
                .put("lecture_list", lectureList));
    }

    /**
     * The course's sound archive: a tone per sound file the words name, under courseID/.
     */
    private Reply courseFile(Map<String, String> params) throws Exception {
        String courseID = params.get("course_id");
        JSONObject course = course(courseID);
        if (course == null) return refuse(404, "unknown course");
        if (!owns(params.get("user_id"), courseID)) return refuse(403, "not purchased");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            JSONArray lectures = course.getJSONArray("lectures");
            for (int i = 0; i < lectures.length(); i++) {
                JSONObject lecture = lectures.getJSONObject(i);
                for (int j = 0; j < lecture.getJSONArray("words").length(); j++) {
                    String[] files = soundFiles(lecture.getString("id"), j);
                    for (int k = 0; k < files.length; k++) {
                        zip.putNextEntry(new ZipEntry(courseID + "/" + files[k]));
                        // Each file holds a generated tone instead of real sound. The pitch is 330
                        // + 110k + 10j Hz, so word 2's meaning file (k = 1) is at 460 Hz.
                        zip.write(tone(330 + 110 * k + 10 * j));
                        zip.closeEntry();
                    }
                }
            }
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    /**
     * A quarter second of sine tone as an 8 kHz, 8-bit mono WAV file.
     */
    private static byte[] tone(int hertz) {
        int rate = 8000;
        int samples = rate / 4;
        byte[] wav = new byte[44 + samples];
        String header = "RIFF....WAVEfmt ";
        for (int i = 0; i < header.length(); i++) wav[i] = (byte) header.charAt(i);
        // There are 2000 samples, so the RIFF size at offset 4 is 36 + 2000 = 2036. The fields say
        // PCM, one channel, 8000 samples and bytes per second, 8 bits, and a data size of 2000,
        // each written little-endian.
        int[][] fields = {{4, 36 + samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, rate, 4}, {28, rate, 4}, {32, 1, 2}, {34, 8, 2}, {40, samples, 4}};
        for (int[] field : fields) {
            for (int b = 0; b < field[2]; b++) wav[field[0] + b] = (byte) (field[1] >> (8 * b));
        }
        wav[36] = 'd';
        wav[37] = 'a';
        wav[38] = 't';
        wav[39] = 'a';
        for (int i = 0; i < samples; i++) {
            // Samples are unsigned and centred on 128 with an amplitude of 60, so they stay
            // between 68 and 188.
            wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hertz * i / rate));
        }
        return wav;
    }

    /**
     * Registers a coupon: a known unused code adds its sale to a known user once.
     */
    private Reply coupon(Map<String, String> params) throws JSONException {
        String code = params.get("coupon_code");
        String userID = params.get("user_id");
        JSONObject coupon = find(data.getJSONArray("coupons"), "code", code);
        if (coupon == null || user(userID) == null || usedCoupons.contains(code)) return refuse(400, "invalid coupon");
        usedCoupons.add(code);

        JSONArray purchases = data.getJSONArray("purchases");
        int id = 0;
        // A new purchase id is the largest existing id plus one, and it is returned as
        // contents_own_id.
        for (int i = 0; i < purchases.length(); i++) id = Math.max(id, purchases.getJSONObject(i).getInt("id"));
        JSONObject purchase = new JSONObject().put("id", id + 1).put("user", userID)
                .put("sale", coupon.getInt("sale")).put("type", coupon.getString("type")).put("status", "BUY")
                .put("started", System.currentTimeMillis()).put("ends", System.currentTimeMillis() + coupon.getInt("days") * DAY);
        purchases.put(purchase);
        return json(200, new JSONObject().put("contents_own_id", id + 1).put("saleinfo_id", coupon.getInt("sale")));
    }

    /**
     * A placeholder picture, its colour taken from its name.
     */
    private Reply image(Map<String, String> params) throws IOException {
        String name = params.get("").substring("/image/".length());
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        // The hue comes from the low 8 bits of the name's hash, whatever picture the name stands
        // for. Squares of 20 pixels alternate between this colour and a darker one.
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, (x / 20 + y / 20) % 2 == 0 ? color.getRGB() : color.darker().getRGB());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return new Reply(200, "image/png", bytes.toByteArray());
    }
}
