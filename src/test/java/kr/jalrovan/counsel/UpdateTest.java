/*
 * Expects no update button at first, then raises the stub server's published versionCode, resumes,
 * and checks the button appears and opens a VIEW intent.
 */
package kr.jalrovan.counsel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

import stubs.CounselServer;

public class UpdateTest extends AppTestBase {
    @Test public void onlyANewerVersionShowsTheUpdateButton() throws Exception {
        launch();
        // Two seconds of polling let the version check finish before the button's absence is
        // asserted.
        for (int wait = 0; wait < 20; wait++) {
            Thread.sleep(100);
            idle();
        }
        assertFalse(shown("새 버전이 있습니다 · 업데이트"));
        CounselServer.settings.setProperty("versionCode", "2");
        try {
            controller.pause().resume();
            await("update", () -> shown("새 버전이 있습니다 · 업데이트"));
        } finally {
            // The setting is static state shared across tests, so it is reset even when the wait
            // fails.
            CounselServer.settings.setProperty("versionCode", "1");
        }
        tap("새 버전이 있습니다 · 업데이트");
        assertEquals("https://counsel-app.example/downloads/counsel.apk", started(Intent.ACTION_VIEW).getDataString());
    }
}
