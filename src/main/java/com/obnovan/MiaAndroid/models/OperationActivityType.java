/*
 * Kinds of operation activity, web page or app page, resolved from their constant names.
 */
package com.obnovan.MiaAndroid.models;

import com.obnovan.MiaAndroid.infrastructure.Logger;

public enum OperationActivityType {

    WebPage("网页活动"), AppPage("App页面");

    private String description;

    OperationActivityType(String description) {
        this.description = description;
    }

    /**
     * The match is exact and case-sensitive on the constant name; anything else, including null,
     * is logged and falls back to AppPage.
     */
    public static OperationActivityType fromName(String name) {
        for(OperationActivityType t: OperationActivityType.values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        Logger.getLogger().e("非法活动类型: " + name + ". 使用默认类型 " + OperationActivityType.AppPage.name());
        return OperationActivityType.AppPage;
    }
}
