/*
 * Writes a test file of 8152-byte records. Each record is an 8-byte long holding its position plus
 * baseOffset, followed by one fixed 8144-byte block from SeededRandom seeded with baseOffset. With
 * preallocate set, a first loop writes for about 5 seconds at most. If the target is not reached
 * by then, targetSize may be lowered to a multiple of 100 MB based on the amount written. A second
 * loop then writes until targetSize, and onPostExecute passes the task to the active TestActivity
 * unless it was cancelled.
 */
package alan.sdcardsize;

import android.os.SystemClock;
import android.util.Log;

import app.cleanup.SeededRandom;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class WriteTask extends FileTask
{
    public long targetSize;
    public long baseOffset;
    public long bytesWritten;
    public boolean preallocate;
    public String filePath = null;
    DataOutputStream output;
    public long startTime;
    public long endTime;
    public WriteTask(){
        this.bytesWritten = 0;
        output = null;
    }

    @Override
    public String getDescription() {
        // The loops add whole 8152-byte records, so bytesWritten can pass targetSize by up to one
        // record and the figure can slightly exceed 100.
        return "Current file progress: " + TestActivity.formatSignificant(100.0 * bytesWritten / targetSize, 2) + "%";
    }

    @Override
    void requestStop() {
        cancelled = true;
        try {
            // output is still null if the task is stopped before doInBackground opens the file.
            // The resulting exception is caught and stored in error, the same as a close failure.
            output.close();
        }catch(Exception e) {
            error = e;
            Log.e("As desired:",e.toString());
        }
    }

    public Exception error;
    public TestActivity activity;

    @Override
    protected Void doInBackground(Void... param) {
        // Seeding with baseOffset makes the block reproducible, so a reader seeded with the same
        // number can regenerate it.
        SeededRandom prng = new SeededRandom(baseOffset);
        try {
            output = new DataOutputStream(new FileOutputStream(filePath));
        }catch(Exception e1){
            error = e1;
            return null;
        }
        try {
            startTime = SystemClock.uptimeMillis();

            byte [] buf = new byte[8144];
            prng.nextBytes(buf);
            bytesWritten = 0;
            if(preallocate) {
                while (bytesWritten < targetSize && !cancelled) {
                    // Each record starts with its absolute position, bytesWritten plus baseOffset,
                    // so records differ even though their data bytes are identical. The counter
                    // advances by 8 for the long plus 8144 for the block.
                    output.writeLong(bytesWritten + baseOffset);
                    output.write(buf, 0, 8144);
                    bytesWritten += 8152;
                    if (SystemClock.uptimeMillis() - startTime > 5000){
                        break; // taking too long, stop progress increase at 5 sec
                    }
                }
                if(bytesWritten < targetSize){
                    // Example: if 60 MB went out in the first 5 seconds, twiceWritten is 120 MB
                    // and the loop stops at 200 MB, the first multiple of 100 MB above it. After
                    // ten steps it stops at 1000 MB regardless. The check below means targetSize
                    // only ever shrinks.
                    long twiceWritten = bytesWritten<<1;
                    long preferredSize = 0;
                    for(int i=0; i<10;++i){
                        preferredSize += 100 * 1024 * 1024;
                        if(preferredSize > twiceWritten)
                            break;
                    }
                    if(preferredSize < targetSize)
                        targetSize = preferredSize; // shrink the file to a multiple of 100 MB
                }
            }
            // Without preallocate this loop does all the writing. Otherwise it continues from
            // where the timed loop stopped, up to the possibly reduced targetSize.
            while (bytesWritten < targetSize && !cancelled) {
                output.writeLong(bytesWritten+baseOffset);
                output.write(buf,0,8144);
                bytesWritten += 8152;
            }
            output.flush();
            output.close();
        }catch(Exception e)
        {
            error = e;
            Log.e("RRR",e.toString());
            // The close exception is ignored so that error holds the original cause.
            try { output.close(); } catch(Exception ignored) { }
        }

        endTime = SystemClock.uptimeMillis();

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if(TestActivity.activeInstance != null){
            // Results reach the activity only through onWriteFinished, and only when the task was
            // not cancelled and an instance exists.
            if(!cancelled) {
                TestActivity.activeInstance.onWriteFinished(this);
            }
        }
    }

}
