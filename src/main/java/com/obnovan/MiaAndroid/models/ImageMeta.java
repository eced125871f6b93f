/*
 * Serializable holder of an image file name, width, height and a default flag.
 */
package com.obnovan.MiaAndroid.models;

import java.io.Serializable;

public class ImageMeta implements Serializable {
    public String fileName;
    public int width;
    public int height;
    public boolean isDefault;
}
