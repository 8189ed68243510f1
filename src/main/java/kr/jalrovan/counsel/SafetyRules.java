/*
 * Pure helpers that decide whether a server error should drop the token, hash values to lowercase
 * hex SHA-256, tie stored data to the current account, and tell whether a recording already
 * belongs to a job. All the account checks compare a stored hash against hash(token), so data
 * saved under one token is ignored once the token changes.
 */
package kr.jalrovan.counsel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class SafetyRules {
    private SafetyRules() {}

    /**
     * A 401 always discards the token. A 403 discards it unless the message is one of those
     * listed. Any other code, for example 500, keeps the token.
     */
    public static boolean discardToken(int statusCode, String message) {
        if (statusCode == 401) return true;
        if (statusCode != 403) return false;
        // These 403 messages concern permissions or points, not an invalid token
        return !"상담일지 이용 권한이 없습니다.".equals(message)
                && !"승인된 계정이 필요합니다.".equals(message)
                && !"통화 정리에 필요한 30p가 부족합니다.".equals(message)
                && !"남은 포인트가 부족합니다.".equals(message);
    }

    /**
     * Returns 64 hex characters. The 0xff mask turns a byte of -1 into 255, so it prints as ff
     * instead of a sign-extended value.
     */
    public static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte item : bytes)
                output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return output.toString();
        } catch (NoSuchAlgorithmException ignored) {
            // Every Java platform is required to support SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException("SHA-256을 사용할 수 없습니다.");
        }
    }

    public static boolean sameAccount(String accountHash, String token) {
        // A null or empty token never matches, whatever hash is stored.
        return token != null && !token.isEmpty() && accountHash != null
                && accountHash.equals(hash(token));
    }

    public static String visibleIdentity(String accountHash, String token, String identity) {
        // Returns an empty string instead of the identity when the hash belongs to another
        // account.
        return sameAccount(accountHash, token) ? identity : "";
    }

    public static boolean needsAudioCheck(String phase, Object audioDeleted) {
        // True for a done job whose audioDeleted is anything other than Boolean true, including
        // null or the string "true".
        return "done".equals(phase) && !Boolean.TRUE.equals(audioDeleted);
    }

    public static boolean pendingRecording(
            String filename, String phone, long startedAt, boolean callLaunched,
            String mode, String phase, String requestId
    ) {
        // A non-done call-mode job that launched its call claims a file whose number matches its
        // phone and whose name time is at or after startedAt rounded down to whole seconds. For
        // example, 12345 ms becomes 12000.
        return requestId != null && !requestId.isEmpty() && !"done".equals(phase)
                && callLaunched && "call".equals(mode) && startedAt > 0
                && RecordingMatcher.numberMatches(filename, phone)
                && RecordingMatcher.recordedAt(filename) >= startedAt / 1000 * 1000;
    }

    public static boolean duplicateRecording(
            String left, String right, String leftRequestId, String rightRequestId
    ) {
        // True when both URIs are the same non-empty string and the left request id is non-empty
        // and different from the right one. An empty right id therefore counts as different.
        return left != null && !left.isEmpty() && left.equals(right)
                && leftRequestId != null && !leftRequestId.isEmpty()
                && !leftRequestId.equals(rightRequestId);
    }
}
