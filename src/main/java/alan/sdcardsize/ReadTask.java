/*
 * Checks a test file by rebuilding the data it should hold and counting the bytes that differ.
 * doInBackground reads a seed from the file name and builds one expected 8144-byte block from
 * SeededRandom. It then walks the file in 8152-byte records, skipping each record's leading long
 * and comparing the rest. Results stay in the public fields, and onPostExecute hands the task to
 * the active TestActivity unless it was cancelled.
 */
package alan.sdcardsize;

import android.os.SystemClock;
import android.util.Log;

import app.cleanup.SeededRandom;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

public class ReadTask extends FileTask
{
    public long fileSize;
    public int bytesScanned;
    public String filePath = null;
    public long mismatchCount;
    DataInputStream input;
    public long startTime;
    public long endTime;
    public Exception error;

    @Override
    public String getDescription() {
        // Multiplying by 100.0 first forces double division, so 4076 of 8152 bytes gives 50, and a
        // fileSize of 0 gives NaN or Infinity rather than an exception.
        return "Current file progress: " + TestActivity.formatSignificant(100.0 * bytesScanned / fileSize, 2) + "%";
    }

    @Override
    void requestStop() {
        cancelled = true;
        try {
            // Setting cancelled ends the read loop at its next check. Closing the stream can also
            // make a pending read throw, which lands in doInBackground's catch.
            input.close();
        }catch(Exception e) {
            error = e;
            Log.e("As desired:",e.toString());
        }
    }

    @Override
    protected Void doInBackground(Void... param) {
        // the seed offset is encoded in the file name after the last '_'
        long startOffset = 0;
        try {
            int iDot = filePath.lastIndexOf(".");
            int i = filePath.lastIndexOf("_");
            // For a path such as /cards/test_4096.dat the text between the last '_' and the last
            // '.' is 4096. If either character is missing or the text is not a number, the
            // exception is logged and the seed stays 0.
            String offsetStr = filePath.substring(i + 1, iDot);
            startOffset = Long.valueOf(offsetStr);
        }catch(Exception e){
            Log.e("",e.toString());
        }
        SeededRandom prng = new SeededRandom(startOffset); // pseudo random generator seeded with the file offset

        try {
            input = new DataInputStream(new FileInputStream(filePath));
        }catch(Exception e){
            error = e;
            return null;
        }

        try {
            startTime = SystemClock.uptimeMillis();

            byte[] inBuf = new byte[8144 ];
            byte[] expectedBytes = new byte[8144];
            // SeededRandom gives the same bytes for the same seed, so the block matches only data
            // generated from an equal seed.
            prng.nextBytes(expectedBytes); // generated once, every block holds the same bytes

            bytesScanned = 0;

            int i = 0;
            mismatchCount = 0;
            // Only whole records are checked, an 8-byte long plus 8144 data bytes. A tail shorter
            // than a record is left unread.
            while (input.available() >= 8152 && !cancelled) {
                input.readLong(); // skip the stored block offset
                input.read(inBuf, 0, 8144);
                bytesScanned += 8152;
                // Arrays.equals is a quick whole-block test. After the first mismatch the
                // short-circuit skips it and every later block is compared byte by byte, so
                // mismatchCount counts differing bytes, not blocks.
                if (mismatchCount > 0 || ! Arrays.equals(inBuf, expectedBytes)) {
                    for (i = 0; i < 8144; i++) {
                        if (inBuf[i] != expectedBytes[i]) {
                            mismatchCount++;
                        }
                    }
                }
            }

            input.close();
        }catch(Exception e) {
            error = e;
            // The close's own exception is dropped so that error keeps the first cause.
            try { input.close(); } catch(Exception ignored) { }
        }

        // endTime is also set after a read error, so the elapsed time covers a partial scan.
        endTime = SystemClock.uptimeMillis();
        return null;
    }
    @Override
    protected void onPostExecute(Void v) {
        if(TestActivity.activeInstance != null){
            // A cancelled task reports nothing, and without an activeInstance the result is
            // dropped.
            if(!cancelled) {
                TestActivity.activeInstance.onVerifyFinished(this);
            }
        }
    }


};
