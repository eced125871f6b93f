/*
 * Holds the integer result code 1 used for the SMS-sent activity result.
 */
package com.obnovan.MiaAndroid.models;

public class ActivityResultCode {
    public static final int SMS_SENT = 1;
}
