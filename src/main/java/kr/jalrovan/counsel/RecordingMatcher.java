/*
 * Parses call-recording file names of the form "통화 녹음 <label>_yyMMdd_HHmmss.<ext>". It decides
 * whether the label points to a target person, and whether the file's time falls in a call window.
 * recordedAt extracts the timestamp. matches identifies the target by phone digits, or by name
 * when the label holds no number. uniqueMatch accepts a list only when exactly one name matches.
 */
package kr.jalrovan.counsel;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RecordingMatcher {
    /**
     * Because .+ is greedy, group 1 takes everything up to the last six-digit, underscore,
     * six-digit run before the extension, and group 2 is that run. The extension is
     * case-insensitive.
     */
    private static final Pattern FILE = Pattern.compile(
            "^통화 녹음 (.+)_(\\d{6}_\\d{6})\\." +
                    "(?i:m4a|mp3|aac|wav|ogg|flac|webm)$");
    /**
     * A run starts with + or a digit, has at least six digit, bracket, space, dot or hyphen
     * characters, and ends with a digit, so it is at least 8 characters long. For example,
     * "010-1234-5678" matches, with digits 01012345678.
     */
    private static final Pattern NUMBER =
            Pattern.compile("[+0-9][0-9() .-]{6,}[0-9]");

    private RecordingMatcher() {}

    public static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    /**
     * Parsing is non-lenient, so a month of 13 yields -1. The two-digit year start makes yy map to
     * 2000 through 2099. Times are read in the device's default time zone. A name that does not
     * match the pattern also gives -1.
     */
    public static long recordedAt(String name) {
        Matcher matcher = FILE.matcher(name == null ? "" : name);
        if (!matcher.matches()) {
            return -1;
        }
        SimpleDateFormat format =
                new SimpleDateFormat("yyMMdd_HHmmss", Locale.ROOT);
        format.setLenient(false);
        Calendar century = Calendar.getInstance();
        century.clear();
        century.set(2000, Calendar.JANUARY, 1);
        format.set2DigitYearStart(century.getTime());
        Date parsed = format.parse(matcher.group(2),
                new ParsePosition(0));
        return parsed == null ? -1 : parsed.getTime();
    }

    /**
     * The target phone must have 8 to 15 digits, or nothing matches, not even by name. Number runs
     * with fewer than 8 digits are ignored. When the label holds no phone number, the label and
     * the target name are compared with all whitespace removed, so "A B" matches "AB". An empty
     * name never matches.
     */
    public static boolean matches(
            String name, String targetPhone, String targetName) {
        Matcher matcher = FILE.matcher(name == null ? "" : name);
        if (!matcher.matches() || recordedAt(name) < 0) {
            return false;
        }
        String target = digits(targetPhone);
        if (target.length() < 8 || target.length() > 15) {
            return false;
        }
        String prefix = matcher.group(1);
        Matcher numbers = NUMBER.matcher(prefix);
        boolean sawPhone = false;
        while (numbers.find()) {
            String found = digits(numbers.group());
            if (found.length() < 8) {
                continue;
            }
            sawPhone = true;
            // Every phone number in the name must be the target's.
            if (!found.equals(target)) {
                return false;
            }
        }
        if (sawPhone) {
            return true;
        }

        String compactName = targetName == null
                ? ""
                : targetName.replaceAll("[\\s\\p{Z}]", "");
        return !compactName.isEmpty()
                && prefix.replaceAll("[\\s\\p{Z}]", "").equals(compactName);
    }

    /**
     * Passing an empty name means only a phone number in the label can produce a match.
     */
    public static boolean numberMatches(
            String name, String targetPhone) {
        return matches(name, targetPhone, "");
    }

    /**
     * Both checks use returnedAt truncated to whole seconds, because DATE_ADDED and the file-name
     * time have second precision. For 10,500 ms, DATE_ADDED must be at least 10 and the name time
     * at least 10,000 ms. An unparseable name gives -1 and fails.
     */
    public static boolean since(
            String name, long dateAddedSeconds, long returnedAtMillis) {
        long recorded = recordedAt(name);
        long returned = returnedAtMillis / 1_000 * 1_000;
        return dateAddedSeconds >= returnedAtMillis / 1_000 &&
                recorded >= returned;
    }

    /**
     * Accepts a recording added since the call began whose file-name time lies
     * between the call's start and end, at most two minutes after the start.
     */
    public static boolean inCallWindow(String name, long dateAddedSeconds,
                                       long startedAtMillis, long endedAtMillis) {
        // recordedAt is compared to the start truncated to whole seconds, as in since. With a start
        // of 10,500 ms, a name stamped 10,000 ms passes. An end earlier than the start rejects
        // every file.
        return endedAtMillis >= startedAtMillis &&
                since(name, dateAddedSeconds, startedAtMillis) &&
                recordedAt(name) >= startedAtMillis / 1_000 * 1_000 &&
                recordedAt(name) - startedAtMillis <= 120_000 &&
                recordedAt(name) <= endedAtMillis;
    }

    /**
     * Returns the index of the single matching name. It returns -1 when nothing matches, and stops
     * with -1 as soon as a second match appears.
     */
    public static int uniqueMatch(
            List<String> names, String targetPhone, String targetName) {
        int found = -1;
        for (int i = 0; i < names.size(); i++) {
            if (matches(names.get(i), targetPhone, targetName)) {
                if (found != -1) {
                    return -1;
                }
                found = i;
            }
        }
        return found;
    }
}
