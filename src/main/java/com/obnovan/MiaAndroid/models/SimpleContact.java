/*
 * Holds a contact's name and mobile number as two public, mutable fields.
 */
package com.obnovan.MiaAndroid.models;

public class SimpleContact {
    public String name;
    public String mobile;

    public SimpleContact(final String name, final String mobile) {
        this.name = name;
        this.mobile = mobile;
    }
}
