/*
 * Watches the device's external audio MediaStore and offers newly added files whose names match a
 * known contact as incoming recordings. schedule registers a content-trigger job. onStartJob runs
 * scan on a worker thread, then finishes the job and schedules it again, because a content-trigger
 * job fires only once per schedule. scan walks audio files added since the account's watch start
 * and skips files that are already seen, suppressed, or empty. It matches each remaining name
 * against the account's known phone and name pairs, puts matches in the store's inbox, and marks
 * the files seen. It stops as soon as the signed-in account changes.
 */
package kr.jalrovan.counsel;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.MediaStore;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordingWatchService extends JobService {
    /**
     * A fixed job id, so scheduling again replaces the pending job instead of adding another.
     */
    private static final int ID = 29035;
    /**
     * onStopJob sets this flag. The worker thread checks it so that it neither calls jobFinished
     * nor reschedules after the system has stopped the job.
     */
    private volatile boolean stopped;

    static void schedule(Context context, boolean replace) {
        // Nothing is scheduled without a token or without read access to audio files.
        if (new Store(context).token().isEmpty() || !AudioFiles.canRead(context)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // With replace false, a job that is already pending is kept rather than reset.
        if (!replace && scheduler.getPendingJob(ID) != null) return;
        // The job fires on changes to the audio collection or anything below it. It waits 3 s
        // after the last change and at most 10 s after the first, so a burst of writes produces
        // one run.
        JobInfo.Builder builder = new JobInfo.Builder(ID, new ComponentName(context, RecordingWatchService.class))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .setTriggerContentUpdateDelay(3_000).setTriggerContentMaxDelay(10_000);
        scheduler.schedule(builder.build());
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        new Thread(() -> {
            // Scan errors are swallowed so the job still finishes and gets rescheduled.
            try { scan(this); }
            catch (Exception ignored) {}
            if (!stopped) {
                jobFinished(parameters, false);
                schedule(this, true);
            }
        }, "counsel-watch").start();
        // Returning true tells the scheduler that work continues on the thread until jobFinished
        // is called.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        // Returning true asks the scheduler to retry, since the stopped worker no longer
        // reschedules.
        return true;
    }

    /**
     * Synchronized on the class, so two scans never process the same files at the same time.
     */
    static synchronized void scan(Context context) throws Exception {
        Store store = new Store(context); String account = store.account();
        if (account.isEmpty() || !AudioFiles.canRead(context)) return;
        // Calling inbox() first drops inbox entries that are now suppressed. The known contacts
        // are read once, so contacts remembered during the scan only count on the next run.
        store.inbox(); JSONObject known = store.known(account);
        for (AudioFiles.Entry entry : AudioFiles.query(context, store.watchSince(account))) {
            // Stops if the token changed mid-scan, so nothing is offered or marked seen under the
            // old account.
            if (!account.equals(store.account())) return;
            if (store.suppressIncoming(entry.uri.toString(), entry.name)) continue;
            // These skipped files are not marked seen. Files rejected by RecordingMatcher.since
            // are judged against the account's watch start.
            if (store.seen(account, entry.uri.toString()) || entry.size <= 0
                    || !RecordingMatcher.since(entry.name, entry.added, store.watchSince(account))) continue;
            JSONArray identities = new JSONArray();
            // Every known contact whose phone or name matches is collected, so one file can carry
            // several identities.
            for (Iterator<String> it = known.keys(); it.hasNext(); ) {
                String phone = it.next(); String name = known.optString(phone);
                if (RecordingMatcher.matches(entry.name, phone, name)) {
                    JSONObject identity = new JSONObject(); identity.put("phone", phone); identity.put("name", name);
                    identities.put(identity);
                }
            }
            if (identities.length() > 0) {
                JSONObject summary = new JSONObject(); summary.put("uri", entry.uri.toString());
                summary.put("filename", entry.name); summary.put("startedAt", RecordingMatcher.recordedAt(entry.name));
                summary.put("identities", identities); summary.put("accountHash", account);
                // If offer refuses, because the account changed or the file is now claimed, the
                // file stays unseen so a later scan can try it again.
                if (!store.offer(account, SafetyRules.hash(entry.uri.toString()), summary)) continue;
            }
            // Files with no matching contact are marked seen as well, so they are not checked
            // again.
            store.seenFile(account, entry.uri.toString());
        }
    }
}
