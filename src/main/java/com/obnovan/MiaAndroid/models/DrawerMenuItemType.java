/*
 * Drawer menu entries, each with an int code from 1 to 6 and a Chinese title. toString returns the
 * title, so showing the constant directly displays that text.
 */
package com.obnovan.MiaAndroid.models;

public enum DrawerMenuItemType {
    NOTIFICATION_CENTER(1, "消息中心"),
    MY_LOANS(2, "我的借贷"),
    SETTINGS(3, "系统设置"),
    FEEDBACK(4, "反馈意见"),
    DEVELOPER(5, "测试功能"),
    PROFILE(6, "个人主页");

    private final int type;
    private String title;

    DrawerMenuItemType(int type, String title) {
        this.type = type;
        this.title = title;
    }

    /**
     * Instance method, so it needs an existing constant to call; it scans values() by code and
     * returns null when none matches, such as 7.
     */
    public DrawerMenuItemType fromInt(int type) {
        for (DrawerMenuItemType e : values()) {
            if (e.getType() == type) {
                return e;
            }
        }
        return null;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return title;
    }
}
