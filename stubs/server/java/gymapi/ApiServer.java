/*
 * Stand-in of the gym's API server: the PHP service (api*.php?method=NAME) at Constants.BASE_URL that the app
 * talks to, which is not reachable here. A small HTTP server of the JDK on this machine. Its data is kept in
 * memory, loaded from the seed file stubs/server/seed.json each time it starts; each answer is computed from
 * that data, in the shape that the app's code parses, and each write changes it.
 *
 * Tokens: the login (loginUserClient) and generateTokenByClient hand out a token; every method that is not
 * public answers {"status":110} when the "Authorization: Bearer" token is unknown or expired, as RestClient
 * expects (it then renews the token and repeats the call).
 */
package gymapi;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ApiServer {

    public static final String SEED = "stubs/server/seed.json";

    private static final String NOT_FOUND = "<html><body>Not found</body></html>";

    /** One call of the app: its parameters (query and JSON body), the member of its token, its language. */
    public static class Call {
        public String file;
        public String method;
        public JSONObject in;
        public JSONObject member;
        public String lang;
        public String base;
    }

    public interface Method {
        JSONObject answer(Call call) throws Exception;
    }

    private final HttpServer http;
    private final JSONObject data;
    private final Map<String, Method> methods = new HashMap<>();
    private final Set<String> publicMethods = new HashSet<>();

    private ApiServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        for (String name : new String[]{"tokens", "calls"}) {
            if (!data.has(name)) data.put(name, name.equals("tokens") ? new JSONObject() : new JSONArray());
        }
        UsersApi.register(this);
        TasksApi.register(this);
        PtServicesApi.register(this);
        RegistsApi.register(this);
        OnlineReservationsApi.register(this);
        ReportsApi.register(this);
        InquiriesApi.register(this);
        ContentApi.register(this);
        NotesApi.register(this);
        FoodPlanApi.register(this);
        PtAvailabilityApi.register(this);
        GoalsApi.register(this);
        NotificationsApi.register(this);
        PhysicalEvaluationApi.register(this);
        SettingsApi.register(this);
        TrainingApi.register(this);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public JSONObject data() {
        return data;
    }

    public static void main(String[] args) {
        URI uri = URI.create(System.getProperty("buganvilia.server", "http://localhost:8989/"));
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        start(port);
        System.out.println("Stand-in of the gym's API server on " + uri);
    }

    /** Adds a method of a PHP file (apiUsers.php, ...); a public one needs no token. */
    void on(String file, String method, boolean isPublic, Method m) {
        methods.put(file + "?" + method, m);
        if (isPublic) publicMethods.add(file + "?" + method);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        if (path.startsWith("pages/") || path.equals("qrcode.php") || path.startsWith("inquiry/")
                || path.equals("chartsNewDevelopment/index.php") || path.startsWith("checkInquiryReponses/")) {
            page(ex, path);
            return;
        }
        if (path.startsWith("images/")) {
            image(ex, path);
            return;
        }
        String out;
        int code = 200;
        try {
            Call call = new Call();
            call.file = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            call.in = new JSONObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) readForm(query, call.in);
            String body = read(ex.getRequestBody()).trim();
            if (body.startsWith("{")) {
                JSONObject json = new JSONObject(body);
                for (String k : json.keySet()) call.in.put(k, json.get(k));
            } else if (!body.isEmpty()) {
                readForm(body, call.in);
            }
            call.method = call.in.optString("method");
            call.in.remove("method");
            String lang = ex.getRequestHeaders().getFirst("Accept-Language");
            call.base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            call.lang = lang == null || lang.length() < 2 ? "pt" : lang.substring(0, 2).toLowerCase();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";

            String key = call.file + "?" + call.method;
            Method m = methods.get(key);
            JSONObject answer;
            synchronized (data) {
                JSONObject logged = new JSONObject().put("file", call.file).put("method", call.method).put("lang", call.lang);
                data.getJSONArray("calls").put(logged);
                if (m == null) {
                    code = 404;
                    answer = new JSONObject().put("status", 404).put("message", "Unknown method " + key);
                } else if (!publicMethods.contains(key) && (call.member = memberOfToken(token)) == null) {
                    logged.put("status", 110);
                    answer = new JSONObject().put("status", 110).put("message", "Invalid or expired token");
                } else {
                    answer = m.answer(call);
                    logged.put("status", answer.optInt("status", 200));
                }
                out = answer.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = "{\"status\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        send(ex, code, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * The web pages that menu entries open: the seed's "pages", the member's card (qrcode.php?numSocio=), the inquiries'
     * pages (a form, its answer posted to the same address) and their answers, the graphs of the records.
     */
    private void page(HttpExchange ex, String path) throws IOException {
        String html = null;
        synchronized (data) {
            try {
                JSONObject q = new JSONObject();
                if (ex.getRequestURI().getRawQuery() != null) readForm(ex.getRequestURI().getRawQuery(), q);
                String body = read(ex.getRequestBody()).trim();
                if (!body.isEmpty()) readForm(body, q);
                if (path.equals("qrcode.php")) {
                    JSONObject m = member(q.optString("numSocio"));
                    if (m != null) {
                        html = "<html><head><meta charset=\"utf-8\"></head><body style=\"text-align:center\"><h2>"
                                + m.getString("nome") + "</h2><img width=\"200\" height=\"200\" src=\"data:image/png;base64,"
                                + qrCode(m.getString("numSocio")) + "\"><p style=\"font-size:32px;font-family:monospace\">"
                                + m.getString("numSocio") + "</p></body></html>";
                    }
                } else if (path.startsWith("inquiry/")) {
                    html = InquiriesApi.page(this, path, q);
                } else if (path.startsWith("checkInquiryReponses/")) {
                    JSONObject m = memberOfToken(q.optString("token"));
                    if (m != null) html = InquiriesApi.answersPage(this, m, q);
                } else if (path.equals("chartsNewDevelopment/index.php")) {
                    JSONObject m = memberOfToken(q.optString("token"));
                    String type = q.optString("typeOfGraph");
                    if (m != null && type.equals("1")) html = TrainingApi.graphPage(this, m, q);
                    if (m != null && (type.equals("2") || type.equals("4"))) html = FoodPlanApi.graphPage(this, m, q);
                    if (m != null && type.equals("3")) html = PhysicalEvaluationApi.graphPage(this, m, q);
                } else {
                    html = data.getJSONObject("pages").optString(path.substring("pages/".length()), null);
                }
            } catch (Exception e) {
                html = null;
            }
        }
        send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                (html == null ? NOT_FOUND : html).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The pictures that the app loads from images/: users/<numSocio>.jpg, prof/<numFuncionario>.jpg and
     * groupClasses/<nome_imagem>.jpg, the "foto" (a JPEG in base64) of the member, employee or group activity.
     */
    private void image(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        String foto = "";
        synchronized (data) {
            try {
                String key = parts.length == 3 && parts[2].endsWith(".jpg") ? parts[2].substring(0, parts[2].length() - 4) : null;
                JSONObject o = key == null ? null : parts[1].equals("users") ? member(key)
                        : parts[1].equals("prof") ? find("employees", "numFuncionario", key)
                        : parts[1].equals("groupClasses") ? find("groupActivities", "nome_imagem", key) : null;
                if (o != null) foto = o.optString("foto");
            } catch (JSONException e) {
                foto = "";
            }
        }
        if (foto.isEmpty()) send(ex, 404, "text/html; charset=utf-8", NOT_FOUND.getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/jpeg", Base64.getDecoder().decode(foto));
    }

    /** A graph page of chartsNewDevelopment/index.php: its title over its rows of values (a day and what was recorded). */
    static String graphPage(String title, List<String[]> rows) {
        StringBuilder table = new StringBuilder();
        for (String[] row : rows) table.append("<tr><td>").append(String.join("</td><td>", row)).append("</td></tr>");
        return "<html><head><meta charset=\"utf-8\"></head><body><h3>" + title + "</h3><table>" + table + "</table></body></html>";
    }

    /** A QR code of the text: a PNG, in base64. */
    static String qrCode(String text) throws WriterException, IOException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toString(StandardCharsets.UTF_8);
    }

    private static void readForm(String form, JSONObject into) throws JSONException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    // ---- tokens ----

    String newToken(JSONObject member) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        long lifetime = data.getJSONObject("settings").optLong("tokenLifetimeSeconds", 3600);
        data.getJSONObject("tokens").put(token, new JSONObject()
                .put("numSocio", member.getString("numSocio"))
                .put("expires", System.currentTimeMillis() + lifetime * 1000));
        return token;
    }

    JSONObject memberOfToken(String token) throws JSONException {
        JSONObject t = data.getJSONObject("tokens").optJSONObject(token);
        if (t == null || t.getLong("expires") < System.currentTimeMillis()) return null;
        return member(t.getString("numSocio"));
    }

    // ---- helpers over the data ----

    JSONArray array(String name) throws JSONException {
        if (!data.has(name)) data.put(name, new JSONArray());
        return data.getJSONArray(name);
    }

    JSONObject settings() throws JSONException {
        return data.getJSONObject("settings");
    }

    JSONObject member(String numSocio) throws JSONException {
        return find("members", "numSocio", numSocio);
    }

    /** The first object of the array whose field equals the value (compared as text). */
    JSONObject find(String arrayName, String field, Object value) throws JSONException {
        JSONArray a = array(arrayName);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.has(field) && String.valueOf(o.get(field)).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    /** Next id of an array: one more than the highest value of the field. */
    int nextId(String arrayName, String field) throws JSONException {
        JSONArray a = array(arrayName);
        int max = 0;
        for (int i = 0; i < a.length(); i++) {
            max = Math.max(max, a.getJSONObject(i).optInt(field, 0));
        }
        return max + 1;
    }

    /** A text of the seed that may be given per language: {"pt": ..., "en": ..., "es": ...}. */
    static String text(Object value, String lang) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject byLang = (JSONObject) value;
            if (byLang.has(lang)) return byLang.getString(lang);
            return byLang.optString("pt", "");
        }
        return value == null ? "" : String.valueOf(value);
    }

    /** A title and message of the seed's "messages", in the call's language. */
    JSONObject message(String name, String lang) throws JSONException {
        JSONObject m = data.getJSONObject("messages").getJSONObject(name);
        return new JSONObject().put("title", text(m.get("title"), lang)).put("message", text(m.get("message"), lang));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** A title and message of the seed's "moreMessages" (those of the later calls), in the call's language. */
    JSONObject moreMessage(String name, String lang) throws JSONException {
        return message("moreMessages", name, lang);
    }

    /** A title and message of a group of messages of the seed (a top-level key), in the call's language. */
    JSONObject message(String group, String name, String lang) throws JSONException {
        JSONObject m = data.getJSONObject(group).getJSONObject(name);
        return new JSONObject().put("title", text(m.get("title"), lang)).put("message", text(m.get("message"), lang));
    }

    /** The filters of a seed array (their options with desc per language), in the shape the filter screens read. */
    JSONArray filters(String arrayName, String lang) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = array(arrayName);
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            JSONArray options = new JSONArray();
            for (int j = 0; j < f.getJSONArray("listOptions").length(); j++) {
                JSONObject o = f.getJSONArray("listOptions").getJSONObject(j);
                options.put(new JSONObject().put("id", o.getInt("id")).put("desc", text(o.get("desc"), lang))
                        .put("selected", o.optBoolean("selected", false)));
            }
            out.put(new JSONObject().put("id", f.getInt("id")).put("desc", text(f.get("desc"), lang))
                    .put("type", f.getInt("type")).put("order", f.getInt("order")).put("listOptions", options));
        }
        return out;
    }
}
