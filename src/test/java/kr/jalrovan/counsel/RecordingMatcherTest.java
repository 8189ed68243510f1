/*
 * Unit tests for the static helpers of RecordingMatcher, all built on names of the form "통화 녹음
 * <label>_yyMMdd_HHmmss.m4a". recordedAt parses the stamp, and matches and numberMatches compare
 * the label with a target phone and name. inCallWindow checks the stamp and the added time against
 * a call's start and end, and uniqueMatch returns the index of the single matching name.
 */
package kr.jalrovan.counsel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RecordingMatcherTest {
    /**
     * AT is the parsed time of a fixed valid name and serves as the reference instant.
     */
    private static final long AT = RecordingMatcher.recordedAt("통화 녹음 x_240305_101500.m4a");

    @Test public void fileNamesNeedThePatternAndARealDate() {
        assertTrue(AT > 0);
        // Only the last two underscore parts form the stamp, and the extension is matched without
        // regard to case.
        assertEquals(AT, RecordingMatcher.recordedAt("통화 녹음 a_b_240305_101500.M4A"));
        // Month 13 and 30 February are rejected, so the date itself is validated, not only its
        // digits.
        assertEquals(-1, RecordingMatcher.recordedAt("통화 녹음 x_241305_101500.m4a"));
        assertEquals(-1, RecordingMatcher.recordedAt("통화 녹음 x_240230_101500.m4a"));
        assertEquals(-1, RecordingMatcher.recordedAt("통화 녹음 x_240305_101500.txt"));
        assertEquals(-1, RecordingMatcher.recordedAt("녹음 x_240305_101500.m4a"));
    }

    @Test public void everyNumberMustBeTheTargetsAndNamesCountOnlyWithoutOne() {
        assertTrue(RecordingMatcher.matches("통화 녹음 010-1234-5678_240305_101500.m4a", "01012345678", ""));
        // Every number in the label must be the target's, so one other number fails the match.
        assertFalse(RecordingMatcher.matches("통화 녹음 010-1234-5678 010-9999-0000_240305_101500.m4a", "01012345678", ""));
        // A label that is a number is judged as a number, even when the name equals it.
        assertFalse(RecordingMatcher.matches("통화 녹음 010-9999-0000_240305_101500.m4a", "01012345678", "010-9999-0000"));
        // Spaces in the label are ignored when it is compared with the name.
        assertTrue(RecordingMatcher.matches("통화 녹음 김 상담_240305_101500.m4a", "01012345678", "김상담"));
        // With "1234567" as the target phone, the name match is refused as well.
        assertFalse(RecordingMatcher.matches("통화 녹음 김상담_240305_101500.m4a", "1234567", "김상담"));
        assertFalse(RecordingMatcher.numberMatches("통화 녹음 김상담_240305_101500.m4a", "01012345678"));
        // Four digits are not taken as a phone number, so the name comparison applies.
        assertTrue(RecordingMatcher.matches("통화 녹음 김상담 1234_240305_101500.m4a", "01012345678", "김상담 1234"));
    }

    @Test public void callWindowRunsFromTheStartForTwoMinutesUntilTheEnd() {
        String name = "통화 녹음 김상담_240305_101500.m4a";
        // The added time is in seconds, like the media store's date_added.
        long added = AT / 1000;
        assertTrue(RecordingMatcher.inCallWindow(name, added, AT, AT));
        // The stamp holds whole seconds, so a start 500 ms after it still counts, while a start a
        // full second after it does not.
        assertTrue(RecordingMatcher.inCallWindow(name, added, AT + 500, AT + 5000));
        assertFalse(RecordingMatcher.inCallWindow(name, added, AT + 1000, AT + 5000));
        // The stamp may fall up to 120000 ms after the start, and not one millisecond more.
        assertTrue(RecordingMatcher.inCallWindow(name, added, AT - 120_000, AT));
        assertFalse(RecordingMatcher.inCallWindow(name, added, AT - 120_001, AT));
        // The stamp must not fall after the end, and the file must not have been added before its
        // stamp's second.
        assertFalse(RecordingMatcher.inCallWindow(name, added, AT, AT - 1));
        assertFalse(RecordingMatcher.inCallWindow(name, added - 1, AT, AT));
    }

    @Test public void uniqueMatchNeedsExactlyOne() {
        String one = "통화 녹음 김상담_240305_101500.m4a", other = "통화 녹음 박상담_240305_101500.m4a";
        assertEquals(1, RecordingMatcher.uniqueMatch(Arrays.asList(other, one), "01012345678", "김상담"));
        // A name listed twice counts as two matches, so there is no unique index.
        assertEquals(-1, RecordingMatcher.uniqueMatch(Arrays.asList(one, other, one), "01012345678", "김상담"));
        assertEquals(-1, RecordingMatcher.uniqueMatch(Arrays.asList(other), "01012345678", "김상담"));
    }
}
