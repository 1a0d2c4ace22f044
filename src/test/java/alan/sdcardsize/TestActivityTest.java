package alan.sdcardsize;

import static alan.sdcardsize.Screens.click;
import static alan.sdcardsize.Screens.runUntil;
import static alan.sdcardsize.Screens.startTest;
import static alan.sdcardsize.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alan.sdcardsize.free.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.RadioButton;

import app.cleanup.SeededRandom;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.TaskClock.class)
public class TestActivityTest {
    Context context;
    SharedPreferences prefs;
    /**
     * Removed in removeCard even when a test fails, so the mount never outlives its test.
     */
    SdCardStandIn card;
    File folder;

    @Before
    public void insertCard() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("shared", Context.MODE_PRIVATE);
        card = SdCardStandIn.insert(context, 4096);
        folder = context.getExternalFilesDir(null);
        // step is static and some tests change it, so each test starts from 1.
        Screens.TaskClock.step = 1;
    }

    @After
    public void removeCard() throws Exception {
        card.remove();
    }

    static boolean paused(TestActivity test) {
        // The checked Pause button is how the screen shows a test that has stopped.
        return ((RadioButton) test.findViewById(R.id.rPause)).isChecked();
    }

    @Test
    public void writeFillsTheTargetThenVerifies() throws Exception {
        TestActivity test = startTest("Write", "1").get();
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // While the test runs, its notification is ongoing and cannot be swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        runUntil(() -> text(test, R.id.log).contains("TEST FINISHED"));

        String log = text(test, R.id.log);
        assertTrue(log.contains("Found 0 test files, consuming 0 KB"));
        // 3 MB: the whole 4 MB card less the 1 MB reserve, in whole 8152-byte blocks
        assertEquals(386 * 8152, new File(folder, "file0_0.tmp").length());
        try (DataInputStream file = new DataInputStream(new FileInputStream(new File(folder, "file0_0.tmp")))) {
            // The first block starts with its own offset, 0.
            assertEquals(0, file.readLong());
            // the pattern takes each 8 bytes from one 64-bit draw of the generator
            assertEquals(new SeededRandom(0).nextLong(), Long.reverseBytes(file.readLong()));
        }
        // 386 × 8152 = 3,146,672 bytes, and 3,146,672 / 1,048,576 ≈ 3.0009, shown as 3.00MB.
        assertTrue(log.contains("3.00MB written; based on the 'percentage to test' setting"));
        assertTrue(log.contains("File # 0(3.00MB):0 errors found"));
        // A finished test leaves the screen paused, and the speed line shows the read rate.
        assertTrue(paused(test));
        assertTrue(text(test, R.id.speed).startsWith("Recent read rate: "));
        String result = prefs.getString("result0", "");
        // result0 holds the newest record, which starts with "Test finished".
        assertTrue(result.startsWith("Test finished "));
        assertTrue(result.contains("Finished verification of 3.00MB, zero errors found.\nAverage Read Speed: "));
        assertTrue(result.contains(" Average Write Speed: "));
    }

    @Test
    public void aSlowFirstFileKeepsEachBlockAtItsOffset() throws Exception {
        Screens.TaskClock.step = 100; // the first file's preallocation passes its 5 s mark mid-file
        TestActivity test = startTest("Write", "1").get();
        runUntil(() -> text(test, R.id.log).contains("TEST FINISHED"));
        File file = new File(folder, "file0_0.tmp");
        assertEquals(386 * 8152, file.length());
        try (DataInputStream blocks = new DataInputStream(new FileInputStream(file))) {
            // Every block must start with its offset: 0, 8152, 16304, and so on. Skipping 8144
            // bytes (8152 − 8) lands on the next block's start.
            for (long offset = 0; offset < file.length(); offset += 8152) {
                assertEquals(offset, blocks.readLong());
                blocks.skipBytes(8144);
            }
        }
    }

    @Test
    public void aFileWrittenInNoTimeStillGivesASpeed() throws Exception {
        // With step 0 the clock never moves, so writing takes no measured time, yet the result
        // still has a write speed.
        Screens.TaskClock.step = 0;
        TestActivity test = startTest("Write", "1").get();
        runUntil(() -> text(test, R.id.log).contains("TEST FINISHED"));
        assertTrue(prefs.getString("result0", "").contains(" Average Write Speed: "));
    }

    static void fill(File file, long bytes) throws Exception {
        // setLength(0) first truncates, so the file ends up exactly bytes long, all zeros. bytes
        // must fit in an int.
        try (RandomAccessFile other = new RandomAccessFile(file, "rw")) {
            other.setLength(0);
            other.write(new byte[(int) bytes]);
        }
    }

    @Test
    public void writeEndsWhenTheCardIsFull() throws Exception {
        // 1 MB of the 4 MB card is taken, so with the 1 MB reserve the write fills about 2 MB, as
        // the log shows.
        fill(new File(card.root, "other"), 1024 * 1024);
        TestActivity test = startTest("Write", "1").get();
        runUntil(() -> text(test, R.id.log).contains("TEST FINISHED"));
        assertTrue(text(test, R.id.log).contains("2.01MB written; The file system is full, (minus 0.99MB reserved"));
        // Quit ends the first test before the card is filled further.
        click(test, "Quit");

        // one page is left, less than a block: the next file gets none
        File other = new File(card.root, "other");
        // The new size is the old size plus all free space except 4096 bytes.
        fill(other, other.length() + folder.getFreeSpace() - 4096);
        // A reserve of 0, so only the card's own space limits the write.
        TestActivity full = startTest("Write", "0").get();
        runUntil(() -> text(full, R.id.log).contains("TEST FINISHED"));
        String log = text(full, R.id.log);
        // The new file gets no data, so verification covers only the 2.01MB from the first run.
        assertTrue(log.contains("\nOS reports no more free space on card.\nStarting verification of 2.01MB..."));
        assertEquals("\nOS reports no more free space on card.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void writeOnAFailingCardIsReported() throws Exception {
        // Read-only, so creating the first test file fails at once.
        card.lock();
        TestActivity test = startTest("Write", "0").get();
        // A failed write stops the test paused, without "TEST FINISHED", so the wait is on the
        // pause button.
        runUntil(() -> paused(test));
        String reason = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message names the file's full path and how much was written before the OS error,
        // here 0 KB.
        assertTrue(reason.startsWith("\nThere may be something wrong with this card: on file " + folder + "/file0_0.tmp  after writing 0 KB, OS error "));
        // The same message is the log's last text.
        assertTrue(text(test, R.id.log).endsWith(reason));
        assertEquals("No previous test files found; select write mode first!", text(test, R.id.current_file));
    }

    @Test
    public void verifyFindsCorruptionAndMissingFiles() throws Exception {
        // With no test files yet, Verify pauses at once and says so.
        TestActivity empty = startTest("Verify", "1").get();
        runUntil(() -> paused(empty));
        assertEquals("No previous test files found; select write mode first!", text(empty, R.id.current_file));
        click(empty, "Quit");

        TestActivity write = startTest("Write", "1").get();
        runUntil(() -> text(write, R.id.log).contains("TEST FINISHED"));
        click(write, "Quit");
        // Flips the lowest bit of byte 100. That byte is in the first block's pattern, after its
        // 8-byte offset, so exactly one byte differs.
        try (RandomAccessFile file = new RandomAccessFile(new File(folder, "file0_0.tmp"), "rw")) {
            file.seek(100);
            int b = file.read();
            file.seek(100);
            file.write(b ^ 1);
        }
        TestActivity verify = startTest("Verify", "1").get();
        runUntil(() -> text(verify, R.id.log).contains("TEST FINISHED"));
        assertTrue(text(verify, R.id.log).contains("Found 1 test files, consuming 3.00MB"));
        // 1 corrupted byte out of 3,146,672 rounds to 0.00%.
        assertTrue(text(verify, R.id.log).contains("File # 0(3.00MB):1 bytes corrupted( 0.00%)"));
        assertTrue(paused(verify));
        // The newest run, this Verify, is result0; the earlier Write's result moved to result1.
        assertTrue(prefs.getString("result0", "").contains("Finished verification of 3.00MB, 1 bytes were corrupted.\nAverage Read Speed: "));
        assertTrue(prefs.getString("result0", "").contains("\nErrors were found."));
        assertTrue(prefs.getString("result1", "").contains("zero errors found"));
    }

    @Test
    public void modeChangesAfterTheCurrentFile() throws Exception {
        TestActivity test = startTest("Write", "1").get();
        // Waits until a file is being written, so Pause lands mid-file.
        runUntil(() -> text(test, R.id.current_file).startsWith("Writing "));
        click(test, "Pause");
        // Pause during a file is put off until that file is done.
        assertTrue(text(test, R.id.log).endsWith("\nWill switch mode when the current file is finished processing"));
        assertEquals("Switching modes soon...", text(test, R.id.speed));
        // The current file still completes, and no verification starts while the test is paused.
        runUntil(() -> text(test, R.id.current_file).startsWith("Done with "));
        assertFalse(text(test, R.id.log).contains("verification"));
        assertTrue(text(test, R.id.total_progress).startsWith("Written: 3.00MB, 100% complete, "));
        assertTrue(text(test, R.id.speed).startsWith("Recent write rate: "));

        // When the test is paused, the Verify button starts verifying at once.
        click(test, "Verify");
        assertTrue(text(test, R.id.current_file).startsWith("Verifying "));
        runUntil(() -> text(test, R.id.log).contains("TEST FINISHED"));
    }

    @Test
    public void backHintsMoreOpensResultsQuitShutsDown() throws Exception {
        ActivityController<TestActivity> controller = startTest("Verify", "1");
        TestActivity test = controller.get();
        runUntil(() -> paused(test));
        // A back press, as a down then an up. The screen only shows a hint and keeps running.
        test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("To leave running in the background press the home button, to quit click quit.", ShadowToast.getTextOfLatestToast());
        assertFalse(test.isFinishing());

        click(test, "More...");
        assertEquals(ResultsBrowser.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());

        // Quit finishes the screen, releases the wake lock and clears every notification.
        click(test, "Quit");
        assertTrue(test.isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        controller.pause().stop().destroy();
        // After a Quit, teardown records no result.
        assertEquals("", prefs.getString("result0", ""));
    }

    @Test
    public void aTestLeftEarlyIsRecordedOnce() throws Exception {
        ActivityController<TestActivity> user = startTest("Write", "1");
        runUntil(() -> text(user.get(), R.id.current_file).startsWith("Writing "));
        click(user.get(), "Pause");
        runUntil(() -> text(user.get(), R.id.current_file).startsWith("Done with "));
        click(user.get(), "Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(user.get()).getNextStartedActivity().getComponent().getClassName());
        // Leaving through Settings and then destroying the screen records "Test ended early" and
        // sets userRequestedShutdown.
        user.pause().stop().destroy();
        assertTrue(prefs.getString("result0", "").startsWith("Test ended early "));
        assertTrue(prefs.getBoolean("userRequestedShutdown", false));

        ActivityController<TestActivity> killed = startTest("Verify", "1");
        runUntil(() -> text(killed.get(), R.id.current_file).startsWith("Verifying "));
        click(killed.get(), "Pause");
        runUntil(() -> text(killed.get(), R.id.current_file).startsWith("Done with "));
        // Destroyed without Quit or Settings, so this run is recorded as "Killed early".
        killed.pause().stop().destroy();
        assertTrue(prefs.getString("result0", "").startsWith("Killed early "));
        assertTrue(prefs.getString("result1", "").startsWith("Test ended early "));
        // Each run is recorded once: result0 and result1 only, nothing in result2.
        assertEquals("", prefs.getString("result2", ""));
        // The flag is cleared again, since this run was not ended by the user.
        assertFalse(prefs.getBoolean("userRequestedShutdown", true));
    }

    @Test
    public void unreadableCardReturnsToSettings() throws Exception {
        // The intent is built while the folder exists; the folder is deleted before the test
        // screen starts.
        Intent intent = Screens.testIntent("Write", "1");
        folder.delete();
        TestActivity test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        // The screen cannot read the card, so it finishes and reopens settings with a dialog
        // message.
        runUntil(test::isFinishing);
        Intent settings = shadowOf(test).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getStringExtra("dialog").startsWith("Couldn't read from SD card, are you sure it's inserted"));

        // a card whose folder lists, though its volume reports no size
        card.remove();
        // Mounted at the same root, so removeCard's lazy unmount removes this volume after the
        // test.
        SdCardStandIn.run("mount", "-t", "ramfs", "ramfs", card.root.getPath());
        // The new volume starts empty, so the app's folder is made again on it.
        folder.mkdirs();
        TestActivity sizeless = startTest("Write", "1").get();
        runUntil(sizeless::isFinishing);
        // The folder lists, but the card gives no size, so the screen returns to settings with the
        // same kind of message.
        assertTrue(shadowOf(sizeless).getNextStartedActivity().getStringExtra("dialog").startsWith("Couldn't read from SD card, "));
    }
}
