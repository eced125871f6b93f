/*
 * Maps a one-letter verification code to VERIFIED or UNVERIFIED.
 */
package com.obnovan.MiaAndroid.models;

public enum UserVerificationType {
    VERIFIED("V", "verified user"),
    UNVERIFIED("U", "unverified user");

    public String charCode;
    public String description;

    private UserVerificationType(final String charCode, final String description) {
        this.charCode = charCode;
        this.description = description;
    }

    public static UserVerificationType fromCharCode(final String charCode) {
        // Only "V" gives VERIFIED, and any other code, such as "U" or "X", gives UNVERIFIED. A
        // null argument throws NullPointerException.
        if (charCode.equals(VERIFIED.charCode)) {
            return VERIFIED;
        } else {
            return UNVERIFIED;
        }
    }

    @Override
    public String toString() {
        return "" + description;
    }
}
