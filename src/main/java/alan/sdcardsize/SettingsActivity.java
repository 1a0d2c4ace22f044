/*
 * Lets the user pick a storage directory, acknowledge risks and set options, then starts
 * TestActivity with mode 1 or 2. candidateDirs gathers the app's external directories plus, after
 * a deep scan, directories found through /proc/mounts and fixed mount points. populateSpinner
 * turns them into captions with sizes and keeps each raw path in paths at the same position.
 * Picking an entry runs the deep scan, shows help, or stores the path under PrefKeys.storeKey in
 * the prefs inherited from BaseActivity. Checkbox and reserve values are written back on stop and
 * before each test starts.
 */
package alan.sdcardsize;

import alan.sdcardsize.free.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import app.base.BaseActivity;
import app.cleanup.FileCleanupTask;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Scanner;
import java.util.Set;

public class SettingsActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Raw path for each spinner position, in step with the captions; onItemSelected indexes it by
     * position, so it is rebuilt every time the adapter is.
     */
    private String[] paths;
    AsyncTask cleanupTask;
    /**
     * Insertion-ordered set: spinner order follows discovery order, and equal paths appear only
     * once.
     */
    Set<File> candidateDirs;

    /**
     * Adds dir/files, and dir/Android/data/alan.sdcardsize.free/files if that is a directory.
     * Otherwise it checks that path under each child and recurses into children without it,
     * lowering count by one. With count 2 on /storage, the app path is checked in /storage, its
     * children and its grandchildren, and the call on each grandchild returns at count 0.
     */
    void scanForCards(File dir, int count) {

        if( count==0) return; // recursion depth used up
        File test = new File( dir.getAbsoluteFile()+"/files");
        if( test.isDirectory()) candidateDirs.add(test);
        test = new File(dir.getAbsoluteFile() + "/Android/data/alan.sdcardsize.free/files");
            if (test.isDirectory()) {
                candidateDirs.add(test);
            } else {
                File[] entries = dir.listFiles();
                // listFiles gives null for a path that is not a readable directory, which ends
                // this branch.
                if (entries == null) return;
                for (File f : entries) {
                    File testD = new File(f.getAbsoluteFile() + "/Android/data/alan.sdcardsize.free/files");
                    if (testD.isDirectory()) {
                        candidateDirs.add(testD);
                    } else {
                        scanForCards(f,count-1);
                    }
                }
            }
    }

    /**
     * Its parameters match DialogInterface.OnClickListener, so the "Settings" button lambda can
     * call it.
     */
    private void openMemoryCardSettings(DialogInterface ignored, int ignored2){
        Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
        startActivity(intent);
        Toast.makeText(this, "If you change or add a card select deep scan again.",Toast.LENGTH_LONG).show();
    }
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes paths, which populateSpinner filled in the same order as the adapter's
        // captions.
        final String newStore = paths[position];

        // The deep scan and help entries are plain File names added to the set; matching on their
        // text turns a selection into an action instead of a stored path. "Deep Scan Again!" also
        // contains "Deep Scan", so it reruns the scan.
        if (newStore.contains("Deep Scan")) {
            new AlertDialog.Builder(SettingsActivity.this).setTitle("Deep Scan Complete")
                    .setMessage("This should be your last resort. The extra choices returned by the Deep Scan " +
                            "may not work, or may contain duplicates. Any new choices found have been added to end of the list.")
                    .setPositiveButton("OK", null)
                    .create().show();

            // The set is rebuilt from scratch, so the stored path added in onCreate stays only if
            // it is found again; otherwise populateSpinner stores another entry.
            candidateDirs = new LinkedHashSet<>(Arrays.asList(getExternalFilesDirs(null)));
            candidateDirs.addAll(Arrays.asList(getApplicationContext().getExternalFilesDirs(null)));
            // getExternalMediaDirs exists only from Lollipop, so older versions add the external
            // cache directories instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                candidateDirs.addAll(Arrays.asList(getApplicationContext().getExternalMediaDirs()));
            } else {
                candidateDirs.addAll(Arrays.asList(getApplicationContext().getExternalCacheDirs()));
            }


                // The text from the first "/storage/" up to the next space is taken as a mount
                // point and scanned one level deep. For "/dev/x /storage/card vfat rw", subline is
                // "/storage/card vfat rw", pos is 13 and the mount is "/storage/card".
                try (Scanner scan = new Scanner(new File("/proc/mounts"))) {
                  while(scan.hasNext())
                   {
                      String line = scan.nextLine();
                      int pos=line.indexOf("/storage/");
                      if (pos>-1) {
                          String subline = line.substring(pos);
                          pos = subline.indexOf(' ');
                          if (pos>0) {
                              String mount=subline.substring(0,pos);
                              scanForCards(new File(mount), 1);
                          }
                          // Only mount points longer than 13 characters are toasted, so
                          // "/storage/card" above is not; with no space, pos is -1 and nothing is
                          // shown.
                          if (pos>13)
                          Toast.makeText(this, subline.substring(0,pos),Toast.LENGTH_LONG).show();
                      }
                  }
                }
                catch (Exception e) {  Toast.makeText(this, e.getMessage(),Toast.LENGTH_LONG).show();
                    }



            // Depth 2 looks for the app directory down to the grandchildren of each root.
            scanForCards(new File("/storage"),2);
            scanForCards(new File("/mnt"),2);
            scanForCards( new File ("/sdcard"),2);
            scanForCards( new File ("/storage/sdcard1"),2);
            scanForCards( new File ("/mnt/sdcard2"),2);
            scanForCards( new File (Environment.getExternalStorageDirectory().getPath()),2);
            scanForCards( new File ("storage/extSdCard"),2);

            // Added last, so these two pseudo entries close the list and onItemSelected can
            // recognise them by their text.
            candidateDirs.add(new File("Deep Scan Again!"));
            candidateDirs.add(new File("Still Missing my SD Card!"));

            populateSpinner(candidateDirs);
            if (isTestLab()) {
                Toast.makeText(this,candidateDirs.toString(),Toast.LENGTH_SHORT).show();
            }
        }
        else if (newStore.contains("Still Missing")) {
            new AlertDialog.Builder(SettingsActivity.this).setTitle("Has you phone formatted and mounted the card?")
                    .setMessage("Please double check that the card (or USB device) you wish to test is listed in your phone's Storage Settings as Portable Storage, and then format it using your phone. \n\n" +
                            "Restart this app and do another deep scan, and the card should now be visible. If the app can't see it, please email us; there's a button if you scroll to the bottom of this screen). Bonus: if you can determine the actual path to your card I will add it in the next release.")
                    .setPositiveButton("OK", null)
                    .setNegativeButton("Settings", (DialogInterface dialog, int which) -> openMemoryCardSettings(dialog,which))
                    .create().show();
        } else {

            // Every other entry is a real path and becomes the stored target for tests and
            // cleanup.
            prefs.edit().putString(PrefKeys.storeKey, newStore).apply();
        }
    }

     /**
      * Selects the entry equal to the stored path. If none matches, it stores and selects the last
      * entry with a total space above zero, or entry 0 if none has space. Null entries, which
      * getExternalFilesDirs can return for unavailable volumes, get empty strings.
      */
     public void populateSpinner(Collection<File>paths){
        File[] arr = paths.toArray(new File[paths.size()]);
        String[] captions;
        try {
            captions = new String[arr.length];
            this.paths = new String[arr.length];
            int newPos=-1, currentPos=0;
            for (int i = 0; i < arr.length; i++) {
                if(arr[i]== null) {
                    this.paths[i] = captions[i] = "";
                    continue;
                }
                String shownPath = arr[i].getPath();
                this.paths[i] = shownPath;

                // With nothing stored, the default "*" matches no path, so newPos stays -1.
                if (shownPath.equals(prefs.getString(PrefKeys.storeKey, "*"))) newPos = i;
                try {
                    // "/storage/card/Android/data/alan.sdcardsize.free/files" is shown as
                    // "/storage/card". With no "/Android/", lastIndexOf gives -1, substring
                    // throws, and the catch keeps the full path.
                    shownPath = shownPath.substring(0, shownPath.lastIndexOf("/Android/"));
                }
                catch (Exception ignored) { }
                // Entries with no space, such as the pseudo entries or missing directories, get a
                // bare caption and never become currentPos.
                if (arr[i].getTotalSpace() <=0 ) {
                    captions[i] = shownPath;
                    continue;
                }

                // If an earlier raw path starts with this shortened caption, the full path is
                // shown instead, so two entries on one volume can be told apart. The second of two
                // paths under "/storage/emulated/0" shows its full path.
                for (int j=0; j<i;j++) {
                    if (this.paths[j].startsWith(shownPath))
                        shownPath=this.paths[i];
                }

                    // Byte counts are divided by TestActivity.defaultSize and printed with one
                    // decimal.
                    captions[i] = String.format("%s\n  (%.1fGB total, %.1fGB free)",
                            shownPath,
                            arr[i].getTotalSpace() / TestActivity.defaultSize,
                            arr[i].getFreeSpace() / TestActivity.defaultSize);
                    currentPos = i;
            }//for

            Spinner spinner = (Spinner) findViewById(R.id.spinner);
            // Arrays.asList keeps caption order, so adapter position i still matches paths[i].
            spinner.setAdapter(new ArrayAdapter(this,R.layout.spinner_text,  Arrays.asList(captions)));

            if (newPos == -1) { //saved path not listed, store the last entry that has a size
                // Storing here replaces a stale saved path right away, not only when the user
                // picks something.
                prefs.edit().putString(PrefKeys.storeKey, arr[currentPos].getPath()).apply();
                newPos=currentPos;
            }
            spinner.setSelection(newPos,false);
        } catch (Exception e) {

            new AlertDialog.Builder(this).setTitle("Error")
                    .setMessage("Couldn't read SD card size/path, are you sure it's installed/formatted properly? " +
                            "If you attempt to continue this app will probably crash.\n"+e.toString())
                    .setPositiveButton("OK", null).create().show();

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void doEmail(View unused) {
        // In Test Lab the dialog is skipped and a write test starts at once.
        if (isTestLab()) {onWriteNow(unused);return;}
        new AlertDialog.Builder(this).setTitle("Bug report?")
                .setMessage("Please double check that the card (or USB device) you wish to test is listed in your phone's Storage Settings as Portable Storage before submitting a bug report. Also, include screen shots with your bug report! ")
                .setPositiveButton("Never Mind", null)
                .setNegativeButton("Compose email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent email = new Intent(android.content.Intent.ACTION_SEND);
                        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                        email.putExtra(android.content.Intent.EXTRA_SUBJECT, "true SD bug report");
                        email.putExtra(android.content.Intent.EXTRA_TEXT, "Note: Don't forget a screenshot of the problem! It helps a lot. " +
                                "PS: you will only be contacted via replies to this message; your email address will not be added to any lists.");
                        // The message/rfc822 type offers the chooser only apps that handle email.
                        email.setType("message/rfc822");
                        startActivity(Intent.createChooser(email, "Select your Email app:"));
                    }
                }).create().show();
    }

    /**
     * Returns false and toasts only the first error. A stored path starting with "*" (the default
     * when none is stored) fails first; outside Test Lab all three acknowledgement boxes must also
     * be checked.
     */
    boolean isSelectionValid() {
        String error = null;
        if (prefs.getString(PrefKeys.storeKey, "*").startsWith("*"))
            error = "You must select a card first";
        else if (!isTestLab()) {

    if ((!findCheckBox(R.id.can_damage).isChecked() || !findCheckBox(R.id.is_empty).isChecked() || !findCheckBox(R.id.own_risk).isChecked()))
            error = "You must check each box in 'Acknowledgement of risks' section at top first";
    }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static boolean isPaidVersion() {
        // Returns a constant false, so every paid-only branch here and in ResultsBrowser takes the
        // free path.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // The permission request is asynchronous; the spinner is filled right away whatever the
        // answer.
        requestStoragePermissions();

            candidateDirs = new LinkedHashSet<File>(Arrays.asList(getExternalFilesDirs(null)));
            candidateDirs.addAll(Arrays.asList(getApplicationContext().getExternalFilesDirs(null)));

            // Listing the stored path keeps the saved choice selectable even when it is not among
            // the current external directories; the deep scan entry goes last.
            if (!prefs.getString(PrefKeys.storeKey, "").isEmpty())
                candidateDirs.add(new File((prefs.getString(PrefKeys.storeKey,""))));
                candidateDirs.add(new File ("Deep Scan (only use if card is missing above)"));
            populateSpinner(candidateDirs);

        ((Spinner) findViewById(R.id.spinner)).setOnItemSelectedListener(SettingsActivity.this);

        String dialog = getIntent().getStringExtra("dialog");
        if (dialog != null) {
            new AlertDialog.Builder(this).setTitle("Error")
                    .setMessage(dialog)
                    .setPositiveButton("OK", null).create().show();
        }

        // The default true means an absent flag shows nothing. Writing true back with commit,
        // which saves at once, shows the notice only once.
        if (!prefs.getBoolean("userRequestedShutdown", true)) {
            new AlertDialog.Builder(this).setTitle("Notice")
                    .setMessage("The OS (or more like an app killer installed by your manufacture or yourself) terminated this app " +
                            "while it was running. If it was in the middle of a test session the partial results have been saved. Scroll down and select results and more to view them. ")
                    .setPositiveButton("OK", null).create().show();
            prefs.edit().putBoolean("userRequestedShutdown", true).commit();
        }

        // On Test Lab or paid builds the boxes default to checked; `|` evaluates both operands,
        // and a stored value still wins.
        restoreCheckBox(R.id.can_damage, PrefKeys.damageKey, isTestLab()|isPaidVersion());
        restoreCheckBox(R.id.is_empty, PrefKeys.emptyKey, isTestLab()|isPaidVersion());
        restoreCheckBox(R.id.own_risk, PrefKeys.riskKey, isTestLab()|isPaidVersion());


        // The reserve is kept as text, matching how saveViewValue stores EditText values.
        restoreEditText(R.id.reserveMB, PrefKeys.reservedKey, "50");
        restoreCheckBox(R.id.keep_screen_on, PrefKeys.keepScreenKey, true);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                findTextView(R.id.percentText).setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The percent is stored only when the user lets go of the bar, and saveAllSettings
                // does not cover it.
                prefs.edit().putString(PrefKeys.percentKey, seekBar.getProgress() + "").commit();
            }
        });
        // Read back as a string and parsed; the default is 25 in Test Lab and 100 otherwise.
        seekBar.setProgress(Integer.valueOf(prefs.getString(PrefKeys.percentKey, isTestLab() ? "25" : "100")));


        if (isPaidVersion()) {
            findButton(R.id.purchase).setVisibility(View.GONE);
            findButton(R.id.rate).setText("If this app has helped you *please* consider leaving a 5-star rating!");
        }
    }

    void requestStoragePermissions() {
        // Runtime permissions exist from Marshmallow on; if write is not yet granted, both read
        // and write are requested with code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);}
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean passed = true;
        // An empty grantResults array, as from a cancelled request, leaves passed true.
        for (int i : grantResults) if (i == PackageManager.PERMISSION_DENIED) passed = false;
        if (!passed) { if (requestCode != 1) {
            Toast.makeText(this, "Those permissions are necessary", Toast.LENGTH_LONG).show();
            requestPermissions(permissions, 1);
        }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on stop keeps box and reserve values when leaving the screen by any route.
        saveAllSettings();
    }

    public void onOtherApps(View v) {
        openMarketSearch();
    }

    public void onPurchasePaid(View v) {
        openMarketDetails("alan.sdcardsize.paid");
    }

    public void onRateApp(View v) {
        openMarketDetails("alan.sdcardsize.free");
    }

    public void onRemoveTempFiles(View v) {
        FileCleanupTask task = new FileCleanupTask();
        task.path = prefs.getString(PrefKeys.storeKey, "");
        task.activity = this;
        // The last started task is kept in cleanupTask.
        cleanupTask = task;
        task.execute();
    }

    public void onResults(View v) {
        if (isTestLab()) return;
        startActivity(new Intent(getApplicationContext(), ResultsBrowser.class));
    }

    public void onVerifyNow(View v) {
        if (!isSelectionValid()) return;
        // Saving first lets TestActivity read current values; finish removes this screen from the
        // back stack.
        saveAllSettings();

        Intent intent = new Intent(this.getApplicationContext(), TestActivity.class);
        intent.putExtra("mode", 2);
        startActivity(intent);
        this.finish();
    }

    public void onWriteNow(View v) {
        if (!isSelectionValid()) return;
        saveAllSettings();

        Intent intent = new Intent(this.getApplicationContext(), TestActivity.class);
        intent.putExtra("mode", 1);
        startActivity(intent);
        this.finish();
    }

    /**
     * The store path and percent are not saved here: onItemSelected and the seek bar listener
     * store them.
     */
    void saveAllSettings() {

        saveViewById(R.id.can_damage, PrefKeys.damageKey);
        saveViewById(R.id.is_empty, PrefKeys.emptyKey);
        saveViewById(R.id.own_risk, PrefKeys.riskKey);

        saveViewById(R.id.reserveMB, PrefKeys.reservedKey);
        saveViewById(R.id.keep_screen_on, PrefKeys.keepScreenKey);
    }
}
