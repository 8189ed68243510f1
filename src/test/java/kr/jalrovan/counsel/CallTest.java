/*
 * Drives the call flow through the AppTestBase helpers. It checks the form and the permission
 * prompt before dialing, then what happens when the app resumes after a call: one matching
 * recording uploads by itself, two lead to a choice between candidates, and a failed upload
 * succeeds on retry once the server is back.
 */
package kr.jalrovan.counsel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CounselServer;

public class CallTest extends AppTestBase {
    @Test public void callAsksPermissionsThenDialsAndRemembersTheContact() throws Exception {
        // The account is linked with no permissions granted, so the first complete attempt has to
        // raise the prompt.
        linked();
        type("전화번호", "010-1234-5678");
        // The consent box starts unchecked here; later taps toggle it off and then on again.
        tap("동의를 받았습니다 (필수)");
        tap("전화 걸기");
        assertEquals("이름과 전화번호를 확인해 주세요.", ShadowToast.getTextOfLatestToast());
        type("이름", "김상담");
        tap("동의를 받았습니다 (필수)");
        tap("전화 걸기");
        // The second tap unchecked the box, so this attempt fails on consent and the job stays
        // empty.
        assertEquals("녹음 및 AI 작성 동의가 필요합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("{}", store().job().toString());
        tap("동의를 받았습니다 (필수)");
        tap("전화 걸기");
        assertArrayEquals(CALL, shadowOf(app).getLastRequestedPermission().requestedPermissions);
        answer(CALL);
        // The dialed URI carries only the digits of the typed number.
        assertEquals("tel:01012345678", started(Intent.ACTION_CALL).getDataString());
        JSONObject job = store().job();
        assertEquals("dialing", job.optString("phase"));
        assertTrue(job.optBoolean("callLaunched"));
        assertEquals("김상담", store().known(store().account()).optString("01012345678"));
    }

    @Test public void endedCallFindsItsRecordingAndUploadsIt() throws Exception {
        JSONObject job = returned(dialed(), "010-1234-5678");
        uploaded(job, "audio 0".getBytes());
    }

    @Test public void severalMatchesLetTheUserChooseACandidate() throws Exception {
        // Two recordings, stamped one second apart, both match the target: the first is labeled
        // with the number and the second with the name, so the app cannot pick one itself.
        JSONObject job = returned(dialed(), "010-1234-5678", "김상담");
        assertEquals("녹음 후보가 여러 개입니다. 파일을 직접 확인하고 선택해 주세요.", phase("choose").optString("message"));
        long stamp = job.getLong("startedAt") / 1000 * 1000;
        // The name-labeled recording is the second one, so it carries "audio 1".
        String chosen = name("김상담", stamp + 1000);
        await("candidates", () -> shown(chosen) && shown(name("010-1234-5678", stamp)));
        tap(chosen);
        assertEquals("이 녹음을 올릴까요?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        uploaded(job, "audio 1".getBytes());
    }

    @Test public void failedUploadRetriesOnceTheServerIsBack() throws Exception {
        JSONObject job = dialed();
        // With the server down, the upload after the call fails; restarting it in finally keeps
        // settle and later tests working even if this part fails.
        CounselServer.stop();
        try {
            returned(job, "010-1234-5678");
            phase("failed");
        } finally {
            CounselServer.start();
        }
        tap("다시 시도");
        uploaded(job, "audio 0".getBytes());
    }
}
