package com.tortalia.smbjr;

import android.app.Activity;
import android.os.FileObserver;

import java.io.File;

/**
 * Watches the watch's drop folder and reports, on the main thread, each file written into it
 * (closed after writing, as a finished adb push, or moved in).
 */
class RomInbox {
    interface Listener {
        void onFile(File f);
    }

    final File dir;
    final FileObserver observer;
    private volatile boolean watching;

    @SuppressWarnings("deprecation") // FileObserver(File, int) needs API 29
    RomInbox(Activity a, File dir, Listener l) {
        this.dir = dir;
        observer = new FileObserver(dir.getPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int event, String name) {
                if(watching && name != null) a.runOnUiThread(() -> l.onFile(new File(dir, name)));
            }
        };
    }

    void start() { watching = true; observer.startWatching(); }

    /** Nothing is reported after this, not even an event already on its way. */
    void stop() { watching = false; observer.stopWatching(); }

    /** The drop folder is the app's own and needs no runtime permission, so none is asked. */
    void onRequestPermissionsResult(int req, String[] perms, int[] results) {}
}
