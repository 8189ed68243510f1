/*
 * Covers the manual file picker. pick taps the button, hands a URI back through the
 * ACTION_OPEN_DOCUMENT result with read permission, and waits for the upload task to settle. The
 * tests check the confirm dialog, the refusal of a second upload of the same URI, and a recovery
 * that accepts only the job's original recording.
 */
package kr.jalrovan.counsel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CounselServer;

public class PickTest extends AppTestBase {
    /** 파일 직접 선택, the picker handing back the file, and the app coming back to the front. */
    private void pick(Uri uri) throws Exception {
        tap("파일 직접 선택");
        Intent picker = started(Intent.ACTION_OPEN_DOCUMENT);
        assertEquals("audio/*", picker.getType());
        // The result arrives while the activity is paused, and the activity resumes afterward, as
        // when returning from the picker.
        controller.pause();
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        controller.resume();
        await("idle", () -> !UploadTask.busy());
    }

    @Test public void pickedFileIsConfirmedAndUploadedOnlyOnce() throws Exception {
        linked(CALL);
        form("김상담", "010-1234-5678");
        tap("전화 걸기");
        long at = System.currentTimeMillis();
        // The label matches neither the name nor the number of the target.
        Uri uri = recording("다른 이름", at, "picked".getBytes());
        pick(uri);
        // The app keeps a persisted read grant for the picked URI.
        assertEquals(uri, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("이 녹음을 올릴까요?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The message shows the name and digits-only number, a blank line, then the file name.
        assertEquals("김상담 · 01012345678\n\n" + name("다른 이름", at), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JSONObject job = store().job();
        duration(job);
        confirm();
        uploaded(job, "picked".getBytes());

        tap("새 상담 입력");
        form("김상담", "010-1234-5678");
        tap("전화 걸기");
        pick(uri);
        // Picking the same URI for a new consult is refused.
        assertEquals("이미 올린 녹음입니다", ShadowToast.getTextOfLatestToast());
    }

    @Test public void recoveryTakesOnlyTheBytesTheServerWasTold() throws Exception {
        JSONObject job = dialed();
        CounselServer.stop();
        try {
            returned(job, "010-1234-5678");
            job = phase("failed");
        } finally {
            CounselServer.start();
        }
        // Deleting the upload copy makes the app take its bytes from a picked file again.
        assertTrue(upload(job).delete());
        // A file with other bytes is refused; the message prefix marks it as different from the
        // original the server was sent.
        pick(recording("다른 파일", System.currentTimeMillis(), "another".getBytes()));
        confirm();
        await("refused", () -> store().job().optString("message").startsWith("서버에 보낸 원본과 다른 파일입니다.") && !UploadTask.busy());
        // Picking the job's own recording URI is accepted and uploads the original bytes.
        pick(Uri.parse(job.getString("uri")));
        confirm();
        uploaded(job, "audio 0".getBytes());
    }
}
