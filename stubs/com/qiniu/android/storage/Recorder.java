// Stand-in for the Qiniu upload SDK (its real SDK dials its maker's fixed public IP addresses,
// which can't be used here).
package com.qiniu.android.storage;

/**
 * Where resumable-upload records would be kept. The stand-in sends each upload in one request, so
 * it records nothing.
 */
public interface Recorder {
}
