// Stand-in for the Qiniu upload SDK (its real SDK dials its maker's fixed public IP addresses,
// which can't be used here).
package com.qiniu.android.storage.persistent;

import com.qiniu.android.storage.Recorder;

import java.io.File;
import java.io.IOException;

/**
 * A Recorder in a folder, made if missing; IOException when the folder can't be had.
 */
public class FileRecorder implements Recorder {

    public FileRecorder(String directory) throws IOException {
        File folder = new File(directory);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create folder " + directory);
        }
    }
}
