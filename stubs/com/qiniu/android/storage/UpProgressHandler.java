// Stand-in for the Qiniu upload SDK (its real SDK dials its maker's fixed public IP addresses,
// which can't be used here).
package com.qiniu.android.storage;

/**
 * Told how far an upload has got, 0.0 to 1.0, on the main thread.
 */
public interface UpProgressHandler {
    void progress(String key, double percent);
}
