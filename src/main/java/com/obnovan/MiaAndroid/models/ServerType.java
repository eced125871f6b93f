/*
 * Lists three server choices; toString returns the Chinese description, so showing a constant
 * shows its label and not its name.
 */
package com.obnovan.MiaAndroid.models;

public enum ServerType {
    TEST_SERVER("测试服务器"),
    PROD_SERVER("生产服务器"),
    CUSTOM_IP("指定服务器");

    private String description;

    private ServerType(final String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
