package kr.jalrovan.counsel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.CounselServer;
import stubs.Launcher;
import stubs.MediaStoreProvider;

/** Runs the app as the phone and the user would: MainActivity, taps, typed text, waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CODE = "12345678";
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

    /** Launches, links with the stand-in's account and grants what watching needs. */
    MainActivity linked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        launch();
        type("8자리 연결 코드", CODE);
        type("이 휴대폰 번호 (필수)", "010-1234-5678");
        tap("연결");
        await("linked", () -> find("새 상담") != null);
        return app;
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
        fail("timed out waiting: " + what);
    }

    boolean shown(String text) {
        View view = find(text);
        return view != null;
    }
}
