/*
 * Base activity: onCreate opens the "shared" preferences file into the static prefs and keeps a
 * weak static reference to the newest activity. Helpers find typed views, copy checkbox and
 * edit-text values to and from prefs by key, and open Play Store links except in Test Lab. prefs
 * is static and is reassigned by each subclass onCreate, so subclasses must call super.onCreate
 * before using it.
 */
package app.base;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class BaseActivity extends Activity {
    /**
     * Weak, so a finished activity can still be garbage collected; each onCreate replaces it with
     * the newest activity.
     */
    public static WeakReference<BaseActivity> activityRef;
    public static SharedPreferences prefs;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ResultsBrowser's preference screen uses the same file name, so saved results and
        // settings share one file.
        prefs = getSharedPreferences("shared", MODE_PRIVATE);
        activityRef = new WeakReference<BaseActivity>(this);
    }

    public Button findButton(int id) {
        return (Button) findViewById(id);
    }

    public TextView findTextView(int id) {
        return (TextView) findViewById(id);
    }

    public CheckBox findCheckBox(int id) {
        return (CheckBox) findViewById(id);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void saveViewById(int id, String key) {
        View v = findViewById(id);
        saveViewValue(v, key);
    }

    /**
     * Handles only CheckBox as a boolean and EditText as a string; any other view throws, so pass
     * only those ids. apply writes asynchronously.
     */
    public void saveViewValue(View v, String key) {
        SharedPreferences.Editor edit;
        if (v instanceof CheckBox) {
            edit = prefs.edit().putBoolean(key, ((CheckBox) v).isChecked());
        } else if (v instanceof EditText) {
            edit = prefs.edit().putString(key, ((EditText) v).getText().toString());
        } else {
            throw new RuntimeException("unknown view");
        }
        edit.apply();
    }

    public void openMarketDetails(String id) {
        openMarketLink("market://details?id=" + id);
    }

    public void openMarketSearch() {
        openMarketLink("market://search?q=pub:Example+Developer");
    }

    public void openMarketLink(String url) {
        if (isTestLab()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (java.lang.IllegalStateException e) {
            showError(e);
        }
    }

    public void restoreCheckBox(int id, String key, boolean newDefault) {
        CheckBox box = (CheckBox) findViewById(id);
        // The stored value wins; newDefault applies only to a key that was never written.
        box.setChecked(prefs.getBoolean(key, newDefault));
    }

    public void restoreEditText(int id, String key, String newDefault) {
        EditText box = (EditText) findViewById(id);
        box.setText(prefs.getString(key, newDefault));
    }

    public boolean isTestLab() {
        String value = android.provider.Settings.System.getString(getContentResolver(), "firebase.test.lab");
        return "true".equals(value);
    }

    public void showError(Exception e) {
        showToast(e.toString());
    }
}
