// The SD card's stand-in: the card is a device, so tests mount a small tmpfs volume of its own
// (as root) where the app's external storage lies, and unmount it after. The volume gives the
// card's own total and free space and the real "no space" error when it fills.
package alan.sdcardsize;

import android.content.Context;

import java.io.File;

class SdCardStandIn {
    /**
     * The mount point: the external storage root, above the app's folder. Tests put other files
     * here to take up space on the card.
     */
    final File root;

    /** Mounts a volume of sizeKb at root, the card's root folder */
    SdCardStandIn(File root, int sizeKb) throws Exception {
        this.root = root;
        root.mkdirs();
        // The size option is in KB, so insert(context, 4096) gives a 4 MB volume.
        run("mount", "-t", "tmpfs", "-o", "size=" + sizeKb + "k", "tmpfs", root.getPath());
    }

    /** Inserts a card of sizeKb as the app's external storage, with the app's folder on it */
    static SdCardStandIn insert(Context context, int sizeKb) throws Exception {
        String folder = context.getExternalFilesDir(null).getPath();
        // Cuts the files folder's path at "/Android/" to get the storage root. For
        // ".../Android/data/…/files", the volume is mounted at "...".
        SdCardStandIn card = new SdCardStandIn(new File(folder.substring(0, folder.indexOf("/Android/"))), sizeKb);
        // The fresh volume hides what was under root, so the app's folder is made again on it.
        new File(folder).mkdirs();
        return card;
    }

    /** Makes the card read-only, as a failing card does */
    void lock() throws Exception {
        // After this, writes to the card fail with an OS error.
        run("mount", "-o", "remount,ro", root.getPath());
    }

    /** Unmounts the card at once, even while a file on it is still open */
    void remove() throws Exception {
        // -l detaches the mount even if a file is still open. Whatever is mounted last at root is
        // the one removed.
        run("umount", "-l", root.getPath());
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        // inheritIO sends the command's output to the test's own output. A non-zero exit fails the
        // test with the command line in the message.
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + " failed");
    }
}
