/*
 * Shows up to six saved results from the "shared" preferences file as a preference screen, and
 * makes three entries open store pages. onCreate loads R.xml.results, removes each result whose
 * stored text is shorter than ten characters, and splits the rest at their first newline into a
 * title and a summary. The "rate", "paid" and "other" entries each build a market URL and pass it
 * to openMarketLink, which does nothing on a Test Lab device.
 */
package alan.sdcardsize;

import alan.sdcardsize.free.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.Toast;

public class ResultsBrowser extends PreferenceActivity {

    public void showError(Exception e){
        Toast.makeText(this,e.toString(), Toast.LENGTH_LONG).show();
    }
    public boolean isTestLab() {
        // Only the exact string "true" counts, so a missing setting (null) gives false.
        String value=android.provider.Settings.System.getString(this.getContentResolver(), "firebase.test.lab");
        return "true".equals(value);
    }

    public void openMarketLink(String url) {
        if (isTestLab()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Limiting the intent to the Play Store package makes startActivity throw when that
            // app is absent; the catch turns any such exception into a toast.
            intent.setPackage("com.android.vending");
            startActivity(intent);
        }
        catch (Exception e) {showError(e);}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The results are recorded in the "shared" file, not in the default preferences.
        getPreferenceManager().setSharedPreferencesName("shared");
        addPreferencesFromResource(R.xml.results);
        // Keys result0 to result5 must all exist in the layout with non-null text, because the
        // cast result and text.length() are used without null checks.
        for (int i = 0; i < 6; i++) {
            EditTextPreference p = (EditTextPreference) findPreference("result" + i);
            String text = p.getText();
            // Texts under ten characters count as empty slots and are taken out of the "results"
            // category.
            if (text.length() < 10 ) {
                ((PreferenceCategory) findPreference("results")).removePreference(p);
                continue;
            }
            // For "Card\nok", pos is 4, so the title is "Card" and the summary "\nok", since
            // substring(pos) keeps the newline; a text that starts with a newline has pos 0 and is
            // only logged.
            int pos = text.indexOf("\n");
            if( pos >0) {
                p.setTitle(text.substring(0, pos));
                p.setSummary(text.substring(pos));
            } else {
            Log.e("","saved result missing new line:"+text);
            }
        } // for


        Preference p = findPreference("rate");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {public boolean onPreferenceClick(Preference preference) {
                // isPaidVersion returns false, so this opens the free listing.
                String url = "market://details?id=" + (SettingsActivity.isPaidVersion()?"alan.sdcardsize.paid":"alan.sdcardsize.free");
                openMarketLink(url);
                return true;
        }} );

        p = findPreference("paid");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {public boolean onPreferenceClick(Preference preference) {
                String url = "market://details?id=alan.sdcardsize.paid";
            openMarketLink(url);
            return true;
        }} );


        p = findPreference("other");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {public boolean onPreferenceClick(Preference preference) {
                String url = "market://search?q=pub:Example+Developer";
            openMarketLink(url);
                return true;
        }} );




    }
}
