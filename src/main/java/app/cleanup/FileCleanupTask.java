/*
 * Deletes the entries directly inside the directory at path on a background thread, showing a
 * toast for each step, then tells the owning TestActivity that the task is done. showToast posts
 * to the UI thread and cancels the previous toast, so each message replaces the last.
 */
package app.cleanup;

import alan.sdcardsize.TestActivity;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

public class FileCleanupTask extends AsyncTask<Void, Void, Void>
{
    public Activity activity;
    public String path;
    Toast toast;
    @Override
    protected Void doInBackground(Void... param) {
        try {
            File testDir = new File(path);
            File[] files = testDir.listFiles();
            // listFiles returns null when the path is not a readable directory. The resulting
            // exception goes to the catch and is shown as a card read error.
            if(files.length == 0){
                showToast("No previous test files found");
            }else {
                for (File f : files) {
                    showToast("deleting " + f.getName());
                    // Only direct children are removed, and File.delete removes a directory only
                    // when it is empty.
                    f.delete();
                }
            }
        }catch(Exception e1){
            showToast("Can't read card: " + e1.toString());
        }

        // This toast appears even after an error and replaces the previous message.
        showToast("Done deleting files!");
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // If activity is not a TestActivity the cast throws, the exception is swallowed and no
        // completion is reported.
        try {
            ((TestActivity) activity).onTaskDone(this);
        }catch(Exception e){}
    }
    void showToast(final String msg){
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // toast is only read and assigned inside runnables on the UI thread, so
                        // replacing it happens one message at a time.
                        if (toast != null && toast.getView() != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG);
                        toast.show();
                    }catch(Exception e2) {
                    }
                }
            });
        }catch(Exception e){}
    }
};
