package alan.sdcardsize;

import static alan.sdcardsize.Screens.click;
import static alan.sdcardsize.Screens.runUntil;
import static alan.sdcardsize.Screens.startTest;
import static alan.sdcardsize.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alan.sdcardsize.free.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.TaskClock.class)
public class ResultsBrowserTest {
    @Test
    public void showsTheResultATestRecorded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A Write test needs a card to fill. The finally block always unmounts it, even when an
        // assert fails.
        SdCardStandIn card = SdCardStandIn.insert(context, 4096);
        try {
            TestActivity test = startTest("Write", "1").get();
            // The test runs as file tasks; runUntil drives them until the log reports the end.
            runUntil(() -> text(test, R.id.log).contains("TEST FINISHED"));
            click(test, "More...");
            // The intent the "More..." click started is reused, so the screen opens just as the
            // app opens it.
            Intent more = shadowOf(test).getNextStartedActivity();
            ResultsBrowser results = Robolectric.buildActivity(ResultsBrowser.class, more).setup().get();

            // The record the finished test stored; the screen's entries are built from these
            // records.
            String recorded = context.getSharedPreferences("shared", Context.MODE_PRIVATE).getString("result0", "");
            Preference result = results.findPreference("result0");
            // The title is the text before the first newline. For "Test finished …\nFinished
            // verification…" the title is "Test finished …".
            assertEquals(recorded.substring(0, recorded.indexOf('\n')), result.getTitle().toString());
            // substring from indexOf keeps the newline, so the summary is "\nFinished
            // verification…" with its leading '\n'.
            assertEquals(recorded.substring(recorded.indexOf('\n')), result.getSummary().toString());
            // Only one test ran, so only one result entry is listed.
            assertNull(results.findPreference("result1"));
        } finally {
            card.remove();
        }
    }

    /**
     * Clicks an entry by its preference key, as a tap on that row does. The key is matched against
     * the list's items rather than the screen's text, and an AssertionError is thrown if no row
     * has that key.
     */
    static void clickEntry(ResultsBrowser results, String key) {
        ListView list = results.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // The list may hold items that are not Preferences, so the instanceof check skips them
            // before the key is compared.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // No row view is passed; the position and the id are both i.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    @Test
    public void opensWithNoResultsAndItsStoreEntriesOpenTheStore() {
        SettingsActivity settings = SettingsActivityTest.start();
        click(settings, "Results and more");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ResultsBrowser results = Robolectric.buildActivity(ResultsBrowser.class, intent).setup().get();
        // Nothing has been recorded in this test, so the "results" category holds no entries.
        assertEquals(0, ((PreferenceCategory) results.findPreference("results")).getPreferenceCount());
        String[][] entries = {{"rate", "market://details?id=alan.sdcardsize.free"},
                {"paid", "market://details?id=alan.sdcardsize.paid"},
                {"other", "market://search?q=pub:Example+Developer"}};
        for (String[] entry : entries) {
            clickEntry(results, entry[0]);
            // Each click must start exactly one activity; the next loop pass reads the following
            // one.
            intent = shadowOf(results).getNextStartedActivity();
            assertEquals(Uri.parse(entry[1]), intent.getData());
            // Every store entry targets the store app's package rather than any app that can open
            // the link.
            assertEquals("com.android.vending", intent.getPackage());
        }

        // With this system setting present, the rate entry starts nothing, as the assertNull below
        // shows.
        Settings.System.putString(results.getContentResolver(), "firebase.test.lab", "true");
        clickEntry(results, "rate");
        assertNull(shadowOf(results).getNextStartedActivity());
    }
}
