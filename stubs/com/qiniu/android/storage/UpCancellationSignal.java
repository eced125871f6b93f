// Stand-in for the Qiniu upload SDK (its real SDK dials its maker's fixed public IP addresses,
// which can't be used here).
package com.qiniu.android.storage;

/**
 * Asked before an upload starts; true skips it.
 */
public interface UpCancellationSignal {
    boolean isCancelled();
}
