/*
 * Repayment methods keyed by one-letter server codes, shown through their descriptions.
 */
package com.obnovan.MiaAndroid.models;

import java.util.ArrayList;

public enum PaybackMethodType {
    LUMP_SUM("L", "到期还本付息"),
    EQUAL_PRINCIPAL_AND_INTEREST("I", "等额本息"),
    EQUAL_PRINCIPAL("P", "等额本金");

    public String charCode;
    public String description;

    PaybackMethodType(String charCode, String description) {
        this.charCode = charCode;
        this.description = description;
    }

    /**
     * Returns null for an unmatched or null code.
     */
    public static PaybackMethodType fromCharCode(String charCode) {
        for(PaybackMethodType t: PaybackMethodType.values()) {
            if (t.charCode.equals(charCode)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call holding only LUMP_SUM, so the other two methods are never
     * offered through it.
     */
    public static ArrayList<PaybackMethodType> getSupportedTypes() {
        ArrayList<PaybackMethodType> supportedTypes = new ArrayList<>();
        supportedTypes.add(LUMP_SUM);
        return supportedTypes;
    }

    @Override
    public String toString() {
        return description;
    }

}
