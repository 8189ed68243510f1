/*
 * The start of the app on this machine, doing the phone's part under Robolectric: it starts the
 * server stand-in, registers the media store stand-in, builds MainActivity through create, start
 * and resume, idles the main looper, and prints the text of each visible view. With
 * -Dcode=<link code> it also types that code and -Dphone=<this phone's number> on the link screen,
 * taps 연결 and prints the screen again. It asserts nothing and is not a test.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.jalrovan.counsel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Launcher {
    @Test public void start() throws Exception {
        CounselServer.start();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity app = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(app.getWindow().getDecorView());
        if (!System.getProperty("code", "").isEmpty()) {
            View screen = app.getWindow().getDecorView();
            find(screen, "8자리 연결 코드").setText(System.getProperty("code"));
            find(screen, "이 휴대폰 번호 (필수)").setText(System.getProperty("phone", ""));
            find(screen, "연결").performClick();
            for (int wait = 0; wait < 100 && find(screen, "연결 중") != null; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("--");
            print(app.getWindow().getDecorView());
        }
        CounselServer.stop();
    }

    /** The first visible view under root whose text or hint is the given one, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && (text.equals(((TextView) root).getText().toString())
                || text.equals(String.valueOf(((TextView) root).getHint())))) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) root).getChildCount(); child++) {
                TextView found = find(((ViewGroup) root).getChildAt(child), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Prints the text of each visible view under root, one a line; a field shows its hint. */
    public static void print(View root) {
        if (root.getVisibility() != View.VISIBLE) return;
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            System.out.println(view.getHint() == null ? view.getText() : "[" + view.getHint() + "] " + view.getText());
        }
        if (root instanceof ViewGroup)
            for (int child = 0; child < ((ViewGroup) root).getChildCount(); child++) print(((ViewGroup) root).getChildAt(child));
    }
}
