/*
 * Covers recordings found by the watch job rather than after a dial. consulted leaves one parked
 * call job per contact. watched saves a recording labeled with the contact's name and runs
 * RecordingWatchService once, so the recording lands as a single inbox entry. The tests then act
 * on that entry through its notification or its row on the screen.
 */
package kr.jalrovan.counsel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;

import stubs.Launcher;

public class IncomingTest extends AppTestBase {
    /** A call consult for 김상담 at this number, parked so that nothing is pending. */
    private void consulted(String phone) {
        // Both tests reuse the name 김상담, so only the number tells one consult from another.
        form("김상담", phone);
        tap("전화 걸기");
        tap("대기 작업 보관 후 새 상담");
    }

    /** A new recording of 김상담 and the host's run of the watch job; returns its inbox key. */
    private String watched() throws Exception {
        // The stamp is the current second, with milliseconds dropped as in the file name's time
        // format.
        recording("김상담", System.currentTimeMillis() / 1000 * 1000, "incoming".getBytes());
        RecordingWatchService watch = Robolectric.setupService(RecordingWatchService.class);
        // onStartJob is called directly with null parameters; the run is over when the shadow
        // reports the job finished.
        watch.onStartJob(null);
        await("watch run", () -> ((ShadowJobService) Shadow.extract(watch)).getIsJobFinished());
        // Exactly one entry shows the single recording was added once.
        assertEquals(1, store().inbox().length());
        return store().inbox().keys().next();
    }

    @Test public void watchedRecordingIsOfferedAndUploadedWithConsent() throws Exception {
        linked(CALL[0], CALL[1], Manifest.permission.POST_NOTIFICATIONS);
        consulted("010-1234-5678");
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getTriggerContentUris()[0].getUri());
        String key = watched();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The offer is posted with the inbox key as its tag and id 2, which later lets the test
        // check that it was cancelled.
        Notification offer = shadowOf(notifications).getNotification(key, 2);
        assertEquals("상담일지에 올릴까요?", offer.extras.getString(Notification.EXTRA_TITLE));
        // Delivers the notification's intent to the running activity, as tapping the notification
        // would.
        controller.newIntent(shadowOf(offer.contentIntent).getSavedIntent());
        await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first press is refused because the dialog's own consent box is not checked yet.
        assertEquals("동의 확인이 필요합니다.", ShadowToast.getTextOfLatestToast());
        Launcher.find(dialog.getWindow().getDecorView(), "녹음 및 AI 작성 동의를 받았습니다 (필수)").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject job = store().job();
        // The job made from the inbox entry is in incoming mode.
        assertEquals("incoming", job.getString("mode"));
        duration(job);
        uploaded(job, "incoming".getBytes());
        assertEquals(0, store().inbox().length());
        // The upload empties the inbox and cancels the offer notification.
        assertNull(shadowOf(notifications).getNotification(key, 2));
    }

    @Test public void recordingOfTwoContactsAsksWhoAndCanBeDismissed() throws Exception {
        linked(CALL);
        consulted("010-1234-5678");
        // The two consults share a name, so a recording labeled with that name fits both contacts
        // and the app asks which one.
        consulted("010-9876-5432");
        String key = watched();
        // The inbox row shows the offer title and the file name on two lines.
        tap("상담일지에 올릴까요?\n" + store().inbox().getJSONObject(key).getString("filename"));
        assertEquals("상담 대상을 선택해 주세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Choosing the second contact leads on to the upload question.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("상담일지에 올릴까요?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The neutral button dismisses the recording and removes its inbox entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, store().inbox().length());
    }
}
