/*
 * Covers face-to-face recording. A tap starts RecordingService, and the test builds and starts
 * that service itself with the app's intent. A second intent with the "stop" action, sent to the
 * same service, ends the recording and leads to the upload. The other test covers a refused
 * microphone and a recording whose service never ran.
 */
package kr.jalrovan.counsel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class FaceTest extends AppTestBase {
    @Test public void faceToFaceRecordingRecordsStopsAndUploads() throws Exception {
        linked(Manifest.permission.RECORD_AUDIO);
        form("박대면", "02-123-4567");
        tap("대면 상담 녹음");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the captured intent is
        // delivered by hand as start id 1.
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
        assertEquals("상담녹음 중", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        JSONObject job = store().job();
        File recording = new File(app.getFilesDir(), "recordings/" + job.getString("requestId") + ".m4a");
        assertEquals(Uri.fromFile(recording).toString(), job.getString("uri"));
        assertEquals("대면 상담 녹음 중 · 화면이 꺼져도 계속 녹음합니다", job.getString("message"));
        await("stop shown", () -> shown("종료") && !shown("다시 시도"));

        // Writes known bytes into the recording file so the upload can be checked by size and
        // hash.
        Files.write(recording.toPath(), "voice".getBytes());
        // Registers the length the app reads for the job's upload copy.
        duration(job);
        tap("종료");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop", stop.getAction());
        // The stop intent goes to the same service instance, as start id 2.
        service.withIntent(stop).startCommand(0, 2);
        uploaded(job, "voice".getBytes());
        // The app's own recording file is removed once the upload is done.
        assertFalse(recording.exists());
    }

    @Test public void deniedMicrophoneAndInterruptedRecordingFail() throws Exception {
        linked();
        form("박대면", "02-123-4567");
        tap("대면 상담 녹음");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        // The answer grants nothing, so the refusal toast shows and no job is created.
        answer();
        assertEquals("필수 권한이 거부되었습니다. 기기 설정에서 권한을 허용해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("{}", store().job().toString());

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("대면 상담 녹음");
        // The app starts the service, but the test never runs it, so no recording goes on.
        assertNotNull(shadowOf(app).getNextStartedService());
        await("start window over", () -> !shown("종료"));
        // Pausing and resuming after the start window makes the app treat the recording as
        // interrupted and fail the job.
        controller.pause().resume();
        assertEquals("이전 녹음이 중단되었습니다. 파일을 확인한 뒤 다시 시도해 주세요.", phase("failed").optString("message"));
    }
}
