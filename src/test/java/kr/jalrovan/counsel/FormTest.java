/*
 * Checks the form across a job's life. A pending call job can be parked, and reopened only when no
 * other job is pending. A new consult after a finished upload clears the form. The permission
 * setup button asks only for missing permissions and then schedules a job that triggers on the
 * audio media store.
 */
package kr.jalrovan.counsel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FormTest extends AppTestBase {
    @Test public void parkedJobReopensOnlyWhileNothingIsPending() throws Exception {
        linked(CALL);
        form("김상담", "010-1234-5678");
        tap("전화 걸기");
        // Parking saves the dialing job and leaves an empty, editable form.
        tap("대기 작업 보관 후 새 상담");
        assertTrue(shown("보관 작업 열기 · 김상담"));
        assertEquals("", view("이름").getText().toString());
        assertTrue(view("이름").isEnabled());
        form("박상담", "010-2222-3333");
        tap("전화 걸기");
        // The dial for 박상담 left a pending job, so opening the saved one is refused.
        tap("보관 작업 열기 · 김상담");
        assertEquals("현재 작업을 완료하거나 보관한 뒤 열어 주세요.", ShadowToast.getTextOfLatestToast());
        // Once 박상담 is parked too, 김상담 reopens with the stored digits-only number, and 박상담 joins
        // the saved list.
        tap("대기 작업 보관 후 새 상담");
        tap("보관 작업 열기 · 김상담");
        assertEquals("김상담", view("이름").getText().toString());
        assertEquals("01012345678", view("전화번호").getText().toString());
        assertTrue(shown("보관 작업 열기 · 박상담"));
    }

    @Test public void newConsultAfterDoneClearsTheForm() throws Exception {
        returned(dialed(), "010-1234-5678");
        phase("done");
        await("done shown", () -> shown("새 상담 입력"));
        tap("새 상담 입력");
        assertEquals("", view("이름").getText().toString());
        assertEquals("", view("전화번호").getText().toString());
    }

    @Test public void permissionSetupAsksWhatIsMissingThenSchedulesTheWatcher() throws Exception {
        linked();
        tap("녹음 감지·알림 권한 설정");
        String[] watch = {Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(watch, shadowOf(app).getLastRequestedPermission().requestedPermissions);
        // With both permissions granted, the second tap has nothing to ask and only shows a toast.
        answer(watch);
        tap("녹음 감지·알림 권한 설정");
        assertEquals("녹음 감지 권한이 있습니다. 알림이 꺼져 있으면 기기 설정에서 허용해 주세요.", ShadowToast.getTextOfLatestToast());
        // The first pending job is the watcher, triggered by changes under the external audio
        // content URI.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getTriggerContentUris()[0].getUri());
    }
}
