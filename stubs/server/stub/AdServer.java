/*
 * Stand-in ad server for the tests and the example. It is not the real ad server: it answers the
 * endpoints the SDKs call, on 127.0.0.1 port 80 (http) and 443 (https, with stubs/stub-tls.p12),
 * from the ads in stubs/ads.json and from the request, and records every request it gets in
 * `received` so that a test or the example can read what arrived. stubs/hosts points the code's
 * host names here.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdServer {
    /** One request as it arrived: over TLS or not, its host, path, query and form fields, and "d" decoded. */
    public static final class Request {
        public final boolean secure;
        public final String host;
        public final String path;
        public final Map<String, String> fields;
        public final JSONObject data;

        Request(boolean secure, String host, String path, Map<String, String> fields, JSONObject data) {
            this.secure = secure;
            this.host = host;
            this.path = path;
            this.fields = fields;
            this.data = data;
        }

        @Override
        public String toString() {
            return (secure ? "https://" : "http://") + host + path + " " + fields + (data != null ? " d=" + data : "");
        }
    }

    public static final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

    static final Path STUBS = Paths.get("stubs");
    private static final String DESIGN_URL = "https://api.adnetwork.example/v3/design.php";
    private static final String APPS_URL = "https://api.adserver.example/v3/apps.php";
    private static final String API = "https://api.adnetwork.example/v3/";
    private static final String IMAGES = "https://img.adnetwork.example/";
    private static final String MEDIA = "https://img.adnetwork.example/media/";
    private static final String AUDIO_MEDIA = "https://api.audioads.example/media/";
    private static final Set<String> clients = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> servedToClient = new ConcurrentHashMap<>();
    private static JSONObject data;
    private static boolean started;
    private static final String HANDLER = "stub.AdServer.handler";

    private AdServer() {
    }

    /**
     * Starts the server once; later calls only make this class's handler the one that answers.
     * Robolectric loads this class again in each sandbox (a test in another graphics mode), and the
     * JVM's one server answers through the handler of the sandbox whose test called start last.
     */
    public static synchronized void start() throws Exception {
        boolean running = System.getProperties().put(HANDLER, (HttpHandler) AdServer::handle) != null;
        if (started) {
            return;
        }
        data = new JSONObject(new String(Files.readAllBytes(STUBS.resolve("ads.json")), StandardCharsets.UTF_8));
        started = true;
        if (running) {
            return;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STUBS.resolve("stub-tls.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", exchange -> ((HttpHandler) System.getProperties().get(HANDLER)).handle(exchange));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** The requests whose path ends with the given text, in the order they arrived. */
    public static List<Request> received(String pathEnd) {
        List<Request> found = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.endsWith(pathEnd)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> fields = new LinkedHashMap<>();
            // a query field wins over a form field of the same name, as the server reads the query's
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
            parseForm(exchange.getRequestURI().getRawQuery(), fields);
            JSONObject d = fields.containsKey("d") ? new JSONObject(gunzip(fields.get("d"))) : null;
            String path = exchange.getRequestURI().getPath();
            Request request = new Request(exchange instanceof HttpsExchange, exchange.getRequestHeaders().getFirst("Host"), path, fields, d);
            received.add(request);
            byte[] body = answer(request);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] answer(Request request) throws Exception {
        if ("api.dallero.example".equals(hostName(request))) return DalleroServer.answer(request);
        String path = request.path;
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (name) {
            case "banner_receive.php":
                return text(receive(request, "banner"));
            case "appwall_receive.php":
                return text(receive(request, null));
            case "get_banner.php": {
                JSONObject ad = adWith("key", request.fields.get("k"));
                if ("2".equals(request.fields.get("t"))) {
                    return text(ad != null ? "[1]" : "[0]");
                }
                return ad == null ? null : file("img/" + ad.getString("image"));
            }
            case "click.php": {
                String id = request.fields.get("k");
                JSONObject ad = id != null && data.getJSONObject("ads").has(id) ? data.getJSONObject("ads").getJSONObject(id) : adWith("key", id);
                return text(new JSONArray().put(ad == null ? "0" : ad.getString("link")).toString());
            }
            case "video_receive.php":
                return text(receive(request, "video"));
            case "audio_receive.php":
                return text(receive(request, "audio"));
            case "quiz.php":
                return text(quiz(adWith("key", request.fields.get("k"))));
            case "install_report.php":
            case "video_callback.php":
                return text("1");
            case "design.php":
                return text(data.getJSONArray("design").toString());
            case "apps.php":
                return text(data.getJSONArray("report").toString());
            default:
                if (name.endsWith("slide")) {
                    JSONObject ad = adWith("media", name.substring(0, name.length() - "slide".length()));
                    return ad == null ? null : file("img/" + ad.getString("image"));
                }
                return file((name.endsWith(".png") ? "img/" : "media/") + name);
        }
    }

    /** The request's Host header without its port. */
    private static String hostName(Request request) {
        return request.host == null ? null : request.host.replaceFirst(":\\d+$", "");
    }

    /**
     * A *_receive answer. A new client sends its token in "d" and gets an id in "iu"; a known one
     * sends that id in "i" and its placement in "t". A wrong token or an unknown id gets "0".
     */
    private static String receive(Request request, String placement) throws Exception {
        int placementId;
        String client = request.fields.get("i");
        if (client != null) {
            if (!clients.contains(client)) {
                return "0";
            }
            placementId = Integer.parseInt(request.fields.getOrDefault("t", "0"));
        } else {
            if (request.data == null || !data.getString("token").equals(request.data.optString("to"))) {
                return "0";
            }
            client = "client-" + (clients.size() + 1);
            clients.add(client);
            placementId = request.data.optInt("t", 0);
        }
        if (placement == null) {
            placement = placementId == 2 ? "full" : placementId == 3 ? "popup" : "wall";
        }
        JSONObject place = data.getJSONObject("placements").getJSONObject(placement);
        List<String> ids = new ArrayList<>();
        JSONArray listed = place.getJSONArray("ads");
        for (int i = 0; i < listed.length(); i++) {
            ids.add(listed.getString(i));
        }
        if (placement.equals("popup")) {
            Collections.shuffle(ids);
        }
        if (placement.equals("video") || placement.equals("audio")) {
            // one ad an answer, each client's answers going round the list
            int served = servedToClient.merge(client + "/" + placement, 1, Integer::sum) - 1;
            ids = Collections.singletonList(ids.get(served % ids.size()));
        }
        JSONObject first = data.getJSONObject("ads").getJSONObject(ids.get(0));
        JSONArray ads = new JSONArray();
        for (String id : ids) {
            ads.put(item(placement, id, data.getJSONObject("ads").getJSONObject(id)));
        }
        JSONObject answer = new JSONObject().put("iu", client).put("r", 1).put("m", place.getInt("max")).put("a", ads);
        if (first.has("questions")) {
            answer.put("p", 1).put("mob", first.getString("feedback"));
        }
        if (placement.equals("banner")) {
            answer.put("u", APPS_URL);
        } else {
            answer.put("i", data.getJSONArray("report"));
            // the design styles a list: a full-screen ad's answer has none
            if (!placement.equals("full")) answer.put("de", DESIGN_URL);
        }
        if (placement.equals("full")) {
            answer.put("t", 1);
        }
        return gzip(answer.toString());
    }

    /** One entry of an answer's "a" list, in the order the SDK's parser reads it. */
    private static JSONArray item(String placement, String id, JSONObject ad) throws Exception {
        JSONArray item = new JSONArray().put(id).put(ad.getString("key"));
        Object packages = ad.opt("packages");
        Object versions = ad.opt("versions");
        if (placement.equals("banner")) {
            item.put(ad.getInt("type"));
            if (ad.getInt("type") == 2 || ad.getInt("type") == 4) {
                item.put(ad.getString("title")).put(ad.getString("text")).put(ad.getString("text2")).put(ad.getString("color"));
            }
            return item.put(packages).put(versions);
        }
        if (placement.equals("full")) {
            return item.put(packages).put(versions).put(0).put(0);
        }
        if (placement.equals("video") || placement.equals("audio")) {
            JSONArray media = new JSONArray();
            if (ad.has("questions")) {
                media.put(id + "@" + ad.getString("color")).put(API + "quiz.php?k=" + ad.getString("key") + "@" + ad.getInt("expires"));
            } else if (placement.equals("video")) {
                media.put(id + "@" + ad.getInt("result_second")).put(MEDIA + ad.getString("media") + "@" + ad.getInt("expires"))
                        .put(ad.getString("link") + "@" + ad.getString("package"));
            } else {
                media.put(id + "@" + ad.getInt("priority")).put(AUDIO_MEDIA + ad.getString("media") + "@" + ad.getInt("expires"));
            }
            return packages == JSONObject.NULL ? media : media.put(packages).put(versions);
        }
        return item.put(ad.getString("title")).put(ad.getString("text")).put(packages).put(versions)
                .put(ad.getInt("rating") == 0 ? JSONObject.NULL : ad.getInt("rating"));
    }

    /** A quiz's media list: its image, its intro, then each question with its options. */
    private static String quiz(JSONObject ad) throws Exception {
        JSONArray list = new JSONArray().put(IMAGES + ad.getString("image")).put(ad.getString("intro"));
        JSONArray questions = ad.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            list.put(questions.getString(i));
        }
        return list.toString();
    }

    /** The ad whose field holds the value, or null. */
    static JSONObject adWith(String field, String value) throws Exception {
        JSONObject ads = data.getJSONObject("ads");
        for (java.util.Iterator<String> ids = ads.keys(); ids.hasNext(); ) {
            JSONObject ad = ads.getJSONObject(ids.next());
            if (ad.optString(field).equals(value)) {
                return ad;
            }
        }
        return null;
    }

    private static void parseForm(String form, Map<String, String> fields) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static byte[] text(String body) {
        return body.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] file(String name) throws IOException {
        Path path = STUBS.resolve(name);
        return Files.exists(path) ? Files.readAllBytes(path) : null;
    }

    /** The protocol's encoding: gzip, then Base64. */
    static String gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static String gunzip(String base64) throws IOException {
        try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
