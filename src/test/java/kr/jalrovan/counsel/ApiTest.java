/*
 * Exercises Api directly against the test CounselServer. linkedApi gets a token through POST
 * /link, saves it in the Store and returns an Api holding it. Each test then checks one rule of
 * Api: upload refuses four altered storage addresses, upload resumes after the bytes the storage
 * already holds, and an error reply becomes an Api.Failure without clearing the stored token.
 */
package kr.jalrovan.counsel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.CounselServer;

public class ApiTest extends AppTestBase {
    private Api linkedApi() throws Exception {
        JSONObject link = new JSONObject().put("code", CODE).put("phone", "01012345678");
        // The first Api has an empty token because linking is what produces one, and the token
        // from the reply is saved so the Store matches the Api returned.
        String token = new Api(RuntimeEnvironment.getApplication(), "").request("POST", "/link", link).getString("token");
        store().linked(new JSONObject().put("token", token));
        return new Api(RuntimeEnvironment.getApplication(), token);
    }

    @Test public void uploadRefusesAnyOtherAddressBeforeConnecting() throws Exception {
        Api api = new Api(RuntimeEnvironment.getApplication(), "");
        // Each address differs from an accepted upload address in one part: the scheme, embedded
        // user info, the host, or the port.
        for (String url : new String[]{"http://storage.googleapis.com/upload/x", "https://u:p@storage.googleapis.com/upload/x",
                "https://api.example/upload/x", "https://storage.googleapis.com:8443/upload/x"}) {
            try {
                api.upload(url, new File("pom.xml"), "audio/mp4");
                // fail throws AssertionError, which the Api.Failure catch does not swallow, so an
                // address that uploads ends the test and names that address.
                fail(url);
            } catch (Api.Failure refused) {
                assertEquals("업로드 주소를 확인할 수 없습니다.", refused.getMessage());
            }
        }
    }

    @Test public void uploadSendsOnlyWhatTheStorageLacks() throws Exception {
        Api api = linkedApi();
        // A nanoTime suffix keeps the request id unique across runs against the same server.
        String requestId = "resume-" + System.nanoTime();
        JSONObject job = api.request("POST", "/jobs", new JSONObject().put("requestId", requestId).put("size", 10));
        HttpsURLConnection first = (HttpsURLConnection) new URL(job.getString("uploadUrl")).openConnection();
        first.setRequestMethod("PUT");
        first.setDoOutput(true);
        // Sends the first five of ten bytes by hand; the 308 reply means the storage kept them and
        // is waiting for the rest.
        first.setRequestProperty("Content-Range", "bytes 0-4/10");
        try (OutputStream output = first.getOutputStream()) {
            output.write("ABCDE".getBytes());
        }
        assertEquals(308, first.getResponseCode());
        File file = File.createTempFile("audio", ".m4a");
        // The local file differs from the stored bytes in its first five bytes, so the hash shows
        // what Api sent: resuming at byte 5 gives "ABCDE56789", and resending the whole file would
        // not.
        Files.write(file.toPath(), "0123456789".getBytes());
        api.upload(job.getString("uploadUrl"), file, "audio/mp4");
        api.request("POST", "/jobs/" + job.getString("id") + "/process", new JSONObject());
        assertEquals(sha256("ABCDE56789".getBytes()), CounselServer.received(CODE, requestId).getString("sha256"));
    }

    @Test public void errorReplyBecomesAFailureWithTheServersTextAndKeepsTheToken() throws Exception {
        Api api = linkedApi();
        try {
            api.request("GET", "/jobs/" + "0".repeat(64), null);
            fail();
        } catch (Api.Failure failure) {
            assertEquals(404, failure.status);
            assertEquals("작업을 찾지 못했습니다.", failure.getMessage());
        }
        // The 64-character token survives the 404, unlike the refused-token case in LinkTest,
        // where it is cleared.
        assertEquals(64, store().token().length());
    }
}
