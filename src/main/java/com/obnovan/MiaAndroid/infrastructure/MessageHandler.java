/*
 * Requires implementers to provide setMessageHandler, which BindServiceActivity leaves to
 * subclasses.
 */
package com.obnovan.MiaAndroid.infrastructure;

public interface MessageHandler {

    public void setMessageHandler();
}
