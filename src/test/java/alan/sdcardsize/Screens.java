/*
 * Drives the app's screens the way a user does, and controls the host's clock for the app's
 * background file work. click finds the first view showing a given text by walking the view tree
 * depth-first, clicks it, then runs the main looper. testIntent installs an executor that only
 * queues AsyncTasks in fileTasks, so it must run before any test screen starts. runUntil then
 * alternates between running the main looper, checking the condition, and running one queued task
 * on a thread of its own until it ends. fileTasks and TaskClock.step are static and shared by
 * every test; testIntent clears the queue, and TestActivityTest resets step before each test.
 */
package alan.sdcardsize;

import static org.robolectric.Shadows.shadowOf;

import alan.sdcardsize.free.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

/** What a user does on a screen, and the host's clock */
class Screens {
    /** Clicks the view that shows text, as a tap on it does */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Fails loudly rather than clicking nothing, so a changed label shows up at once.
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
        // Runs whatever the click posted to the main looper before the caller checks the result.
        idle();
    }

    /**
     * Tasks handed to the AsyncTask executor wait here, in order, until runUntil runs them one at
     * a time.
     */
    static final Queue<Runnable> fileTasks = new ArrayDeque<>();

    /** Ticks the three boxes where unticked, types the reserve and clicks Write or Verify */
    static Intent testIntent(String button, String reserveMb) {
        // Drops tasks left by an earlier test so they never run against this one's screens.
        fileTasks.clear();
        // From here on, executing an AsyncTask only adds it to fileTasks; nothing runs until
        // runUntil takes it.
        ShadowPausedAsyncTask.overrideExecutor(fileTasks::add);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int box : new int[] {R.id.can_damage, R.id.is_empty, R.id.own_risk}) {
            // A click toggles the box, so a box already ticked (for example, restored from stored
            // settings) is left alone.
            if (!settings.findCheckBox(box).isChecked()) settings.findCheckBox(box).performClick();
        }
        ((EditText) settings.findViewById(R.id.reserveMB)).setText(reserveMb);
        click(settings, button);
        // The settings screen is not driven further; only the TestActivity intent its button
        // started is returned.
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Starts a test from the settings screen, as a user does */
    static ActivityController<TestActivity> startTest(String button, String reserveMb) {
        return Robolectric.buildActivity(TestActivity.class, testIntent(button, reserveMb)).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View find(View view, String text) {
        // contentEquals compares the characters of the shown CharSequence, so a styled text still
        // matches.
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
        // Runs the main looper's queued work that is due now; it does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread until done holds. The AsyncTasks that the app starts wait here in turn
     * for a thread of their own, so a test can act between a file task's start and its end.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // A round with no queued task sleeps 5 ms, so about 10 s of empty rounds ends in "timed
        // out".
        for (int i = 0; i < 2000; i++) {
            idle();
            if (done.getAsBoolean()) return;
            // Only one task is taken per round, so the main looper handles what the previous task
            // posted before the next task starts.
            Runnable task = fileTasks.poll();
            if (task == null) {
                Thread.sleep(5);
                continue;
            }
            // The task gets a thread with no looper, so TaskClock moves time on for its clock
            // readings. join keeps the main thread waiting, so only one task ever runs at a time.
            Thread thread = new Thread(task);
            thread.start();
            thread.join();
        }
        throw new AssertionError("timed out");
    }

    /**
     * Robolectric's clock only moves when told to. Here each reading that a thread with no looper (a
     * file task) takes moves it on by step milliseconds, 1 unless a test sets it, so a file task
     * sees time pass while it works.
     */
    @Implements(SystemClock.class)
    public static class TaskClock extends ShadowPausedSystemClock {
        /**
         * Milliseconds added per reading. For example, with step 100, ten readings on a file task
         * move the clock by 1 s; with 0, the clock never moves.
         */
        static long step = 1;

        @Implementation
        protected static long uptimeMillis() {
            // The main thread has a looper, so readings taken there leave the clock where it is;
            // only file tasks advance it.
            if (Looper.myLooper() == null) ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            return ShadowPausedSystemClock.uptimeMillis();
        }
    }
}
