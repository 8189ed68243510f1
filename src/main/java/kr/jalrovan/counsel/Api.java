/*
 * Sends JSON requests to the counsel-call server, fetches the latest app version, and uploads
 * recordings to the storage host with a resumable PUT. Every request goes through connection,
 * which refuses plain or credential-bearing URLs and never follows redirects. Responses pass
 * through read, which caps the size at 1 MiB and parses the text as JSON. A non-2xx reply becomes
 * a Failure carrying the server's error text, and SafetyRules may have the stored token cleared
 * first. upload first probes how much of the file the server already holds, then sends only the
 * remainder.
 */
package kr.jalrovan.counsel;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {
    static final String BASE = "https://api.example";
    static final String DIRECT = "https://direct.example";
    /**
     * Used only to clear the token when SafetyRules says the server rejected it.
     */
    private final Store store;
    /**
     * An empty token means no Authorization header is sent.
     */
    private final String token;

    Api(Context context, String token) {
        store = new Store(context);
        this.token = token;
    }

    /**
     * Rejects any URL that is not https or that carries user info before a socket is opened. The
     * caller must disconnect the returned connection.
     */
    private static HttpsURLConnection connection(String url, String method, int readTimeout)
            throws Exception {
        URL target = new URL(url);
        if (!"https".equals(target.getProtocol()) || target.getUserInfo() != null) {
            throw new Failure(0, "안전하지 않은 서버 주소입니다.");
        }
        HttpsURLConnection connection = (HttpsURLConnection) target.openConnection();
        // With redirects off, a 3xx reply is returned as its own status, so request treats it as a
        // failure instead of following it to another host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        return connection;
    }

    /**
     * Paths ending in "/process" go to DIRECT with a 610,000 ms read timeout; all others go to
     * BASE with 60,000 ms. For example, "/abc/process" becomes DIRECT +
     * "/api/counsel-call/abc/process".
     */
    JSONObject request(String method, String path, JSONObject body) throws Exception {
        String origin = path.endsWith("/process") ? DIRECT : BASE;
        HttpsURLConnection connection = connection(
                origin + "/api/counsel-call" + path, method, path.endsWith("/process") ? 610_000 : 60_000);
        try {
            if (!token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count rather than the character count, so multibyte
                // text is sent with the exact Content-Length and no chunking.
                connection.setFixedLengthStreamingMode(encoded.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(encoded);
                }
            }
            int status = connection.getResponseCode();
            // The error stream can be null. read then returns an empty object, and optString falls
            // back to the default message.
            JSONObject result = read(
                    status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (status < 200 || status >= 300) {
                String error = result.optString("error", "서버 요청에 실패했습니다. 잠시 후 다시 시도해 주세요.");
                // The token passed is the one this request used, so only that token is cleared
                // from the store.
                if (SafetyRules.discardToken(status, error)) {
                    store.clearToken(token);
                }
                throw new Failure(status, error);
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any status other than 200 throws a Failure with status 0 and an empty message. A reply
     * without versionCode makes getLong throw.
     */
    static long latestVersion() throws Exception {
        HttpsURLConnection connection =
                connection("https://updates.example/downloads/version.json", "GET", 10_000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new Failure(0, "");
            }
            return read(connection.getInputStream()).getLong("versionCode");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Null input yields an empty object. The limit is checked before each write, so exactly
     * 1,048,576 bytes is accepted and one more byte fails. The stream is closed by the try block.
     */
    private static JSONObject read(InputStream input) throws Exception {
        if (input == null) {
            return new JSONObject();
        }
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                if (output.size() + read > 1024 * 1024) {
                    throw new Failure(0, "서버 응답 크기를 초과했습니다.");
                }
                output.write(chunk, 0, read);
            }
            return Store.object(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Accepts only https, the single storage host named in the check, the default or 443 port, and
     * no user info. getPort is -1 when the URL has no port.
     */
    void upload(String url, File file, String mimeType) throws Exception {
        URL target = new URL(url);
        if (!"https".equals(target.getProtocol())
                || !"storage.googleapis.com".equals(target.getHost())
                || target.getPort() != -1 && target.getPort() != 443
                || target.getUserInfo() != null) {
            throw new Failure(0, "업로드 주소를 확인할 수 없습니다.");
        }
        long length = file.length();
        long start = 0;
        HttpsURLConnection probe = connection(url, "PUT", 60_000);
        try {
            probe.setDoOutput(true);
            probe.setFixedLengthStreamingMode(0);
            probe.setRequestProperty("Content-Range", "bytes */" + length);
            try (OutputStream ignored = probe.getOutputStream()) {
            }
            int status = probe.getResponseCode();
            if (status == 200 || status == 201) {
                return;
            }
            if (status != 308) {
                throw new Failure(0, "업로드 세션을 확인하지 못했습니다. 다시 시도해 주세요.");
            }
            String range = probe.getHeaderField("Range");
            // The Range header looks like "bytes=0-524287", so start becomes 524288; with no
            // header, start is 0. A zero-length file always fails the next check because start 0
            // >= length 0.
            start = range == null ? 0 : Long.parseLong(range.substring(range.lastIndexOf('-') + 1)) + 1;
            if (start < 0 || start >= length) {
                throw new Failure(0, "업로드 진행 정보를 확인하지 못했습니다.");
            }
        } finally {
            probe.disconnect();
        }
        HttpsURLConnection connection = connection(url, "PUT", 120_000);
        try {
            connection.setDoOutput(true);
            // Only the remaining bytes are sent. For length 1,000,000 and start 524288, the header
            // is "bytes 524288-999999/1000000" and the body is 475,712 bytes.
            connection.setFixedLengthStreamingMode(length - start);
            connection.setRequestProperty("Content-Type", mimeType);
            connection.setRequestProperty("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            try (RandomAccessFile reader = new RandomAccessFile(file, "r");
                    OutputStream output = connection.getOutputStream()) {
                // Seeking skips the bytes the server already holds, and the rest is copied in 64
                // KiB chunks.
                reader.seek(start);
                byte[] chunk = new byte[65536];
                int read;
                while ((read = reader.read(chunk)) != -1) {
                    output.write(chunk, 0, read);
                }
            }
            int status = connection.getResponseCode();
            if (status != 200 && status != 201) {
                throw new Failure(0, "녹음 업로드가 중단되었습니다. 다시 시도해 주세요.");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * status holds the HTTP code for server errors and 0 for local checks and other failures.
     */
    static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
