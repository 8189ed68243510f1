/*
 * Runs a foreground microphone recording for the stored job whose phase is "recording", writing a
 * mono AAC file under the app's recordings directory while a partial wake lock keeps the CPU
 * awake. onStartCommand checks the job against the current token, stores the file URI in the job,
 * prepares and starts MediaRecorder, and then marks the job as recording through Store.status. A
 * "stop" intent, a size or duration limit, or onDestroy leads to finish, which stops the recorder,
 * releases resources, and either hands the job to UploadTask as ready or marks it failed. Recorder
 * errors go to fail. The static active flag stops a second start command from opening another
 * recorder while one is running.
 */
package kr.jalrovan.counsel;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public final class RecordingService extends Service {
    /**
     * Static, so it holds across service instances. It is set only once the recorder and wake lock
     * are both in place, and release clears it.
     */
    static volatile boolean active;
    private MediaRecorder recorder;
    private JSONObject job;
    private PowerManager.WakeLock wakeLock;
    /**
     * Both finish and fail set this, so the stop path runs at most once. onDestroy reads it to
     * decide whether finishing is still needed.
     */
    private boolean finished;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action is checked before active, so a running recording can always be ended;
        // finish returns at once if there is no recorder.
        if (intent != null && "stop".equals(intent.getAction())) { finish(); return START_NOT_STICKY; }
        if (active) return START_NOT_STICKY;
        Store store = new Store(this); job = store.job();
        // Recording goes ahead only for a job in phase recording whose accountHash equals the hash
        // of the current token. Otherwise the service stops without going foreground.
        if (!"recording".equals(job.optString("phase")) || !SafetyRules.sameAccount(job.optString("accountHash"), store.token())) {
            stopSelf(); return START_NOT_STICKY;
        }
        try {
            startForeground(1, Notifications.recording(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            File directory = new File(getFilesDir(), "recordings");
            // A directory that is missing and cannot be created becomes an IOException, so the
            // catch below sends it to fail.
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
            File output = new File(directory, job.getString("requestId") + ".m4a");
            // The job is saved with the file URI before recording starts, so the path is already
            // stored if the recorder fails later.
            Store.put(job, "uri", Uri.fromFile(output).toString()); Store.put(job, "localUri", Uri.fromFile(output).toString());
            Store.put(job, "mimeType", "audio/mp4"); store.save(job);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioChannels(1);
            recorder.setAudioEncodingBitRate(64000); recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(output.getAbsolutePath());
            // The limits work out to 99 × 1024 × 1024 = 103,809,024 bytes and 24 × 60 × 60 × 1000
            // = 86,400,000 ms. Reaching either one raises the info events handled below.
            recorder.setMaxFileSize(99L * 1024 * 1024);
            recorder.setMaxDuration(24 * 60 * 60 * 1000);
            recorder.setOnInfoListener((unused, what, value) -> {
                // Hitting a limit ends the recording the same way a stop request does, so the file
                // written so far is still kept.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) finish();
            });
            recorder.setOnErrorListener((unused, what, value) -> fail());
            // The job's phone and name are remembered only after start succeeds. The watch scan
            // later matches audio file names against them.
            recorder.prepare(); recorder.start(); store.remember(job);
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "counsel:recording");
            wakeLock.acquire(24 * 60 * 60 * 1000L); active = true;
            store.status(job, "recording", "대면 상담 녹음 중 · 화면이 꺼져도 계속 녹음합니다");
        } catch (Exception e) { fail(); }
        return START_NOT_STICKY;
    }

    private void finish() {
        if (finished || recorder == null) return; finished = true; boolean stopped = false;
        // MediaRecorder.stop throws a RuntimeException when no usable data was written, for
        // example when stop comes right after start. In that case stopped stays false.
        try { recorder.stop(); stopped = true; } catch (RuntimeException ignored) {}
        release(); Store store = new Store(this);
        // Only a file that stopped cleanly is marked ready and passed to UploadTask. Otherwise the
        // job gets the failed phase with the too-short-or-interrupted message.
        if (stopped) { store.status(job, "ready", "찾는 중"); UploadTask.start(this); }
        else store.status(job, "failed", "녹음을 마무리하지 못했습니다. 너무 짧거나 중단된 녹음일 수 있습니다.");
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    private void fail() {
        // Setting finished first keeps onDestroy from calling finish again after the recorder is
        // gone.
        finished = true; release();
        if (job != null) new Store(this).status(job, "failed", "마이크 녹음을 시작하거나 계속할 수 없습니다. 권한과 마이크 사용 상태를 확인해 주세요.");
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    private void release() {
        // release can be called repeatedly: the recorder is nulled after its first release, and
        // the wake lock is released only while held.
        if (recorder != null) { recorder.release(); recorder = null; }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        active = false;
    }

    @Override public void onDestroy() {
        // If the service is destroyed while still recording, the recording is finished normally,
        // so the file is still marked ready and uploaded.
        if (!finished && job != null) finish();
        release(); super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
