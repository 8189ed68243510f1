/*
 * Checks each static SafetyRules decision against fixed inputs; the only shared values are a
 * recording file name and the time RecordingMatcher reads from it.
 */
package kr.jalrovan.counsel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SafetyRulesTest {
    private static final String FILE = "통화 녹음 010-1234-5678_240305_101500.m4a";
    /**
     * The pending-recording cases set the call time as an offset from this parsed stamp.
     */
    private static final long AT = RecordingMatcher.recordedAt(FILE);

    @Test public void onlyRefusalsAboutTheTokenDiscardIt() {
        assertTrue(SafetyRules.discardToken(401, "승인된 계정이 필요합니다."));
        assertTrue(SafetyRules.discardToken(403, "연결이 해제되었습니다."));
        assertFalse(SafetyRules.discardToken(403, "상담일지 이용 권한이 없습니다."));
        // The message alone does not decide: the same text discards the token under 401 but not
        // under 403.
        assertFalse(SafetyRules.discardToken(403, "승인된 계정이 필요합니다."));
        assertFalse(SafetyRules.discardToken(403, "통화 정리에 필요한 30p가 부족합니다."));
        assertFalse(SafetyRules.discardToken(403, "남은 포인트가 부족합니다."));
        assertFalse(SafetyRules.discardToken(500, ""));
    }

    @Test public void accountChecksNeedAToken() {
        assertTrue(SafetyRules.sameAccount(SafetyRules.hash("t"), "t"));
        // An empty token does not match, not even against its own hash.
        assertFalse(SafetyRules.sameAccount(SafetyRules.hash(""), ""));
        assertFalse(SafetyRules.sameAccount(null, "t"));
    }

    @Test public void onlyADoneJobWithoutConfirmedDeletionNeedsAnAudioCheck() {
        assertTrue(SafetyRules.needsAudioCheck("done", null));
        assertTrue(SafetyRules.needsAudioCheck("done", "true"));
        // Only a real Boolean TRUE counts as confirmed deletion; the string "true" does not.
        assertFalse(SafetyRules.needsAudioCheck("done", Boolean.TRUE));
        assertFalse(SafetyRules.needsAudioCheck("failed", null));
    }

    @Test public void aLaunchedUnfinishedCallClaimsItsNumbersLaterRecordings() {
        assertTrue(SafetyRules.pendingRecording(FILE, "01012345678", AT + 999, true, "call", "searching", "r"));
        // The call time may lie up to 999 ms past the file's stamp; at 1000 ms the recording is no
        // longer claimed.
        assertFalse(SafetyRules.pendingRecording(FILE, "01012345678", AT + 1000, true, "call", "searching", "r"));
        assertFalse(SafetyRules.pendingRecording(FILE, "01012345678", AT, false, "call", "searching", "r"));
        assertFalse(SafetyRules.pendingRecording(FILE, "01012345678", AT, true, "call", "done", "r"));
        assertFalse(SafetyRules.pendingRecording(FILE, "01012345678", AT, true, "face", "searching", "r"));
        assertFalse(SafetyRules.pendingRecording(FILE, "01099998888", AT, true, "call", "searching", "r"));
    }

    @Test public void aRecordingIsADuplicateOnlyForAnotherRequest() {
        assertTrue(SafetyRules.duplicateRecording("u", "u", "a", "b"));
        // An empty fourth argument still yields a duplicate, while an empty third argument, or
        // empty first two, does not.
        assertTrue(SafetyRules.duplicateRecording("u", "u", "a", ""));
        assertFalse(SafetyRules.duplicateRecording("u", "u", "a", "a"));
        assertFalse(SafetyRules.duplicateRecording("u", "v", "a", "b"));
        assertFalse(SafetyRules.duplicateRecording("u", "u", "", "b"));
        assertFalse(SafetyRules.duplicateRecording("", "", "a", "b"));
    }
}
