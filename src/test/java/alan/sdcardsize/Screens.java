package alan.sdcardsize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

/** What a user does on a screen, and the host's clock */
class Screens {
    /** Clicks the view that shows text, as a tap on it does */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
        idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread while background tasks work, until done holds */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /**
     * Robolectric's clock only moves when told to. Here each reading that a thread with no looper (a
     * file task) takes moves it on by a millisecond, so a file task always sees time pass while it works.
     */
    @Implements(SystemClock.class)
    public static class TaskClock extends ShadowPausedSystemClock {
        @Implementation
        protected static long uptimeMillis() {
            if (Looper.myLooper() == null) ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            return ShadowPausedSystemClock.uptimeMillis();
        }
    }
}
