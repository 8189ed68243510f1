/*
 * Takes a recording job through finding its audio file, copying it into app storage, registering
 * and uploading it to the server, and waiting until the server reports it done and the audio
 * deleted. All work runs on one background thread. The static busy flag is set under the class
 * lock and cleared when the task ends, so start and recoverFile ignore calls while a task is
 * pending. The job JSON from Store is changed in place and saved after each step, so a later start
 * resumes from jobId, metadata and uploaded instead of redoing them. Before each network step,
 * account aborts if the token differs from the one that created the job.
 */
package kr.jalrovan.counsel;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UploadTask {
    /**
     * One thread, so an upload, a recovery and the saved-job rechecks never overlap. Tasks queue
     * in submit order.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor();
    /**
     * Volatile because the worker clears it while synchronized callers read it. It is set only
     * inside the synchronized entry points, so two callers cannot both pass the check.
     */
    private static volatile boolean busy;
    static boolean busy() { return busy; }

    /**
     * Lets the user pick the original file again for a job whose metadata, snapshotHash included,
     * was already sent. The new copy must hash to the same SHA-256, so the server keeps receiving
     * the bytes it was told about.
     */
    static synchronized void recoverFile(Context context, Uri uri) {
        if (busy) return;
        Context app = context.getApplicationContext();
        Store store = new Store(app);
        JSONObject job = store.job();
        // Without metadata there is no snapshotHash to compare against. Returning here leaves busy
        // unset.
        if (!job.has("metadata") || !SafetyRules.sameAccount(job.optString("accountHash"), store.token())) return;
        busy = true;
        WORKER.execute(() -> {
            File temp = new File(app.getFilesDir(), "replacement-" + job.optString("requestId") + ".audio");
            try {
                checkRecording(store, job, uri.toString());
                stable(app, store, job, uri);
                copy(app, uri, temp);
                // A file that differs by even one byte is rejected, and the job is marked failed
                // with that message.
                if (!digest(temp).equals(job.optString("snapshotHash")))
                    throw new Api.Failure(0, "서버에 보낸 원본과 다른 파일입니다. 원본을 선택하거나 다시 시도를 이용해 주세요.");
                File permanent = new File(app.getFilesDir(), "upload-" + job.optString("requestId") + ".audio");
                // Replaces any leftover upload file. The move also removes temp, so the finally
                // block deletes temp only when an earlier step threw.
                Files.move(temp.toPath(), permanent.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Store.put(job, "uri", uri.toString());
                store.save(job);
                store.seenFile(uri.toString());
                // The uri is saved and marked seen before run, so run's recording check and the
                // later cleanup see the recovered file.
                run(app, store, job);
            } catch (Api.Failure failure) {
                fail(store, job, failure.getMessage());
            } catch (Exception exception) {
                fail(store, job, "원본 파일을 복구하지 못했습니다. 접근 권한과 저장 공간을 확인해 주세요.");
            } finally {
                if (temp.exists()) temp.delete();
                busy = false;
            }
        });
    }

    /**
     * Streams the file through SHA-256 in 64 KiB blocks and returns 64 lowercase hex characters,
     * two per byte. For example, byte 0x0a becomes "0a".
     */
    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int count;
            while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder hash = new StringBuilder();
        // value & 255 turns a negative signed byte such as -1 into 255, so it prints as "ff" and
        // not a sign-extended value.
        for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 255));
        return hash.toString();
    }

    /**
     * Copies at most AudioFiles.MAX_BYTES (100 MiB). It throws on the first read that goes
     * past that, so an oversized file is never written in full.
     */
    private static void copy(Context app, Uri uri, File temp) throws Exception {
        long expected = AudioFiles.size(app, uri);
        long total = 0;
        try (InputStream in = AudioFiles.open(app, uri);
             FileOutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) != -1) {
                total += count;
                if (total > AudioFiles.MAX_BYTES) throw new Api.Failure(0, "녹음은 최대 100MB까지 올릴 수 있습니다.");
                out.write(buffer, 0, count);
            }
            // Flushes the copy to disk before its length is checked and before it is hashed or
            // moved.
            out.getFD().sync();
        }
        // The size is read before and after the copy. Both must equal the copied length, or the
        // recording is treated as still being written.
        if (expected != temp.length() || expected != AudioFiles.size(app, uri))
            throw new Api.Failure(0, "녹음 파일이 아직 바뀌고 있습니다. 녹음을 종료한 뒤 다시 시도해 주세요.");
    }

    static synchronized void start(Context context) {
        start(context, true);
    }

    /**
     * With includeFinished false, only the saved jobs are rechecked, not the current job. Nothing
     * is queued while a recording or call is in progress.
     */
    static synchronized void start(Context context, boolean includeFinished) {
        if (busy) return;
        Context app = context.getApplicationContext();
        Store store = new Store(app);
        JSONObject job = store.job();
        boolean active = RecordingService.active
                || "recording".equals(job.optString("phase"))
                || "dialing".equals(job.optString("phase"));
        if (active) return;
        boolean owned = job.has("requestId")
                && SafetyRules.sameAccount(job.optString("accountHash"), store.token());
        // A job not yet done is run. A done job is run again only while needsAudioCheck says the
        // server-side deletion is unconfirmed.
        boolean check = includeFinished && owned && (!"done".equals(job.optString("phase"))
                || SafetyRules.needsAudioCheck("done", job.opt("audioDeleted")));
        busy = true;
        WORKER.execute(() -> {
            try {
                try {
                    if (check) {
                        try { run(app, store, job); }
                        catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            fail(store, job, "작업이 중단되었습니다. 다시 시도해 주세요.");
                        } catch (Api.Failure failure) {
                            fail(store, job, failure.getMessage());
                        } catch (SecurityException denied) {
                            fail(store, job, "녹음 접근 권한이 없습니다. 권한을 허용하거나 파일을 직접 선택해 주세요.");
                        } catch (Exception exception) {
                            fail(store, job, "녹음 처리에 실패했습니다. 네트워크·파일·저장 공간을 확인한 뒤 다시 시도해 주세요.");
                        }
                    }
                } finally {
                    // Saved jobs still waiting for audio deletion are rechecked even if the current job failed.
                    JSONObject all = store.savedJobs();
                    Iterator<String> keys = all.keys();
                    while (keys.hasNext()) {
                        JSONObject item = all.optJSONObject(keys.next());
                        if (item == null || !SafetyRules.sameAccount(item.optString("accountHash"), store.token())
                                || !SafetyRules.needsAudioCheck(item.optString("phase"), item.opt("audioDeleted")))
                            continue;
                        // Each saved job is handled on its own: a failure in one is ignored so the
                        // rest are still checked. An interrupt stops the loop and keeps the
                        // interrupt flag set.
                        try { run(app, store, item); }
                        catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Exception ignored) {}
                    }
                }
            } finally {
                // Cleared only after both the current job and the saved jobs are handled, so a new
                // start waits for the whole pass.
                busy = false;
            }
        });
    }

    private static void fail(Store store, JSONObject job, String message) {
        // Never demotes a finished job to failed, for example when a late audio-deletion recheck
        // throws.
        if ("done".equals(job.optString("phase"))) return;
        store.status(job, "failed", message);
    }

    private static void account(Store store, JSONObject job) throws Api.Failure {
        if (!SafetyRules.sameAccount(job.optString("accountHash"), store.token()))
            throw new Api.Failure(0, "보류: 작업을 만든 연결 토큰이 달라 업로드하지 않습니다.");
    }

    /**
     * Resumes by server state when a jobId exists. Otherwise it finds or snapshots the audio,
     * POSTs the metadata, uploads once and hands off to process.
     */
    private static void run(Context app, Store store, JSONObject job) throws Exception {
        account(store, job);
        checkRecording(store, job, job.optString("uri"));
        store.save(job);
        Api api = new Api(app, store.token());
        if (!job.optString("jobId").isEmpty()) {
            JSONObject state = api.request("GET", "/jobs/" + job.getString("jobId"), null);
            // finish returns true only when the server says done. A running job goes straight to
            // polling. Any other state falls through and POSTs the saved metadata again.
            if (finish(app, store, job, api, state)) return;
            if ("done".equals(job.optString("phase"))) return;
            if ("running".equals(state.optString("state"))) { process(app, store, job, api, state); return; }
        }
        if ("done".equals(job.optString("phase"))) return;
        if (job.optString("uri").isEmpty()) {
            if (!"call".equals(job.optString("mode"))) throw new Api.Failure(0, "파일을 직접 선택해 주세요.");
            // find returns false after it has already set a "choose" or similar status, so nothing
            // more is done.
            if (!find(app, store, job)) return;
        }
        // Checked again because find can take about 30 seconds plus waits, and find may have just
        // set the uri that checkRecording now tests.
        account(store, job);
        checkRecording(store, job, job.optString("uri"));
        File temp = new File(app.getFilesDir(), "upload-" + job.getString("requestId") + ".audio");
        // The snapshot, hash, duration and metadata are made only once. Retries reuse the same
        // file and metadata, so they cannot describe a different recording.
        if (!job.has("metadata")) {
            Uri uri = Uri.parse(job.getString("uri"));
            stable(app, store, job, uri);
            copy(app, uri, temp);
            Store.put(job, "snapshotHash", digest(temp));
            Store.put(job, "durationSec", AudioFiles.duration(temp));
            JSONObject metadata = new JSONObject();
            // JSONObject.get throws when a key is missing, so a job without name or phone fails
            // here rather than sending a partial record.
            for (String key : new String[]{"requestId", "name", "phone", "durationSec"})
                metadata.put(key, job.get(key));
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Sent as UTC ISO-8601 with milliseconds. For example, startedAt 0 gives
            // "1970-01-01T00:00:00.000Z".
            metadata.put("startedAt", date.format(new Date(job.getLong("startedAt"))));
            metadata.put("size", temp.length());
            metadata.put("mimeType", job.optString("mimeType", "audio/mp4"));
            Store.put(job, "metadata", metadata);
            store.save(job);
        }
        store.status(job, "uploading", "올리는 중");
        account(store, job);
        JSONObject accepted = api.request("POST", "/jobs", job.getJSONObject("metadata"));
        String id = accepted.optString("id");
        // The id must be exactly 64 lowercase hex characters before it is saved and used in later
        // /jobs/ paths.
        if (!id.matches("[a-f0-9]{64}")) throw new Api.Failure(0, "서버 작업 번호를 확인하지 못했습니다.");
        Store.put(job, "jobId", id);
        store.save(job);
        if (finish(app, store, job, api, accepted)) return;
        // Skipped when the server is already running the job or a previous attempt recorded the
        // upload. The kept snapshot must still match the size in metadata, because no other file
        // may replace it.
        if (!"running".equals(accepted.optString("state")) && !job.optBoolean("uploaded")) {
            if (!temp.isFile() || temp.length() != job.getJSONObject("metadata").getLong("size"))
                throw new Api.Failure(0, "보관된 업로드 파일이 없습니다. 같은 작업의 파일을 바꿀 수 없습니다.");
            account(store, job);
            api.upload(accepted.getString("uploadUrl"), temp, job.getJSONObject("metadata").getString("mimeType"));
            Store.put(job, "uploaded", true);
            store.save(job);
        }
        process(app, store, job, api, accepted);
    }

    /**
     * find passes an empty requestId for candidates. Here the job's own requestId is passed along
     * with the uri.
     */
    private static void checkRecording(Store store, JSONObject job, String uri) throws Api.Failure {
        if (store.usedRecording(uri, job.optString("requestId")))
            throw new Api.Failure(0, "이미 올린 녹음입니다");
    }

    /**
     * Polls every 5 seconds for up to 720000 ms (12 minutes, about 144 polls) while the server is
     * running and not retryable. It then asks the server to process. A 409 reply is answered by
     * reading the current state instead.
     */
    private static void process(Context app, Store store, JSONObject job, Api api,
                                JSONObject state) throws Exception {
        store.status(job, "processing", "AI 작성 중");
        String path = "/jobs/" + job.getString("jobId");
        long deadline = System.currentTimeMillis() + 720_000L;
        while ("running".equals(state.optString("state")) && !state.optBoolean("retryable")) {
            if (System.currentTimeMillis() >= deadline)
                throw new Api.Failure(0, "AI가 계속 작성 중입니다. 잠시 후 다시 시도하면 상태를 확인합니다.");
            Thread.sleep(5000);
            account(store, job);
            state = api.request("GET", path, null);
            if (finish(app, store, job, api, state)) return;
        }
        account(store, job);
        try { state = api.request("POST", path + "/process", new JSONObject()); }
        catch (Api.Failure failure) {
            if (failure.status != 409) throw failure;
            state = api.request("GET", path, null);
        }
        if (!finish(app, store, job, api, state))
            throw new Api.Failure(0, "AI 작성이 완료되지 않았습니다. 다시 시도하면 기존 작업을 확인합니다.");
    }

    /**
     * Marks the job done as soon as the server does. It then rechecks audio deletion up to three
     * times, 3 seconds apart, and tries local cleanup.
     */
    private static boolean finish(Context app, Store store, JSONObject job, Api api,
                                  JSONObject state) throws Exception {
        if (!"done".equals(state.optString("state"))) return false;
        account(store, job);
        Store.put(job, "audioDeleted", Boolean.TRUE.equals(state.opt("audioDeleted")));
        store.status(job, "done", "완료 · PC에서 확인해 주세요");
        for (int check = 0; check < 3
                && SafetyRules.needsAudioCheck("done", job.opt("audioDeleted")); ++check) {
            Thread.sleep(3000);
            account(store, job);
            JSONObject latest = api.request("GET", "/jobs/" + job.getString("jobId"), null);
            account(store, job);
            // Deletion counts as confirmed only if the latest state is still done and reports
            // audioDeleted true.
            Store.put(job, "audioDeleted", "done".equals(latest.optString("state"))
                    && Boolean.TRUE.equals(latest.opt("audioDeleted")));
            store.save(job);
        }
        cleanup(app, job);
        return true;
    }

    /**
     * Deletes local copies only for a done job of the current account whose audio deletion needs
     * no further check. If a deletion fails, the status text says the app will retry, and a later
     * start reaches here again through finish.
     */
    static void cleanup(Context app, JSONObject job) {
        if (!"done".equals(job.optString("phase"))
                || SafetyRules.needsAudioCheck("done", job.opt("audioDeleted"))
                || !SafetyRules.sameAccount(job.optString("accountHash"), new Store(app).token()))
            return;
        File temp = new File(app.getFilesDir(), "upload-" + job.optString("requestId") + ".audio");
        boolean removed = !temp.exists() || temp.delete();
        String own = job.optString("localUri");
        if (!own.isEmpty()) {
            try {
                File local = AudioFiles.ownFile(app, Uri.parse(own));
                removed &= !local.exists() || local.delete();
            } catch (Exception failure) {
                removed = false;
            }
        }
        if (!removed)
            new Store(app).status(job, "done", "완료 · PC에서 확인해 주세요. 앱 임시파일 삭제는 다음 실행에 다시 시도합니다.");
    }

    /**
     * Searches MediaStore-style entries added since startedAt for a recording that matches the
     * call's phone or name. It tries up to 10 times, 3 seconds apart, and returns true only with
     * exactly one number-matching candidate.
     */
    private static boolean find(Context app, Store store, JSONObject job) throws Exception {
        if (!job.optBoolean("callLaunched"))
            throw new Api.Failure(0, "앱에서 시작한 통화를 확인할 수 없습니다. 파일을 직접 선택해 주세요.");
        store.status(job, "searching", "찾는 중");
        if (!AudioFiles.canRead(app)) throw new SecurityException();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (int attempt = 0; attempt < 10; ++attempt) {
            // Searching stops while a call is still active, because its recording may not exist
            // yet.
            if (audio.getMode() == AudioManager.MODE_IN_CALL
                    || audio.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                throw new Api.Failure(0, "통화를 마친 뒤 다시 시도해 주세요.");
            List<AudioFiles.Entry> all = AudioFiles.query(app, job.getLong("startedAt"));
            List<AudioFiles.Entry> matches = new ArrayList<>();
            for (AudioFiles.Entry entry : all)
                if (!store.usedRecording(entry.uri.toString(), "")
                        && RecordingMatcher.inCallWindow(entry.name, entry.added,
                        job.getLong("startedAt"), job.optLong("returnedAt"))
                        && RecordingMatcher.matches(entry.name, job.optString("phone"), job.optString("name")))
                    matches.add(entry);
            // More than one candidate leaves the choice to the user. It is never guessed.
            if (matches.size() > 1) {
                store.status(job, "choose", "녹음 후보가 여러 개입니다. 파일을 직접 확인하고 선택해 주세요.");
                return false;
            }
            if (matches.size() == 1) {
                AudioFiles.Entry only = matches.get(0);
                // A candidate matched only by name is not taken automatically.
                if (!RecordingMatcher.numberMatches(only.name, job.optString("phone"))) {
                    store.status(job, "choose", "이름만 일치하는 녹음입니다. 후보를 확인한 뒤 업로드해 주세요.");
                    return false;
                }
                stable(app, store, job, only.uri);
                // The list is queried again after the file stops growing. A file that appeared or
                // changed during the wait makes the count differ from 1.
                int confirmed = 0;
                for (AudioFiles.Entry entry : AudioFiles.query(app, job.getLong("startedAt")))
                    if (!store.usedRecording(entry.uri.toString(), "")
                            && RecordingMatcher.inCallWindow(entry.name, entry.added,
                            job.getLong("startedAt"), job.optLong("returnedAt"))
                            && RecordingMatcher.matches(entry.name, job.optString("phone"), job.optString("name")))
                        ++confirmed;
                if (confirmed != 1) {
                    store.status(job, "choose", "녹음을 하나로 특정하지 못했습니다. 후보를 선택해 주세요.");
                    return false;
                }
                Store.put(job, "uri", only.uri.toString());
                Store.put(job, "mimeType", AudioFiles.mime(app, only.uri, only.name));
                store.save(job);
                store.seenFile(only.uri.toString());
                return true;
            }
            // With no candidate, it waits and retries, about 30 seconds across the 10 attempts.
            Thread.sleep(3000);
        }
        store.status(job, "choose", "일치하는 녹음을 찾지 못했습니다. 후보 또는 파일 직접 선택을 이용해 주세요.");
        return false;
    }

    /**
     * Returns once two readings 3 seconds apart give the same positive size. previous starts at
     * -1, so the first reading can never pass, and a size of 0 never counts. It gives up after 100
     * checks, about 5 minutes.
     */
    private static void stable(Context app, Store store, JSONObject job, Uri uri) throws Exception {
        store.status(job, "searching", "찾는 중 · 녹음 파일이 완성되기를 기다립니다");
        long previous = -1;
        for (int check = 0; check < 100; ++check) {
            long size = AudioFiles.size(app, uri);
            if (size > AudioFiles.MAX_BYTES)
                throw new Api.Failure(0, "녹음은 최대 100MB까지 올릴 수 있습니다.");
            if (size > 0 && size == previous) return;
            Thread.sleep(3000);
            // Rechecked on every wait so a token change during the wait stops the job.
            account(store, job);
            previous = size;
        }
        throw new Api.Failure(0, "파일 크기를 확인하지 못했습니다. 녹음 종료 후 다시 시도해 주세요.");
    }
}
