/*
 * Pairs a drawable icon id and a DrawerMenuItemType with an int additionalInfo; holds no logic.
 */
package com.obnovan.MiaAndroid.models;

public class DrawerMenuItem {
    public int iconId;
    public DrawerMenuItemType type;
    public int additionalInfo;

    public DrawerMenuItem(int iconId, DrawerMenuItemType type, int additionalInfo) {
        this.iconId = iconId;
        this.type = type;
        this.additionalInfo = additionalInfo;
    }
}
