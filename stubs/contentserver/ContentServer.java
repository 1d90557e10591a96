// Stand-in for the app's own content backend, which can't be had here. A small working server on
// this machine (http://localhost:18765/, where the bundled config points): it builds the content
// database from the readable seed stubs/contentserver/seed.sql plus the settings plist
// settings_android.plist, and serves it gzipped at /content.db.gz. Beside it:
//   /<path>          files under stubs/contentserver/files/ (gallery page, images, web assets),
//                    with ETag and Last-Modified, answering 304 to a matching conditional request;
//   /<path>.gz       the gzip of /<path> when no such file exists;
//   /conversion      conversion tracking: the request is recorded and answered 200;
//   /ad?site=S&zone=Z the ad server: the plain ad page that ads.properties gives zone Z, from
//                    files/ads/, or 404 for a zone that has no ad;
//   /redirect?to=URL a 302 to URL (an ad click's redirect);
//   /upload          the photo upload service: a POST's multipart body is kept and answered 200;
//   /shorten?...&longUrl=URL  the link shortener (bit.ly's v2 API, which the app asks at
//                    api.bit.ly; tests reach it here through the JVM's http.proxyHost setting): its
//                    JSON result gives the short link /redirect?to=URL.
// Every request is recorded as "METHOD /path?query" for tests to read.
package contentserver;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

public class ContentServer {
    public static final int PORT = 18765;
    public static final String BASE_URL = "http://localhost:" + PORT;
    public static final File HOME = new File("stubs/contentserver");

    private static HttpServer server;
    private static File contentDb;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<byte[]>());

    /** Builds the content database and starts serving; a second call does nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        contentDb = buildContentDatabase();
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", ContentServer::handle);
        server.start();
    }

    /** What was requested so far, oldest first, each as "METHOD /path?query". */
    public static List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** The multipart bodies posted to /upload so far, oldest first. */
    public static List<byte[]> getUploads() {
        synchronized (uploads) {
            return new ArrayList<byte[]>(uploads);
        }
    }

    /** The files the server answers from: its own folder and the built database. */
    public static File getFile(String path) {
        if (path.equals("/content.db")) {
            return contentDb;
        }
        return new File(HOME, "files" + path);
    }

    private static File buildContentDatabase() throws IOException {
        File db = File.createTempFile("content", ".db");
        db.delete();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        try {
            String seed = new String(Files.readAllBytes(new File(HOME, "seed.sql").toPath()), StandardCharsets.UTF_8);
            for (String statement : seed.split(";\\s*\\n")) {
                if (statement.replaceAll("(?m)^\\s*--.*$", "").trim().length() > 0) {
                    sql.execSQL(statement);
                }
            }
            byte[] settings = Files.readAllBytes(new File(HOME, "settings_android.plist").toPath());
            sql.execSQL("insert into blobs (name, data) values ('settings_android', ?)", new Object[] { settings });
        } finally {
            sql.close();
        }
        return db;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.equals("/conversion")) {
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ad") && query != null) {
                java.util.Properties inventory = new java.util.Properties();
                inventory.load(Files.newBufferedReader(new File(HOME, "ads.properties").toPath()));
                String page = inventory.getProperty(query.replaceAll(".*(^|&)zone=([^&]*).*", "$2"));
                if (page == null) {
                    send(exchange, 404, "text/plain", "No ad".getBytes(StandardCharsets.UTF_8));
                } else {
                    serveFile(exchange, "/ads/" + page);
                }
            } else if (path.equals("/redirect") && query != null && query.startsWith("to=")) {
                exchange.getResponseHeaders().set("Location", URLDecoder.decode(query.substring(3), "UTF-8"));
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (path.equals("/upload") && exchange.getRequestMethod().equals("POST")) {
                uploads.add(body);
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/shorten") && query != null && query.contains("longUrl=")) {
                String longUrl = URLDecoder.decode(query.substring(query.indexOf("longUrl=") + 8), "UTF-8");
                String shortUrl = BASE_URL + "/redirect?to=" + java.net.URLEncoder.encode(longUrl, "UTF-8");
                String json = "{\"errorCode\": 0, \"results\": {" + org.json.JSONObject.quote(longUrl)
                        + ": {\"shortUrl\": " + org.json.JSONObject.quote(shortUrl) + "}}}";
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else {
                serveFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private static void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = getFile(path);
        boolean gzip = false;
        if (!file.isFile() && path.endsWith(".gz")) {
            file = getFile(path.substring(0, path.length() - 3));
            gzip = true;
        }
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"";
        long modified = file.lastModified() / 1000 * 1000;
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));

        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        boolean notModified = etag.equals(ifNoneMatch);
        if (ifNoneMatch == null && ifModifiedSince != null) {
            try {
                notModified = http.parse(ifModifiedSince).getTime() >= modified;
            } catch (java.text.ParseException e) {
                notModified = false;
            }
        }
        if (notModified) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        if (gzip) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(bytes);
            out.write(body);
            out.close();
            body = bytes.toByteArray();
        }
        send(exchange, 200, gzip ? "application/x-gzip" : contentType(path), body);
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".zip")) return "application/zip";
        if (path.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
