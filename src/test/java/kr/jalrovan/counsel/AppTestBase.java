package kr.jalrovan.counsel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.CounselServer;
import stubs.Launcher;
import stubs.MediaStoreProvider;

/** Runs the app as the phone and the user would: MainActivity, taps, typed text, waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CODE = "12345678";
    static final String[] CALL = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_MEDIA_AUDIO};
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before public void standIns() throws Exception {
        CounselServer.start();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After public void settle() throws Exception {
        await("upload task ends", () -> !UploadTask.busy());
    }

    Store store() { return new Store(RuntimeEnvironment.getApplication()); }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        idle();
        return app;
    }

    /** Launches and links with the stand-in's account, granting the given permissions. */
    MainActivity linked(String... permissions) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        launch();
        type("8자리 연결 코드", CODE);
        type("이 휴대폰 번호 (필수)", "010-1234-5678");
        tap("연결");
        await("linked", () -> find("새 상담") != null);
        if (shadowOf(app).getLastRequestedPermission() != null) answer();
        return app;
    }

    /** The user's answer to the last permission prompt: the given permissions granted, the rest not. */
    void answer(String... granted) {
        shadowOf(app.getApplication()).grantPermissions(granted);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int index = 0; index < results.length; index++) results[index] = app.checkSelfPermission(request.requestedPermissions[index]);
        shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    TextView find(String text) { return Launcher.find(app.getWindow().getDecorView(), text); }

    TextView view(String text) {
        TextView view = find(text);
        assertNotNull(text, view);
        return view;
    }

    void type(String hint, String value) { view(hint).setText(value); }

    void tap(String text) {
        view(text).performClick();
        idle();
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the main looper and time run (the screen refreshes every 700 ms) until condition holds. */
    void await(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.nanoTime() + Duration.ofSeconds(90).toNanos(); System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting: " + what + " " + store().job());
    }

    boolean shown(String text) { return find(text) != null; }

    /** Fills the new-consult form with consent given. */
    void form(String name, String phone) {
        type("이름", name);
        type("전화번호", phone);
        if (!((CheckBox) view("동의를 받았습니다 (필수)")).isChecked()) tap("동의를 받았습니다 (필수)");
    }

    /** Links, dials 김상담 and leaves the app for the call. */
    JSONObject dialed() throws Exception {
        linked(CALL);
        form("김상담", "010-1234-5678");
        tap("전화 걸기");
        controller.pause();
        return store().job();
    }

    /** The next activity the app started with this action, passing over others such as prompts. */
    Intent started(String action) {
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity())
            if (action.equals(intent.getAction())) return intent;
        throw new AssertionError("not started: " + action);
    }

    /** Comes back once the phone has saved the recordings of the call, the first stamped with the call's starting second. */
    JSONObject returned(JSONObject job, String... labels) throws Exception {
        long stamp = job.getLong("startedAt") / 1000 * 1000;
        for (int index = 0; index < labels.length; index++) recording(labels[index], stamp + index * 1000L, ("audio " + index).getBytes());
        while (System.currentTimeMillis() <= stamp + labels.length * 1000L) Thread.sleep(50);
        duration(job);
        controller.resume();
        return job;
    }

    /** Taps the positive button of the dialog on top. */
    void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the current job to reach the phase and the upload task to end, then returns the job. */
    JSONObject phase(String phase) throws Exception {
        await("phase " + phase, () -> phase.equals(store().job().optString("phase")) && !UploadTask.busy());
        return store().job();
    }

    /** A call recording the phone saved: the file in Recordings/Call/ and its media store row. */
    Uri recording(String label, long recordedAt, byte[] bytes) throws Exception {
        String name = name(label, recordedAt);
        File file = new File(Environment.getExternalStorageDirectory(), "Recordings/Call/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        ContentValues row = new ContentValues();
        row.put("_display_name", name);
        row.put("relative_path", "Recordings/Call/");
        row.put("mime_type", "audio/mp4");
        row.put("date_added", System.currentTimeMillis() / 1000);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    }

    static String name(String label, long recordedAt) {
        return "통화 녹음 " + label + "_" + new SimpleDateFormat("yyMMdd_HHmmss", Locale.ROOT).format(new Date(recordedAt)) + ".m4a";
    }

    /** The host's part of reading a length: the duration of the job's upload copy. */
    void duration(JSONObject job) {
        ShadowMediaMetadataRetriever.addMetadata(upload(job).getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
    }

    File upload(JSONObject job) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "upload-" + job.optString("requestId") + ".audio");
    }

    /** Checks the server holds the job done with exactly these bytes, the app's copy is gone and the screen says so. */
    void uploaded(JSONObject job, byte[] bytes) throws Exception {
        job = phase("done");
        assertTrue(job.optBoolean("audioDeleted"));
        JSONObject received = CounselServer.received(CODE, job.optString("requestId"));
        assertEquals(bytes.length, received.getLong("size"));
        assertEquals(sha256(bytes), received.getString("sha256"));
        assertFalse(upload(job).exists());
        await("done shown", () -> shown("완료 · PC에서 확인해 주세요"));
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item & 0xff));
        return hex.toString();
    }
}
