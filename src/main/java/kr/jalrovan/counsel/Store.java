/*
 * Keeps all app state in one private SharedPreferences file. It holds the token and profile, the
 * current job as JSON under "job", parked jobs under "saved_<requestId>", and per-account keys for
 * known contacts, seen files, upload ownership, the watch start time, and the incoming inbox.
 * Per-account keys use account(), the SHA-256 hex of the token, and writes check each job's
 * accountHash against it, so data from another account is skipped. Mutating methods synchronize on
 * one static LOCK shared by every instance and commit synchronously, throwing if the commit fails.
 * Many writes end by calling inbox(), which prunes entries that a job now claims or has used.
 */
package kr.jalrovan.counsel;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    /**
     * Static, so the many short-lived Store instances share one lock.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    final SharedPreferences prefs;

    Store(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("counsel", Context.MODE_PRIVATE);
    }

    String token() { return prefs.getString("token", ""); }
    /**
     * Recomputed from the token on every call, so it changes as soon as the token does.
     */
    String account() { return token().isEmpty() ? "" : SafetyRules.hash(token()); }

    static JSONObject object(String value) {
        // Malformed JSON gives an empty object instead of an exception.
        try { return new JSONObject(value); } catch (JSONException e) { return new JSONObject(); }
    }

    static JSONObject put(JSONObject object, String key, Object value) {
        // JSONObject.put rejects values such as non-finite numbers. That error becomes an
        // unchecked exception here.
        try { object.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException("저장할 수 없는 값입니다."); }
        return object;
    }

    private void commit(SharedPreferences.Editor editor) {
        // commit writes synchronously and returns false on failure. Throwing stops callers from
        // carrying on as if the state had been stored.
        if (!editor.commit()) throw new IllegalStateException("기기에 작업을 저장하지 못했습니다.");
    }

    JSONObject job() { return object(prefs.getString("job", "{}")); }

    void save(JSONObject value) {
        synchronized (LOCK) {
            // A job from another account is not saved, and no error is raised.
            if (!SafetyRules.sameAccount(value.optString("accountHash"), token())) return;
            String key = "saved_" + value.optString("requestId");
            // Upload ownership for both the current job's URI and the new value's URI is recorded
            // in the same edit.
            SharedPreferences.Editor editor = prefs.edit(); rememberUri(editor, job()); rememberUri(editor, value);
            // A job already parked under its saved_ key is updated in place, and the current job
            // is left alone.
            if (prefs.contains(key)) editor.putString(key, value.toString());
            else {
                JSONObject current = job(); String currentKey = "saved_" + current.optString("requestId");
                // Otherwise the value becomes the current job. The replaced job is parked only if
                // it is a different request that still needs an audio check; in any other case it
                // is overwritten.
                if (!current.optString("requestId").equals(value.optString("requestId"))
                        && SafetyRules.needsAudioCheck(current.optString("phase"), current.opt("audioDeleted")))
                    editor.putString(currentKey, current.toString());
                editor.putString("job", value.toString());
            }
            // inbox() runs after the commit, so entries the new job now claims disappear.
            commit(editor); inbox();
        }
    }
    boolean pending() { return job().has("requestId") && !"done".equals(job().optString("phase")); }
    void archivePending() {
        synchronized (LOCK) {
            JSONObject value = job(); if (!pending()) return;
            // A pending job that belongs to another account is parked with phase held.
            if (!SafetyRules.sameAccount(value.optString("accountHash"), token())) put(value, "phase", "held");
            String key = "saved_" + value.optString("requestId");
            // The job moves to its saved_ key and "job" is removed, both in one commit.
            commit(prefs.edit().putString(key, value.toString()).remove("job"));
        }
    }
    JSONObject savedJobs() {
        JSONObject jobs = new JSONObject();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Non-string values are skipped, and unparsable strings become empty objects.
            if (entry.getKey().startsWith("saved_") && entry.getValue() instanceof String)
                put(jobs, entry.getKey(), object((String) entry.getValue()));
        }
        return jobs;
    }
    void restore(String key) {
        synchronized (LOCK) {
            // Refuses while a pending job is current, so a restore never overwrites work in
            // progress.
            if (pending() || !key.startsWith("saved_")) return;
            String value = prefs.getString(key, "{}");
            if (!object(value).has("requestId")
                || !SafetyRules.sameAccount(object(value).optString("accountHash"), token())) return;
            JSONObject current = job();
            // A current job that is done but still needs an audio check is parked first, in its
            // own commit.
            if (SafetyRules.needsAudioCheck(current.optString("phase"), current.opt("audioDeleted")))
                commit(prefs.edit().putString("saved_" + current.optString("requestId"), current.toString()));
            SharedPreferences.Editor editor = prefs.edit().putString("job", value).remove(key);
            // The saved job replaces the current one and its saved_ key is removed. The displaced
            // job's URI ownership is recorded in the same commit.
            rememberUri(editor, current); commit(editor); inbox();
        }
    }
    JSONObject newJob(String name, String phone, String mode, long startedAt) {
        JSONObject value = new JSONObject();
        put(value, "requestId", UUID.randomUUID().toString()); put(value, "name", name.trim());
        put(value, "phone", RecordingMatcher.digits(phone)); put(value, "mode", mode);
        put(value, "startedAt", startedAt); put(value, "durationSec", 0); put(value, "uri", "");
        // Call mode starts at dialing. Any other mode starts directly at recording, which is the
        // phase RecordingService requires.
        put(value, "accountHash", account()); put(value, "phase", "call".equals(mode) ? "dialing" : "recording");
        return value;
    }
    void linked(JSONObject value) {
        synchronized (LOCK) {
            // When no lastAccount is stored, the current account is used for the comparison.
            String previous = prefs.getString("lastAccount", account());
            String next = SafetyRules.hash(value.optString("token"));
            // Linking a different account wipes the old token, the recording, upload and
            // replacement files, the cache, every preference, and all notifications.
            if (!SafetyRules.sameAccount(previous, value.optString("token"))) {
                clearToken(token()); clearTemporaryFiles(); commit(prefs.edit().clear());
                context.getSystemService(NotificationManager.class).cancelAll();
            }
            commit(prefs.edit().putString("token", value.optString("token")).putString("lastAccount", next)
                    .putString("company", value.optString("companyName")).putString("user", value.optString("name")));
            String key = "since_" + account();
            // The watch start is set only the first time an account is linked, so linking it again
            // keeps the earlier start time.
            if (!prefs.contains(key)) commit(prefs.edit().putLong(key, System.currentTimeMillis()));
        }
    }
    void clearToken(String value) {
        synchronized (LOCK) {
            // Clears only if value is still the current token, so a call made with an older token
            // leaves a newer one in place.
            if (!token().equals(value)) return;
            SharedPreferences.Editor editor = prefs.edit().remove("token").remove("company").remove("user");
            // The account hash stays in lastAccount, so linking the same account again skips the
            // wipe.
            if (!value.isEmpty()) editor.putString("lastAccount", SafetyRules.hash(value));
            commit(editor);
        }
    }
    private void clearTemporaryFiles() {
        File[] files = context.getFilesDir().listFiles();
        // listFiles returns null on an I/O error. That is treated as a failure rather than as an
        // empty directory.
        if (files == null) throw new IllegalStateException("앱 임시파일을 확인하지 못했습니다.");
        for (File file : files)
            if (file.getName().equals("recordings")
                    || file.getName().startsWith("upload-")
                    || file.getName().startsWith("replacement-")) remove(file);
        File[] cacheFiles = context.getCacheDir().listFiles();
        if (cacheFiles == null) throw new IllegalStateException("앱 임시파일을 확인하지 못했습니다.");
        for (File file : cacheFiles) remove(file);
    }
    /**
     * Deletes depth-first so each directory is empty before it is deleted. Any failure throws.
     */
    private static void remove(File path) {
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children == null) throw new IllegalStateException("앱 임시파일을 삭제하지 못했습니다.");
            for (File child : children) remove(child);
        }
        if (path.exists() && !path.delete()) throw new IllegalStateException("앱 임시파일을 삭제하지 못했습니다.");
    }
    void remember(JSONObject value) {
        synchronized (LOCK) {
            if (!SafetyRules.sameAccount(value.optString("accountHash"), token())) return;
            String key = "known_" + value.optString("accountHash");
            JSONObject known = object(prefs.getString(key, "{}"));
            // Keyed by phone, so a later job with the same phone replaces the stored name.
            put(known, value.optString("phone"), value.optString("name"));
            commit(prefs.edit().putString(key, known.toString()));
        }
    }
    JSONObject known(String account) { return object(prefs.getString("known_" + account, "{}")); }
    /**
     * Defaults to the current time when no start has been stored for the account.
     */
    long watchSince(String account) { return prefs.getLong("since_" + account, System.currentTimeMillis()); }
    /**
     * Keys contain the URI's hash, not the raw URI, so every key has the same shape.
     */
    String fileKey(String account, String uri) { return "seen_" + account + "_" + SafetyRules.hash(uri); }
    boolean seen(String account, String uri) { return prefs.getBoolean(fileKey(account, uri), false); }
    void seenFile(String uri) { seenFile(account(), uri); }
    void seenFile(String account, String uri) {
        synchronized (LOCK) {
            // Ignored when the account changed after the caller read it.
            if (account.equals(account())) commit(prefs.edit().putBoolean(fileKey(account, uri), true));
        }
    }
    private String uploadKey(String uri) { return "upload_" + account() + "_" + SafetyRules.hash(uri); }
    private void rememberUri(SharedPreferences.Editor editor, JSONObject value) {
        String uri = value.optString("uri"), requestId = value.optString("requestId");
        if (!uri.isEmpty() && !requestId.isEmpty()
            && SafetyRules.sameAccount(value.optString("accountHash"), token())
            && !usedRecording(uri, requestId)) editor.putString(uploadKey(uri), requestId);
    }
    boolean usedRecording(String uri, String requestId) {
        synchronized (LOCK) {
            if (SafetyRules.duplicateRecording(
                uri, uri, prefs.getString(uploadKey(uri), ""), requestId)) return true;
            if (usedBy(job(), uri, requestId)) return true;
            JSONObject saved = savedJobs();
            for (Iterator<String> keys = saved.keys(); keys.hasNext();)
                if (usedBy(saved.optJSONObject(keys.next()), uri, requestId)) return true;
            return false;
        }
    }
    /**
     * Checks one job, which must belong to this account, for a different request that already
     * holds the same URI.
     */
    private boolean usedBy(JSONObject value, String uri, String requestId) {
        return value != null && SafetyRules.sameAccount(value.optString("accountHash"), token())
            && SafetyRules.duplicateRecording(
                uri, value.optString("uri"), value.optString("requestId"), requestId);
    }
    private boolean pendingRecording(JSONObject value, String filename) {
        return value != null && SafetyRules.sameAccount(value.optString("accountHash"), token())
            && SafetyRules.pendingRecording(filename, value.optString("phone"), value.optLong("startedAt"),
                value.optBoolean("callLaunched"), value.optString("mode"), value.optString("phase"),
                value.optString("requestId"));
    }
    boolean suppressIncoming(String uri, String filename) {
        synchronized (LOCK) {
            // An empty requestId differs from any owner, so any recorded use of the URI counts.
            // The file name is then checked against the current job's pending call.
            if (usedRecording(uri, "") || pendingRecording(job(), filename)) return true;
            JSONObject saved = savedJobs();
            for (Iterator<String> keys = saved.keys(); keys.hasNext();)
                if (pendingRecording(saved.optJSONObject(keys.next()), filename)) return true;
            return false;
        }
    }
    JSONObject inbox() {
        synchronized (LOCK) {
            JSONObject all = object(prefs.getString("inbox_" + account(), "{}"));
            boolean changed = false;
            for (Iterator<String> keys = all.keys(); keys.hasNext();) {
                String key = keys.next(); JSONObject recording = all.optJSONObject(key);
                if (recording != null && suppressIncoming(recording.optString("uri"), recording.optString("filename"))) {
                    keys.remove(); changed = true;
                    // Incoming notifications are tagged with the inbox id and use id 2, so the
                    // matching notification is cancelled too.
                    context.getSystemService(NotificationManager.class).cancel(key, 2);
                }
            }
            if (changed) commit(prefs.edit().putString("inbox_" + account(), all.toString()));
            return all;
        }
    }
    boolean offer(String account, String id, JSONObject value) {
        synchronized (LOCK) {
            // Refused when the caller's account is no longer current or the recording has since
            // been claimed.
            if (!account.equals(account()) || suppressIncoming(value.optString("uri"), value.optString("filename")))
                return false;
            // inbox() prunes before the new entry is added, and an existing id is overwritten.
            JSONObject all = inbox(); put(all, id, value);
            commit(prefs.edit().putString("inbox_" + account, all.toString()));
            Notifications.incoming(context, id); return true;
        }
    }
    void dismiss(String id) {
        synchronized (LOCK) {
            JSONObject all = inbox(); all.remove(id);
            commit(prefs.edit().putString("inbox_" + account(), all.toString()));
        }
    }
    void status(JSONObject value, String phase, String message) {
        // The given object is changed in place before save, so the caller's reference shows the
        // new phase even when save skips a foreign account.
        put(value, "phase", phase); put(value, "message", message); save(value);
    }
}
