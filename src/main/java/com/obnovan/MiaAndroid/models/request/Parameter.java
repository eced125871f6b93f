/*
 * Holds a key and a value of any type. toString turns the value into text with String.valueOf and
 * URL-encodes both sides as UTF-8, so a null value becomes the text "null" and spaces become '+'.
 * Example: key "a b" with value 1 gives "a+b=1".
 */
package com.obnovan.MiaAndroid.models.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One request parameter. toString gives the URL-encoded "key=value" of a query string.
 */
public class Parameter {
    public String key;
    public Object value;

    public Parameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Parameter(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        try {
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run.
            throw new RuntimeException(e);
        }
    }
}
