/*
 * Holds one entry of payback history: a millisecond timestamp and its detail text.
 */
package com.obnovan.MiaAndroid.models;

public class PaybackHistoryItem {

    public long timestampInMillis;
    public String detail;

    public PaybackHistoryItem(long timestampInMillis, String detail) {
        this.timestampInMillis = timestampInMillis;
        this.detail = detail;
    }
}
