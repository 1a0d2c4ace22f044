package alan.sdcardsize;

import java.io.File;

public class FileCountTask extends FileTask {
    public int fileCount=0;
    public long totalSize = 0;
    public String path;
    public Exception error;

    public FileCountTask() {
    }

    public String getDescription() {
        return "Finding file #"+this.fileCount ;
    }

	@Override
	protected Void doInBackground(Void... arg0) {
		totalSize = 0;
		// A null listing fails on flist.length inside the try, which sets error.
		File[] flist = new File(path).listFiles();
		try {
			for (int i = 0; i < flist.length; i++) {
				if (cancelled)
					return null;
				totalSize += flist[i].length();
			}
			fileCount = flist.length;	// assigned after the loop, this is so we either recieve all if completed succesfully, or none if it fails.
		} catch (Exception e) {
			error=e;
		}
		return null;
	}    
	
    protected void onPostExecute(Void v) {
    	if (cancelled)
    		return;
    	// Runs on the main thread. A stopped count doesn't report back.
    	TestActivity.activeInstance.onFileCountFinished(this);
    }	
}
