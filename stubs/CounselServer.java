/*
 * Stand-in for the counsel server (api.example, direct.example), the storage host that takes the
 * resumable upload (storage.googleapis.com) and the update host (updates.example), none of which
 * can be reached here. One small HTTPS server on 127.0.0.1:443 serves all four names: the test JVM
 * resolves them to this machine through stubs/hosts and trusts the certificate the build makes.
 * Its accounts (link code = company|counsellor) and the versionCode it publishes are settings, read
 * from stubs/server.properties. Tokens and job ids are computed, so the same account always gets
 * the same token and the same requestId the same job. Uploaded bytes are held in a temp folder and
 * deleted when the job is processed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class CounselServer {
    public static final Properties settings = new Properties();
    private static final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private static final Pattern JOB = Pattern.compile("/api/counsel-call/jobs/([a-f0-9]{64})(/process)?");
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static HttpsServer server;
    private static File uploads;

    static final class Job {
        final String token;
        final JSONObject metadata;
        final File audio;
        String state = "uploading";
        boolean audioDeleted;
        boolean processing;
        String receivedHash = "";

        Job(String token, JSONObject metadata, File audio) {
            this.token = token;
            this.metadata = metadata;
            this.audio = audio;
        }
    }

    private CounselServer() {}

    /** Starts the server unless it runs already; jobs and uploads outlive a stop. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        if (settings.isEmpty()) {
            try (FileReader reader = new FileReader("stubs/server.properties", StandardCharsets.UTF_8)) {
                settings.load(reader);
            }
        }
        if (uploads == null) uploads = Files.createTempDirectory("counsel-uploads").toFile();
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", CounselServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The token of an account: SHA-256 hex of its link code, so it repeats for that account. */
    static String token(String code) {
        return hash("counsel-stand-in|" + code);
    }

    private static String hash(String value) {
        return hash(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(byte[] value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(value))
                hex.append(String.format("%02x", item & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean issued(String token) {
        for (String key : settings.stringPropertyNames())
            if (key.startsWith("account.") && token(key.substring(8)).equals(token)) return true;
        return false;
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.equals("/downloads/version.json")) {
                reply(exchange, 200, new JSONObject().put("versionCode", Long.parseLong(settings.getProperty("versionCode"))));
            } else if (method.equals("PUT") && path.startsWith("/upload/")) {
                upload(exchange, jobs.get(path.substring(8)), body);
            } else if (method.equals("POST") && path.equals("/api/counsel-call/link")) {
                link(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/api/counsel-call/")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
                if (!issued(token)) reply(exchange, 401, error("연결이 해제되었습니다. 다시 연결해 주세요."));
                else api(exchange, method, path, token, body);
            } else {
                reply(exchange, 404, error("없는 주소입니다."));
            }
        } catch (Exception e) {
            try { reply(exchange, 400, error("요청을 처리하지 못했습니다.")); } catch (Exception ignored) {}
        }
    }

    private static void link(HttpExchange exchange, JSONObject request) throws Exception {
        String account = settings.getProperty("account." + request.optString("code"));
        if (account == null) { reply(exchange, 400, error("연결 코드를 확인해 주세요.")); return; }
        String[] names = account.split("\\|", 2);
        reply(exchange, 200, new JSONObject().put("token", token(request.optString("code")))
                .put("companyName", names[0]).put("name", names[1]));
    }

    private static void api(HttpExchange exchange, String method, String path, String token, byte[] body) throws Exception {
        if (method.equals("POST") && path.equals("/api/counsel-call/jobs")) {
            JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String id = hash(token + "|" + metadata.getString("requestId"));
            Job job = jobs.computeIfAbsent(id, key -> new Job(token, metadata, new File(uploads, key)));
            reply(exchange, 200, state(id, job).put("uploadUrl", "https://storage.googleapis.com/upload/" + id));
            return;
        }
        Matcher matcher = JOB.matcher(path);
        Job job = matcher.matches() ? jobs.get(matcher.group(1)) : null;
        if (job == null || !job.token.equals(token)) { reply(exchange, 404, error("작업을 찾지 못했습니다.")); return; }
        if (method.equals("GET") && matcher.group(2) == null) { reply(exchange, 200, state(matcher.group(1), job)); return; }
        if (!method.equals("POST") || matcher.group(2) == null) { reply(exchange, 404, error("없는 주소입니다.")); return; }
        synchronized (job) {
            if (job.processing) { reply(exchange, 409, error("작성 중입니다.")); return; }
            if (job.state.equals("done")) { reply(exchange, 200, state(matcher.group(1), job)); return; }
            if (job.audio.length() != job.metadata.getLong("size")) {
                reply(exchange, 400, error("녹음이 모두 올라오지 않았습니다.")); return;
            }
            job.processing = true;
        }
        try {
            job.receivedHash = hash(Files.readAllBytes(job.audio.toPath()));
            job.audioDeleted = job.audio.delete();
            job.state = "done";
        } finally {
            job.processing = false;
        }
        reply(exchange, 200, state(matcher.group(1), job));
    }

    private static JSONObject state(String id, Job job) throws Exception {
        return new JSONObject().put("id", id).put("state", job.processing ? "running" : job.state)
                .put("audioDeleted", job.audioDeleted).put("retryable", !job.processing && !job.state.equals("done"));
    }

    /** Resumable PUT: "bytes *&#47;N" asks what is held, "bytes S-E/N" writes from S. */
    private static void upload(HttpExchange exchange, Job job, byte[] body) throws Exception {
        if (job == null || job.audioDeleted) { reply(exchange, 404, error("업로드 세션이 없습니다.")); return; }
        String header = exchange.getRequestHeaders().getFirst("Content-Range");
        long size = job.metadata.getLong("size");
        synchronized (job) {
            Matcher range = RANGE.matcher(header == null ? "" : header);
            if (range.matches() && Long.parseLong(range.group(3)) == size
                    && Long.parseLong(range.group(1)) <= job.audio.length()
                    && Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 == body.length) {
                try (RandomAccessFile file = new RandomAccessFile(job.audio, "rw")) {
                    file.setLength(Long.parseLong(range.group(1)));
                    file.seek(file.length());
                    file.write(body);
                }
            } else if (!("bytes */" + size).equals(header)) {
                reply(exchange, 400, error("업로드 범위가 맞지 않습니다.")); return;
            }
            long held = job.audio.length();
            // A finished upload gets an empty JSON object here, whereas Cloud Storage answers 200
            // or 201 with the stored object's metadata.
            if (held == size) { reply(exchange, 200, new JSONObject()); return; }
            if (held > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (held - 1));
        }
        exchange.sendResponseHeaders(308, -1);
    }

    /** A processed job's metadata with the SHA-256 of the bytes it received, or null. */
    public static JSONObject received(String code, String requestId) throws Exception {
        Job job = jobs.get(hash(token(code) + "|" + requestId));
        return job == null ? null : new JSONObject(job.metadata.toString()).put("sha256", job.receivedHash);
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject value) throws Exception {
        byte[] data = value.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }
}
