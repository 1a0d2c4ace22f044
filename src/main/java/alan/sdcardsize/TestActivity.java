/*
 * Drives a write-then-verify storage test from an Android activity, starting one background
 * FileTask at a time and reacting to its result. On creation a FileCountTask measures the test
 * files already in the configured directory, and onFileCountFinished restores progress and the
 * byte target from them. Each finished task reports through the static activeInstance into
 * onWriteFinished or onVerifyFinished, which update counters and views and then call startNextMode
 * to choose the next file or mode. Write mode creates files until the target or the free-space
 * limit is reached and then switches to verify, which reads files oldest first. finishTest rotates
 * the stored results in preferences, and shutdown releases the wake lock, clears the notification
 * and stops the running task.
 */
package alan.sdcardsize;

import alan.sdcardsize.free.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.base.LongParser;
import app.base.ValueChecker;
import app.cleanup.FileCleanupTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

/**
 * Runs the write/verify card test as a state machine. currentOp is the running step (-1 while
 * counting old files) and nextMode is the requested one. Each finished file task calls back and
 * then startNextMode, so a mode change takes effect between files.
 */
public class TestActivity extends Activity implements View.OnClickListener {

    // callback for cleanup tasks; nothing to do here
    public void onTaskDone(FileCleanupTask task) {
    }
    /**
     * bytesWritten starts at the total size of the files found by the initial count and grows with
     * every write. testFileSize is the per-file write limit in bytes.
     */
    long bytesWritten = 0, targetBytes = 0, testFileSize = 0;   //targetBytes includes previous writes
    /**
     * verifyTarget is copied from bytesWritten when verification begins and is the denominator for
     * percent complete. bytesVerified sums the bytes scanned by each read.
     */
    long bytesVerified=0, verifyTarget=0;
    /**
     * Average speeds in MB/s, recomputed after each file; finishTest reports each one only when it
     * is above zero.
     */
    double writeSpeed = 0, readSpeed = 0;
    long elapsedMillis, bytesDone;	 //used to calculate progress within current op
    /**
     * currentOp is -1 while the initial count runs and otherwise one of the MODE constants;
     * nextMode is what startNextMode applies next.
     */
    int currentOp, nextMode;
    /**
     * The most recently started task; the status loop reads its description and shutdown asks it
     * to stop.
     */
    FileTask currentTask;
    public String storeLocation;
    /**
     * Filled when a verification pass begins, sorted oldest first by listTestFiles.
     */
    File[] testFiles;
    TextView currentFileView, totalProgressView, speedView, logView, fileProgressView;
    /**
     * Bytes kept free on the card, converted from the megabyte preference in onCreate.
     */
    long reservedBytes=0;
    int fileIndex = 0; //takes on the sense of being currently processed file for verification
    /**
     * Sum of the mismatch counts reported by every ReadTask in the current verification.
     */
    long corruptBytes = 0;
    PowerManager.WakeLock wakeLock;
    static double defaultSize=1.063256064e9;
    /**
     * The values matter: startNextMode treats nextMode < MODE_PAUSE as write or verify.
     */
    final int MODE_WRITE = 1, MODE_VERIFY = 2, MODE_PAUSE = 3, MODE_SHUTDOWN = 4;
    final int END_INTERRUPTED = 1, END_FINISHED = 2;
     
    volatile boolean userQuit  = false;
    /**
     * Set once a write or read actually moves bytes; finishTest only saves a result while it is
     * set and clears it afterwards, so each stretch of work is saved once.
     */
    volatile boolean resultPending=false;
    /**
     * Makes shutdown's main work run once, and stops the status loop and appendLog after shutdown.
     */
    volatile boolean shuttingDown=false;
    int stage=0; //for debuging logs
    static TestActivity activeInstance;// receives results from background tasks; cleared on shutdown
    static SharedPreferences prefs;

    /**
     * The ongoing notification always uses id 1, so each notify call replaces it instead of adding
     * another.
     */
    NotificationManager notificationManager;
    Notification.Builder notificationBuilder;
    
    /**
     * Sets up preferences, the notification, views, the wake lock and the status loop, and then
     * starts the initial file count.
     */
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("sdtester","onCreate");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // prefs is static, so later reads anywhere in the class use the preferences loaded by the
        // latest onCreate.
        prefs = getSharedPreferences("shared",Context.MODE_PRIVATE);

        // Must be set before startNextMode starts the FileCountTask, which reports back through
        // it.
        activeInstance=this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "a" has to match the setChannelId call below, or the notification has
            // no valid channel on Android O and later.
            NotificationChannel notificationChannel = new NotificationChannel("a", "status", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("notifications");
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Intent ntfyIntent = new Intent(this, TestActivity.class);
        // Recent Android versions require a mutability flag on a PendingIntent, hence
        // FLAG_IMMUTABLE alongside FLAG_UPDATE_CURRENT.
        PendingIntent ntfyPendingIntent = PendingIntent.getActivity(this, 0,
                ntfyIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );

    	notificationBuilder = new Notification.Builder(this)
		        .setSmallIcon(R.mipmap.notification).setContentTitle("SD Card Tester")
		        .setContentText("App running.").setContentIntent(ntfyPendingIntent).setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	notificationBuilder.setChannelId("a");
        }
        notificationManager.notify(1,  notificationBuilder.build());

        elapsedMillis=0;
        bytesDone=0;        
        currentOp=-1;
        // The requested mode defaults to pause; it only takes effect once the file count finishes,
        // because onFileCountFinished calls startNextMode.
        nextMode = getIntent().getIntExtra("mode", MODE_PAUSE);
        this.updateModeButtons();
        this.findViewById(R.id.rPause).setOnClickListener(this);
        this.findViewById(R.id.rWrite).setOnClickListener(this);
        this.findViewById(R.id.rVerify).setOnClickListener(this);
        
        currentFileView = (TextView)this.findViewById(R.id.current_file);
        totalProgressView = (TextView)this.findViewById(R.id.total_progress);
        speedView = (TextView)this.findViewById(R.id.speed);
        logView = (TextView)this.findViewById(R.id.log);
        fileProgressView = (TextView)this.findViewById(R.id.file_progress);
        logView.setMovementMethod(new ScrollingMovementMethod());

        //prevent CPU sleep.
	   PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	   int flag = PowerManager.PARTIAL_WAKE_LOCK;
	   String tag="hay:hoy";
        // With the keep-screen preference on, which is the default, a dim screen lock is taken;
        // otherwise only the CPU is kept awake.
        if (  prefs.getBoolean(PrefKeys.keepScreenKey, true) ) {
        	flag = PowerManager.SCREEN_DIM_WAKE_LOCK;
        	tag="hay:hey";
        }
	    wakeLock = powerManager.newWakeLock(flag, tag);
	    // Acquired with no timeout, so it stays held until shutdown releases it.
	    wakeLock.acquire();
	    
	    final Handler handler = new Handler();
	    // Reposts itself every second to copy the progress text into the notification, and stops
	    // only when shuttingDown is set.
	    handler.post(new Runnable() {
	    	public void run() {
	    		if (shuttingDown)
	    			return;
	    		
	    		// currentTask is set whenever currentOp is write or verify, because both modes
	    		// assign it when they start a task.
	    		if (currentOp == MODE_WRITE || currentOp == MODE_VERIFY)
	    			fileProgressView.setText( currentTask.getDescription() );
	    		else 
	    			fileProgressView.setText("Done.");
	    		
				notificationBuilder.setContentTitle( fileProgressView.getText());
		        notificationBuilder.setContentText(currentFileView.getText() );
		        notificationManager.notify(1,  notificationBuilder.build());
		        
	    		handler.postDelayed(this, 1000);
	    	}
	    });
	    
       storeLocation = prefs.getString(PrefKeys.storeKey, "");
       
       // The setting is clamped to 0..1024 MB and then converted to bytes, for example "100" gives
       // 100*1024*1024 = 104857600.
       reservedBytes =  getClampedPref(PrefKeys.reservedKey, 0L, 1024L, 100L)  *1024*1024;
       // Defaults to 1000 MB; onWriteFinished replaces it with the size of the first preallocated
       // file.
       testFileSize =  getClampedPref("mb_testFileSize", 0L, 1024L, 1000L)  *1024*1024;
       
       // currentOp is still -1 at this point, so this call starts the FileCountTask rather than a
       // mode.
       startNextMode();
    }

    /**
     * Formats num with about latterDigits significant digits: each division by 10 while the value
     * is above 1 removes one decimal place. For 12.3 with 2 the loop runs twice, leaving 0
     * decimals and "12"; for 0.5 it never runs, giving "0.50".
     */
    public static String formatSignificant(double num, Integer latterDigits) {
    	if (num == 0)
    		return "0.0";
    	double scaled = num;
    	while (scaled > 1) {
    		scaled /= 10f;
    		latterDigits--;
    	}    	
    	// Numbers with more integer digits than requested, such as 1234 with 2, would need
    	// negative decimals, so they print with none.
    	if (latterDigits < 0) 
    		return String.format("%1.0f", num);
		return String.format("%1."+latterDigits.toString()+"f", num);
    }
    
    /**
     * The buttons show the requested mode, nextMode, not the step that is running.
     */
    private void updateModeButtons() {
		((RadioButton)this.findViewById(R.id.rWrite)).setChecked(nextMode == MODE_WRITE);
		((RadioButton)this.findViewById(R.id.rVerify)).setChecked(nextMode == MODE_VERIFY);
		((RadioButton)this.findViewById(R.id.rPause)).setChecked(nextMode == MODE_PAUSE);
    } 
    
	public void appendLog(String s) {
		if (shuttingDown)
			return;
		Log.v("sdtester", s);
		logView.append(s);
		// Scrolls in 10-pixel steps until the view can no longer scroll down, keeping the newest
		// line visible.
		while (logView.canScrollVertically(1) )
		    logView.scrollBy(0,10);
	}

    /** Stops the current task, releases the wake lock and clears the notifications */
	public void shutdown(boolean quiet) {
    	// Only the first call clears activeInstance, switches to shutdown mode and releases the
    	// wake lock; a repeat call just logs, but still stops the task and cancels notifications.
    	if (!shuttingDown) {
    		shuttingDown=true;
    		// Later results can no longer reach this activity through activeInstance.
    		activeInstance=null;
    		Log.i("sdtester", " shutingDown = true;");
    		nextMode=MODE_SHUTDOWN;
    	    wakeLock.release();
    	    if (!quiet)
    	    	Toast.makeText(this, "Completely exiting, leaving no background tasks...", Toast.LENGTH_LONG).show();
    	}
    	else
    		Log.e("sdtester", "shutdown called twice");
    	
    	// requestStop sets the cancelled flag, which FileCountTask checks between files and before
    	// reporting back.
    	if (currentTask!=null)
    		currentTask.requestStop();
		notificationManager.cancelAll();
    }
    @Override
    public void finish() {
    	Log.d("sdtester", "finish");
		super.finish();
    }
    
    /** Reads a numeric preference stored as a string and clamps it to [min, max] */
    long getClampedPref(String limitKey, Long min, Long max, Long def) {
        // The default is turned into a string so a missing key goes through the same parsing as a
        // stored value. For example "2000" becomes 1024 and "-5" becomes 0 after clamping.
        long limitVal = LongParser.parseLongOrZero(prefs.getString(limitKey, def.toString())) ;
      	if (limitVal < min)
      		limitVal = min;
      	else if (limitVal > max  ) {
      			limitVal = max;
      	}
      	return limitVal;
    }
    
    /**
     * Called when the initial file count finishes: restores the previous progress and the write target,
     * or returns to settings if the card can't be read. Then switches to paused mode.
     */
    public void onFileCountFinished(FileCountTask fileCountTask) {
        Log.d("","resumeProgressTaskFinished called");
    	stage=3;
    	File mountpoint =  new File(storeLocation) ;
		// File.getTotalSpace returns 0 for a path that names no partition, so a missing mount
		// counts as unreadable, just like a counting error.
		if (fileCountTask.error != null || mountpoint.getTotalSpace() == 0 ) {
			userQuit=true;
			Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
			i.putExtra("dialog", "Couldn't read from SD card, are you sure it's inserted and formatted properly? Returning to settings. Please check that you've selected a valid SD card.\n" + (fileCountTask.error != null ? fileCountTask.error.toString() : "") );
			startActivity(i);					
			shutdown(true);
			finish();
		} else {
        //set initial progess
        elapsedMillis=0;
		bytesDone=0;
	    // The next written file is numbered after the existing ones; with 3 files found, the next
	    // name begins "file3_".
	    fileIndex = fileCountTask.fileCount;
	    bytesWritten = fileCountTask.totalSize;
	    
        File sdcard = new File(storeLocation);
        double totalSize = sdcard.getTotalSpace();
        long targetPercent = getClampedPref(PrefKeys.percentKey, 0L,100L,100L  ) ;
        // For example a 32 GB card at 50 percent gives a 16 GB target, which already includes
        // previously written files.
        long preexistingBytesToTest = (long)(totalSize * .01* targetPercent );
        targetBytes = preexistingBytesToTest;

    	//only subtract reserved space if the free space minus the reserve doesn't exceed the target
		if (sdcard.getFreeSpace() - reservedBytes <= preexistingBytesToTest)
			targetBytes -= reservedBytes;
		if ( targetBytes == 0 && sdcard.getFreeSpace()  == 0 ) {
			throw new RuntimeException("Disk seems to have both no space and nothing on it");				
		}

		appendLog(String.format("\nFound %d test files, consuming %s", fileCountTask.fileCount, formatBytes(fileCountTask.totalSize) )	);	
		}
		// Runs after both branches; startNextMode then applies the mode requested by the intent or
		// the buttons.
		currentOp=MODE_PAUSE;
		Log.d("sdtester", "resumeProgress calling startNextMode(), nextMode: " + nextMode);
		startNextMode();	
    }
    
    public void startNextMode() {
        Log.d("","startnextmode() starts");
    	// The first call only starts the count. A 10-second timer then replaces the views with a
    	// warning if currentOp is still -1, meaning the count has not reported back.
    	if (currentOp == -1) {	//initializing
    		currentFileView.setText("Determining progress of previous test...");
    		FileCountTask t = new FileCountTask();
    		t.path = storeLocation;
    		currentTask =  t.start();
    		final Handler handler = new Handler(Looper.getMainLooper());
    		handler.postDelayed(new Runnable() {
    		    @Override
    		    public void run() {
    		    	if (currentOp == -1) {
	                    currentFileView.setText("OS not responsive attempting to read the File System! This strongly suggests your SD card is counterfeit/bad. If you wish to continue using this card (not recommended), quit this app and then reformat the card");
	                    speedView.setText("");
	                    fileProgressView.setText("");
	                    totalProgressView.setText("");
    		    	}
    		    }
    		}, 10000);
    		stage++;
    		return;
    	}
    	
    	stage++; //currently executing method
		// Speed and progress displays are reset only when entering write or verify from a
		// different step.
		if (currentOp != nextMode && nextMode < MODE_PAUSE) { //draw mode switch
	        this.speedView.setText("Calculating...");
	        totalProgressView.setText( "");
	        elapsedMillis=0;
	        bytesDone=0;
    	}

    	// startWriting either starts a write or itself switches to verify and calls back into this
    	// method.
    	if (nextMode == MODE_WRITE) {	
    		currentOp=MODE_WRITE;
    		startWriting();
    		return;
    	} 
    	else if (nextMode == MODE_VERIFY) {
    		// Entered whenever verify follows any other step, including pause, so resuming after a
    		// pause restarts verification from the oldest file.
    		if (currentOp != nextMode) { //set up ivars for initial verify op
	    		elapsedMillis=0;
	    		verifyTarget = bytesWritten;
	    		bytesDone=0; //this var tracks verify progress
	    		bytesVerified=0;
	    		fileIndex=0;
	            testFiles = listTestFiles(storeLocation);
	            // A null list means the directory could not be read; switching to pause and
	            // recursing reaches the pause branch at the end.
	            if ( testFiles ==null) {
	            	nextMode = MODE_PAUSE;
	            	appendLog("\nCan't read from storage at all");
	            	startNextMode(); //recurse
	            	return;
	            }
	            if ( testFiles.length == 0) {
	            	nextMode = MODE_PAUSE;
	            	currentFileView.setText("No previous test files found; select write mode first!");
		            speedView.setText("");
	            	startNextMode(); //recurse
	            	return;
	            }
	            corruptBytes=0;
	            appendLog("\nStarting verification of " + formatBytes(bytesWritten) + "...");            
    		}
	        // Once every file has been read, the result is saved and the mode falls through to
	        // pause.
	        if (fileIndex < testFiles.length ) {
	        	// A directory in the test folder is logged as an unreadable file and skipped by
	        	// recursing, once per directory.
	        	if (this.testFiles[fileIndex].isDirectory()) {
	            	appendLog("\nFile corrupted & unreadable: " + testFiles[fileIndex].getAbsolutePath());
	        		fileIndex++;
	        		startNextMode();
	        		return;
	        	} else {
		        	currentFileView.setText( String.format("Verifying %s", testFiles[fileIndex].getAbsolutePath() )	);	
		        	currentOp=MODE_VERIFY;
		        	ReadTask r =new ReadTask() ;
		        	r.fileSize = testFiles[fileIndex].length();
		        	r.filePath = testFiles[fileIndex].getAbsolutePath();
		        	currentTask = r.start();
		        	// Incremented after the start, so in onVerifyFinished fileIndex-1 is the file
		        	// that was just read.
		        	fileIndex++;
	        	}
	        } else {
	        	finishTest(MODE_VERIFY);
		    	nextMode = MODE_PAUSE;
	        } 	        
    	} 
    	// Also reached after a finished verification and after the two failed-listing recursions.
    	if ( nextMode == MODE_PAUSE ) {
    		currentOp=MODE_PAUSE;
    		updateModeButtons();
    	}	
    }
 
	//even though this says write, the code executes to switch to verify mode if it is full!
    public void startWriting() {
    	String why = "based on the 'percentage to test' setting now switching to verification mode.";
		this.stage=4;
    	// Writes continue only while the target is not reached; otherwise the code below switches
    	// to verify.
    	if (this.bytesWritten  < this.targetBytes) {
    		WriteTask t = new WriteTask();
    		
    		File sdcard = new File(storeLocation);
            long freeBytes = sdcard.getFreeSpace();
    		long allowedByFile = this.targetBytes - this.bytesWritten ;
    		// Free space minus the reserve; it can be zero or negative, which counts as full.
    		long allowedByCard = freeBytes - this.reservedBytes;
    		
			// For example a 1000 MB file limit, 300 MB left to the target and 200 MB allowed by
			// the card give a 200 MB file.
			t.targetSize = Math.min(testFileSize,   allowedByFile);
			t.activity = this;

			if (allowedByCard > 0) {
		    	if (t.targetSize > allowedByCard)
		    		t.targetSize  = allowedByCard;
		    	t.baseOffset = this.bytesWritten;
		    	// The name holds the file index and the running byte total, so the first file of
		    	// an empty card is "file0_0.tmp".
		    	t.filePath =  storeLocation+"/file"+fileIndex+"_"+bytesWritten+".tmp";	
	    		currentFileView.setText(String.format("Writing %s...", t.filePath ));
	    		// fileIndex is 0 when the count found no files and also after a verification pass
	    		// reset it; onWriteFinished then takes the written size as the new file size.
	    		if (fileIndex == 0) t.preallocate = true;
	    		currentTask = t.start();
	        	fileIndex++;
	        	return;
            } else
            	why =  "The file system is full, (minus " + formatBytes( new File(storeLocation).getFreeSpace() ) + " reserved to keep the OS happy). Now switching to verification mode.";
		}

		// Reached when the target is met or the card is full; logs the time and total, then
		// switches to verify.
		this.appendLog("\n" + new SimpleDateFormat("E HH:mm:ss").format(  Calendar.getInstance().getTime()) + ": " + formatBytes(this.bytesWritten) +" written; " + why);
		this.nextMode = this.MODE_VERIFY;
    	updateModeButtons();
		startNextMode(); 
		return;		
    }

    

    /**
     * sort least recently modified first
     */
 	public static File[] listTestFiles(String directory) {
        File []files = new File(directory).listFiles();
     if (files !=null)
  	   Arrays.sort(files, new Comparator()
  	   {
  	       public int compare(Object o1, Object o2) {
  	        // Returning only the sign avoids narrowing the long time difference to an int.
  	        long delta = ((File) o1).lastModified()- ((File) o2).lastModified();
  	        if ( delta >0 )
  	        	return 1;
  	        else if (delta <0)
  	        	return -1;
  	           return 0;
  	       }

  	   });
  	   return files;
    }


    /**
     * Formats a byte count as a human-readable size.
     */
    public String formatBytes(long bytesIn) {
    	if (bytesIn == 0)
    		return ("0 KB");
    	if (bytesIn < 100)
    		return bytesIn + " bytes";

    	double scale=1, bytes = bytesIn;
    	String unit;
	    scale *= 1024*1024*1024;
		bytes = bytesIn/scale; 
	    unit = "GB";
		// The empty branch keeps GB for values above 1; anything else drops to MB first.
		if (bytes > 1 ) {
		} else {
			scale /= 1024;
			bytes = bytesIn/scale;
			unit = "MB";
		}  			
		// Applied after the MB step too, so values under half a megabyte end in KB.
		if (bytes < .5) {
			scale /= 1024;
			bytes = bytesIn/scale;
			unit = "KB";
		}
		if (bytes<10)
		return String.format("%.2f%s", bytes, unit);		
		return String.format("%.1f%s", bytes, unit);
    }	    

    /** Handles the result of verifying one file, updates the progress display and starts the next step.
     * 
     * @param readTask
     */
    public void onVerifyFinished(ReadTask readTask) {
		// Counters are updated before any branch, so a failed or empty read still counts toward
		// time and totals.
		elapsedMillis += readTask.endTime - readTask.startTime;
		bytesDone += readTask.bytesScanned;
		bytesVerified += readTask.bytesScanned;
		corruptBytes += readTask.mismatchCount;
	
    	if (readTask.error != null)
	    	appendLog("\nerror reading card:"+readTask.error.toString());
    	else {
    	if (readTask.bytesScanned == 0) {
    		// An empty file is reported only if more files remain to be read.
    		if (fileIndex < testFiles.length)
        		appendLog("\n" + readTask.filePath + " unexpectedly empty. SD card failing?");        			
    	}else {
    		// Any bytes read mean finishTest has something to save.
    		resultPending=true;
    		if (shuttingDown)
    			new ValueChecker((int)bytesVerified);
    		if (readTask.cancelled)
    			new ValueChecker(stage);
    		if (currentOp ==-1) {
				new ValueChecker(readTask == currentTask);
    		}
    	    Log.d("",testFiles[0].toString());    	    			
    		if (this.fileIndex > 2)
    			Log.d("",testFiles[fileIndex -2].toString());

    		appendLog("\nFile #"+ String.format("%2d", (fileIndex-1) ) +"("+formatBytes(testFiles[fileIndex-1].length())+"):");
    		String fileResult;
    		if (readTask.mismatchCount > 0) {
    			// For example 1 MB of mismatches in 100 MB scanned prints as 1.00%.
    			fileResult = String.format("%s corrupted( %.2f%%)",  formatBytes(readTask.mismatchCount) , 100.0*readTask.mismatchCount/readTask.bytesScanned );
    		} else {
    			fileResult ="0 errors found";
    		}
    		appendLog(fileResult);
    	}
    	currentFileView.setText(  String.format("Done with %s.", readTask.filePath)	);
		// Speeds are shown only when some time passed, so the divisions below never use zero.
		if ( readTask.endTime > readTask.startTime  ) {
			// Bytes per second from this file: 50,000,000 bytes over 2,000 ms give 25,000,000,
			// about 23.8 MB/s.
			double speed =  readTask.bytesScanned /(  readTask.endTime - readTask.startTime) * 1000;
			readSpeed = bytesDone/elapsedMillis*1000/1024;
			readSpeed /= 1024;
			speedView.setText("Recent read rate: " + formatSignificant(speed /1024.0/1024.0, 2)+ " MB/s, average: " +  formatSignificant(readSpeed, 2) + "MB/s" );
			if (verifyTarget>0)
				totalProgressView.setText(  String.format("Read: %s, %d%% complete, %1.2f hours left", formatBytes(this.bytesVerified), (100*bytesVerified/verifyTarget), (((double)verifyTarget-(double)bytesVerified)/(speed*60*60) ))	);
		}

        Log.i( this.currentFileView.getText().toString(), this.speedView.getText().toString());
    	}
        
    	// Must stay last, since startNextMode may move to the next file or finish the test and
    	// rewrite the views.
    	startNextMode(); //must come later because it changes the state info printed
    }   

    
    public void finishTest(int modeOfOrigin ) {
    	// onDestroy also calls this, so an interrupted run with pending work is still saved, and a
    	// finished one is not saved twice.
    	if (!resultPending)
    		return;
    	
    	SharedPreferences.Editor e = prefs.edit();
    	// shift the stored results down by one slot
    	for (int from = 0; from < 5 ; from++) 
    		e.putString("result"+(from+1),  prefs.getString("result" +from ,"") );

    	totalProgressView.setText( "Done.");
    	
    	String metaResult;
		// MODE_WRITE is passed only by onDestroy; userQuit then separates a quit by the user from
		// any other end.
		if (modeOfOrigin == MODE_WRITE) {
			if (userQuit)
				metaResult = "Test ended early ";
			else
				metaResult = "Killed early ";
		} else {
			appendLog("\n\n########## TEST FINISHED ##########\n");
			metaResult = "Test finished ";
		}
			

		String resultinfo = Calendar.getInstance().getTime()+"\n";
		// The verification summary appears only if a read speed was measured.
		if (readSpeed > 0) {
			resultinfo +="Finished verification of " + formatBytes(bytesVerified) + ", ";
			if (this.corruptBytes == 0) {
				resultinfo += "zero errors found.\n";
			}
			else {
				resultinfo += formatBytes(corruptBytes) + " were corrupted.\n";
			}				
			resultinfo += String.format("Average Read Speed: %1.1f MB/s.", readSpeed);					
		}
    	if (writeSpeed > 0) {
    		resultinfo += String.format(" Average Write Speed: %1.1f MB/s.", writeSpeed);
    	}
		if ( corruptBytes > 0  ) {
			resultinfo += "\nErrors were found. Even if it's a small number, this is a warning sign that this card is counterfeit or wearing out. If you continue to use this card the rate of errors will undoubtedly increase. ";					
		}
		else if (readSpeed > 0) {
			resultinfo += "\nThe true capacity of your card is at least " + formatBytes(this.bytesVerified) + ", but could be higher if you have left some of the card untested.";

		}
		// The newest result always goes into result0; commit writes it before the method goes on.
		e.putString("result0",  metaResult + resultinfo);
		appendLog(resultinfo);
		e.commit();				
		
		Log.d("sdtester", metaResult + resultinfo);   
		appendLog("\n\nThe test files are still on your card - you may verify them again later to check for decay. Or if you are done, tap settings and scroll down to find an option to delete them. ");		
		if (!SettingsActivity.isPaidVersion())
			appendLog("\n\nIf you found this app useful, please consider paying for the 'Pro' version. Your support enables further development, and the pro version gets new features before the free version does. Click [More...] (below) to find a link to the pro version.");
		resultPending=false;
    }

    /**Handles the result of writing one file, updates the progress display, then starts the next step.
     * Switches to verification when nothing more could be written.
     * 
     * @param writeTask
     */
    public void onWriteFinished(WriteTask writeTask) {
		long fileElapsed =  writeTask.endTime - writeTask.startTime;
		// A zero duration counts as 1 ms here too, so the average below never divides by zero.
		elapsedMillis += fileElapsed==0? 1: fileElapsed;
		bytesDone += writeTask.bytesWritten;
		// Also updated when zero bytes were written, in which case the totals do not change.
		bytesWritten +=  writeTask.bytesWritten;
		if (writeTask.bytesWritten > 0) {
    		resultPending=true;
    		currentFileView.setText(  String.format("Done with %s", writeTask.filePath)	);
        	Log.d("sdtester", this.currentFileView.getText().toString());

			double speed =  (double) writeTask.bytesWritten /(  (fileElapsed==0? 1: fileElapsed) ) * 1000;
    		if (this.shuttingDown) {
				new ValueChecker((int)this.bytesWritten);
    		}
    		if (this.currentTask.cancelled) {
				new ValueChecker(stage);
    		}
			if ( targetBytes==0)
				if (currentOp == -1) {
					if (writeTask == currentTask)
						new ValueChecker ( 1 );
					else {
						new ValueChecker(( writeTask .activity == activeInstance));
					}
				} else {
					new ValueChecker ( currentOp);
				}					
    		if (elapsedMillis == 0) {
					new ValueChecker(0);
    		}
			// The first preallocated file's real size becomes the file-size setting, stored in MB:
			// 734003200 bytes are saved as "700".
			if ( writeTask.preallocate) {
				testFileSize = writeTask.bytesWritten;
				prefs.edit().putString("mb_testFileSize", String.valueOf( testFileSize/1024/1024)).commit();
			}
			Log.v("sdtester",String.valueOf( 100*bytesWritten /targetBytes));
			Log.v("sdtester",String.valueOf( ((double)targetBytes-(double)bytesWritten)/(speed*60*60) ));
			// The percentage uses a double divisor; hours left are the remaining bytes divided by
			// the recent speed times 3600.
			totalProgressView.setText(  "Written: " + formatBytes(bytesWritten) + ", " +formatSignificant(100*bytesWritten /(double)targetBytes,1)+"% complete, "+ formatSignificant(((double)targetBytes-(double)bytesWritten)/(speed*60*60),2)+" hours left" );
			// Average over the current write stretch, in bytes per second, then divided by 1024
			// twice to give MB/s.
			writeSpeed = bytesDone/elapsedMillis*1000/1024;
			writeSpeed /= 1024;
			speedView.setText("Recent write rate: " + formatSignificant(speed/1024.0/1024.0,2) + "MB/s, average: " +  formatSignificant(writeSpeed,2) + "MB/s" );
		} else {
			if (writeTask.error != null) {
			// ENOSPC in the error (or, off Android, its text "No space left on device") means the
			// card is full. Any other error is reported as a possible card fault.
			String reason = writeTask.error.toString().contains("ENOSPC") || writeTask.error.toString().contains("No space left on device")?
    				"\nOS reports no more free space on card." :
    				String.format("\nThere may be something wrong with this card: on file " + writeTask.filePath + "  after writing %s, OS error %s", formatBytes(writeTask.bytesWritten), writeTask.error.toString()); 
    		appendLog(  reason);
    		(new AlertDialog.Builder(this)).setTitle("Could not write any further, automatically switched to Verify").setMessage( reason ).setPositiveButton("OK", null).create().show();
			}
			// Any write that produced no bytes, with or without an error, moves the test on to
			// verification.
			nextMode = MODE_VERIFY ;
		}
		
        Log.i( this.currentFileView.getText().toString(), this.speedView.getText().toString());
        
    	// Starts the next file or the mode switch chosen above.
    	startNextMode();
    }

    
    
    /**
     * super is not called, so Back does not close the activity and the test keeps running.
     */
    public void onBackPressed() {
    	Toast.makeText(this, "To leave running in the background press the home button, to quit click quit.", Toast.LENGTH_LONG).show();
    }

	@Override
	public void onClick(View v) {
		if ( ((RadioButton)this.findViewById(R.id.rWrite)).isChecked()) 
			nextMode = MODE_WRITE;
		if ( ((RadioButton)this.findViewById(R.id.rVerify)).isChecked()) 
			nextMode = MODE_VERIFY;
		if ( ((RadioButton)this.findViewById(R.id.rPause)).isChecked()) 
			nextMode = MODE_PAUSE;
		
		// Only a paused test switches right away; otherwise the running task's callback applies
		// nextMode when the current file ends.
		if (currentOp == MODE_PAUSE )
			startNextMode();
		else {
			appendLog("\nWill switch mode when the current file is finished processing");
			speedView.setText("Switching modes soon...");
		}
		
	}

	@Override
	protected void onDestroy() {
		Log.d("sdtester", "onDestroy");
		// userQuit is saved first, then any pending result, and shutdown runs last.
		this.prefs.edit().putBoolean("userRequestedShutdown", userQuit).commit();
		Log.d("sdtester", "userRequestedShutdown:"+userQuit);
		finishTest(MODE_WRITE);
		shutdown(true);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.d("sdtester", "onResume");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.d("sdtester", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
    	Log.d("sdtester","onResume"); 
    	super.onResume();
	}

	@Override
	protected void onStart() {
		Log.d("sdtester", "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d("sdtester", "onStop");
		super.onStop();
	}
	
    public void onSettingsButton(View view)
    {
    	// Marks the stop as the user's own before shutdown, so finishTest and the saved flag
    	// record it that way.
    	userQuit=true;
    	if (currentOp != MODE_PAUSE)	
    		Toast.makeText(this, "Stopping  active test...", Toast.LENGTH_LONG).show();
		shutdown(true);
		startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
		finish();
    }
    
    public void onResultsButton(View view)
    {
		startActivity(new Intent(getApplicationContext(), ResultsBrowser.class)); 
    }
    
    public void onExitButton(View view)
    {
    	// finish runs even on a repeated press; the toast only says that shutdown is already
    	// underway.
    	userQuit=true;
    	if (shuttingDown)
    		 Toast.makeText(this, "Still shutting down, please be patient...", Toast.LENGTH_LONG).show();
    	else
    		shutdown(false);
		finish();
    }

}
