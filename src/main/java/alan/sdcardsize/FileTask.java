package alan.sdcardsize;

import android.os.AsyncTask;

/** Base class of the background file operations, which report back to TestActivity */
abstract public class FileTask  extends AsyncTask<Void, Void, Void> {

	public abstract String getDescription();
	
    /**
     * requestStop sets this on the main thread while doInBackground polls it.
     */
    volatile public boolean cancelled = false;
    void requestStop() {
    	this.cancelled=true;
    }
    /** Starts the task and returns it */
    FileTask start() {
    	super.execute();
		return this;
    }
    
    
}
