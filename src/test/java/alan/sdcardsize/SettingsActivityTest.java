/*
 * Checks the settings screen through its views, stored preferences and the activities, dialogs and
 * toasts it starts. Each test reads the same "shared" preferences and the app's external files
 * folder, both set in setUp. start() builds the screen and discards the permission request it
 * starts, so later getNextStartedActivity calls see only what the test caused. The tests cover
 * listing volumes and deep scanning for cards, and restoring the ticked boxes, reserve and
 * percentage after a restart. They also cover starting Write or Verify only once all three risk
 * boxes are ticked, removing test files, composing a bug report, and store links, including how a
 * test-lab device changes these.
 */
package alan.sdcardsize;

import static alan.sdcardsize.Screens.click;
import static alan.sdcardsize.Screens.idle;
import static alan.sdcardsize.Screens.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alan.sdcardsize.free.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Context context;
    SharedPreferences prefs;
    /**
     * The app's folder on external storage; tests cut its path at "/Android/" to get the volume
     * root shown in the spinner.
     */
    File filesDir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("shared", Context.MODE_PRIVATE);
        filesDir = context.getExternalFilesDir(null);
    }

    /** Starts the screen; the storage permission request it starts is set aside */
    static SettingsActivity start() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Pops the permission request started on launch, so it is not taken for an activity the
        // test caused.
        shadowOf(settings).getNextStartedActivity();
        return settings;
    }

    static String item(SettingsActivity settings, int position) {
        // Spinner entries' text: a volume path with its sizes, or one of the scan entries.
        return ((Spinner) settings.findViewById(R.id.spinner)).getItemAtPosition(position).toString();
    }

    static void select(SettingsActivity settings, int position) {
        ((Spinner) settings.findViewById(R.id.spinner)).setSelection(position);
        // Runs the main looper so the screen's handling of the new selection has happened before
        // the test checks it.
        idle();
    }

    static void clickDialogButton(int which) {
        // Only the most recently shown dialog is used, so a test must call this right after the
        // dialog it means.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    @Test
    public void startListsCardsAndShowsItsDialogs() {
        // The flag is stored false and a dialog message is passed in the intent. The asserts below
        // expect that message's dialog first, then a dialog titled "Notice".
        prefs.edit().putBoolean("userRequestedShutdown", false).commit();
        Intent intent = new Intent(context, SettingsActivity.class).putExtra("dialog", "card gone");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        assertEquals(Arrays.asList(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(settings).getLastRequestedPermission().requestedPermissions));
        // The volume root: the path before "/Android/".
        String volume = filesDir.getPath().substring(0, filesDir.getPath().indexOf("/Android/"));
        // Entry 0 is the volume, a newline, two spaces, then sizes with one decimal, for example
        // "\n  (3.9GB total, 1.2GB free)".
        assertTrue(item(settings, 0).matches(volume + "\n  \\(\\d+\\.\\dGB total, \\d+\\.\\dGB free\\)"));
        assertEquals("Deep Scan (only use if card is missing above)", item(settings, 1));
        // With no location stored before, starting stores the first volume's files folder.
        assertEquals(filesDir.getPath(), prefs.getString("store_location", null));

        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals("card gone", shadowOf((AlertDialog) dialogs.get(0)).getMessage().toString());
        assertEquals("Notice", shadowOf((AlertDialog) dialogs.get(1)).getTitle().toString());
        start();
        // Shown dialogs add up over the test, so a second start with no dialog extra must add none
        // and keep the count at 2.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void chooseCardAndDeepScan() {
        // A folder named like a card under external storage, with the app's folder path inside it,
        // for the deep scan to find.
        File card = new File(Environment.getExternalStorageDirectory(), "CARD-1234");
        File cardFiles = new File(card, "Android/data/alan.sdcardsize.free/files");
        cardFiles.mkdirs();
        prefs.edit().putString("store_location", cardFiles.getPath()).commit();
        SettingsActivity settings = start();
        // With the stored location not on the first volume, the spinner opens on position 1
        // instead of 0.
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spinner)).getSelectedItemPosition());

        select(settings, 0);
        // Choosing entry 0 stores that volume's files folder as the location.
        assertEquals(filesDir.getPath(), prefs.getString("store_location", null));

        // Position 2 is the deep scan entry here, and choosing it runs the scan.
        select(settings, 2);
        assertEquals("Deep Scan Complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Spinner spinner = settings.findViewById(R.id.spinner);
        int count = spinner.getCount();
        // After the scan the list ends with the found card, then two scan entries. With count 5,
        // for example, the card is at 2 and the scan entries are at 3 and 4.
        assertTrue(item(settings, count - 3).startsWith(card.getPath() + "\n  ("));
        assertEquals("Deep Scan Again!", item(settings, count - 2));
        assertEquals("Still Missing my SD Card!", item(settings, count - 1));
        // Scanning alone leaves the stored location at entry 0's folder.
        assertEquals(filesDir.getPath(), prefs.getString("store_location", null));

        select(settings, count - 1);
        // On the "Still Missing" entry's dialog, the negative button opens the system's memory
        // card settings and shows the toast below.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_MEMORY_CARD_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        assertEquals("If you change or add a card select deep scan again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsComeBackAfterStop() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        assertEquals("50", ((EditText) settings.findViewById(R.id.reserveMB)).getText().toString());
        // Each click toggles. The later asserts show can_damage and own_risk go from unticked to
        // ticked, and keep_screen_on from ticked to unticked.
        settings.findCheckBox(R.id.can_damage).performClick();
        settings.findCheckBox(R.id.own_risk).performClick();
        settings.findCheckBox(R.id.keep_screen_on).performClick();
        ((EditText) settings.findViewById(R.id.reserveMB)).setText("64");
        SeekBar seekBar = settings.findViewById(R.id.seekBar);
        // An x at 40% of the track, measured between the paddings: the left padding plus 0.4 times
        // the width left after both paddings.
        float x = seekBar.getPaddingLeft() + 0.4f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down then an up at the same point, halfway up the bar, as a tap does.
            seekBar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, seekBar.getHeight() / 2f, 0));
        }
        assertEquals("40%", settings.findTextView(R.id.percentText).getText().toString());
        // The activity is fully torn down, so the values below can only come back from what the
        // screen stored.
        controller.pause().stop().destroy();

        settings = start();
        assertTrue(settings.findCheckBox(R.id.can_damage).isChecked());
        assertFalse(settings.findCheckBox(R.id.is_empty).isChecked());
        assertTrue(settings.findCheckBox(R.id.own_risk).isChecked());
        assertFalse(settings.findCheckBox(R.id.keep_screen_on).isChecked());
        assertEquals("64", ((EditText) settings.findViewById(R.id.reserveMB)).getText().toString());
        assertEquals(40, ((SeekBar) settings.findViewById(R.id.seekBar)).getProgress());
        assertEquals("40%", settings.findTextView(R.id.percentText).getText().toString());
    }

    @Test
    public void writeAndVerifyStartOnlyWithCardAndBoxes() {
        SettingsActivity settings = start();
        settings.findCheckBox(R.id.can_damage).performClick();
        settings.findCheckBox(R.id.is_empty).performClick();
        click(settings, "Verify");
        // One box is still unticked, so Verify shows this toast and starts nothing.
        assertEquals("You must check each box in 'Acknowledgement of risks' section at top first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        settings.findCheckBox(R.id.own_risk).performClick();
        ((EditText) settings.findViewById(R.id.reserveMB)).setText("10");
        click(settings, "Verify");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        // Verify passes mode 2; Write passes mode 1, as checked below.
        assertEquals(2, intent.getIntExtra("mode", 0));
        // The settings screen finishes itself once it has started a test.
        assertTrue(settings.isFinishing());
        // The reserve is stored as the text typed, not as a number.
        assertEquals("10", prefs.getString("mb_reserved", null));
        assertTrue(prefs.getBoolean("own_risk", false));

        settings = start();
        // The restarted screen restores the ticked boxes, so Write starts without ticking them
        // again.
        click(settings, "Write");
        assertEquals(1, shadowOf(settings).getNextStartedActivity().getIntExtra("mode", 0));
    }

    @Test
    public void removeTestFilesShowsEachStep() throws Exception {
        SettingsActivity settings = start();
        // An empty file named as the app names its test files, so removal has something to delete.
        new File(filesDir, "file0_0.tmp").createNewFile();
        click(settings, "Remove test files");
        // Waits for the final toast; the per-file toasts shown before it stay recorded for the
        // next assert.
        runUntil(() -> ShadowToast.showedToast("Done deleting files!"));
        assertTrue(ShadowToast.showedToast("deleting file0_0.tmp"));
        assertEquals(0, filesDir.list().length);

        // Clears recorded toasts so the next run's checks cannot match toasts from this one.
        ShadowToast.reset();
        click(settings, "Remove test files");
        runUntil(() -> ShadowToast.showedToast("Done deleting files!"));
        assertTrue(ShadowToast.showedToast("No previous test files found"));

        ShadowToast.reset();
        // With the folder gone, removal fails, and the toast shows the NullPointerException text.
        filesDir.delete();
        click(settings, "Remove test files");
        runUntil(() -> ShadowToast.showedToast("Done deleting files!"));
        // Only the toast's prefix is known, so each shown toast's text is read from its shadow's
        // "text" field rather than matched exactly with showedToast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(t -> ReflectionHelpers.<String>getField(Shadow.extract(t), "text").startsWith("Can't read card: java.lang.NullPointerException")));
    }

    @Test
    public void bugReportComposesEmail() {
        SettingsActivity settings = start();
        click(settings, "Email a bug report");
        assertEquals("Bug report?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The negative button of the "Bug report?" dialog composes the email.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent: a SEND with an rfc822 type, one recipient, a fixed
        // subject and body text.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("true SD bug report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Note: Don't forget a screenshot"));
    }

    @Test
    public void storeLinksOpenTheStore() {
        SettingsActivity settings = start();
        String[][] links = {{"Rate this app", "market://details?id=alan.sdcardsize.free"},
                {"Get the Pro version", "market://details?id=alan.sdcardsize.paid"},
                {"Other apps", "market://search?q=pub:Example+Developer"}};
        for (String[] link : links) {
            click(settings, link[0]);
            Intent intent = shadowOf(settings).getNextStartedActivity();
            // Each link is a VIEW of a store address aimed at the store app's package.
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(link[1]), intent.getData());
            assertEquals("com.android.vending", intent.getPackage());
        }
    }

    @Test
    public void onTestLabBoxesAreNotNeededEmailWritesAndStoreIsSkipped() {
        // This system setting marks the device as a test lab; with it, store links start nothing.
        Settings.System.putString(context.getContentResolver(), "firebase.test.lab", "true");
        SettingsActivity settings = start();
        click(settings, "Rate this app");
        click(settings, "Other apps");
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Only can_damage is ticked here, yet the bug report button starts a Write test (mode 1),
        // so the risk boxes are not checked in this case.
        settings.findCheckBox(R.id.can_damage).performClick();
        click(settings, "Email a bug report");
        assertEquals(1, shadowOf(settings).getNextStartedActivity().getIntExtra("mode", 0));
    }
}
