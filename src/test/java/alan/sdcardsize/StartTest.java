/*
 * Starts the app from the launch intent that the package manager builds from the manifest, and
 * checks that this opens the settings screen. That screen's first spinner entry must begin with
 * the external storage root. The test then builds the test screen and the results screen with no
 * intent extras, to show that each opens without them.
 */
package alan.sdcardsize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import alan.sdcardsize.free.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it, from the manifest's launcher entry, and each screen opens */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    @SuppressWarnings("unchecked")
    public void launcherStartsSettingsAndEveryScreenOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager returns the intent for the manifest's launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("alan.sdcardsize.free");
        // The launcher's class is loaded from the intent's component name, so the started screen
        // is whatever the manifest names.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(SettingsActivity.class, settings.getClass());
        Spinner spinner = settings.findViewById(R.id.spinner);
        String filesDir = context.getExternalFilesDir(null).getPath();
        // The volume root is the files folder's path before "/Android/".
        assertTrue(spinner.getItemAtPosition(0).toString().startsWith(filesDir.substring(0, filesDir.indexOf("/Android/"))));

        // Built with no extras, as when it is opened without a settings choice.
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertNotNull(test.findViewById(R.id.log));
        // Quit works even when no test has run.
        Screens.click(test, "Quit");

        ResultsBrowser results = Robolectric.buildActivity(ResultsBrowser.class).setup().get();
        // The "rate" entry exists even when nothing has been recorded.
        assertNotNull(results.findPreference("rate"));
    }
}
