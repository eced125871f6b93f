/*
 * Adds order id, title, text and an int badge to GetuiPayload.
 */
package com.obnovan.MiaAndroid.models;

public class GetuiOrderEventPayload extends GetuiPayload {
    public String orderId;
    public String title;
    public String text;
    public int badge;
}
