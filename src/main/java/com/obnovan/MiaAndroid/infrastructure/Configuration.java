/*
 * Holds app-wide settings. Fixed client constants sit beside server-provided limits, which stay at
 * -1 (or an empty string) until fromServer copies them from a ConfigResponse. Code that reads the
 * server values before fromServer runs gets those defaults. Because the fields are plain mutable
 * statics, every later call's values are seen everywhere.
 */
package com.obnovan.MiaAndroid.infrastructure;

import com.obnovan.MiaAndroid.models.response.ConfigResponse;

public class Configuration {
    public static final String MIA_URL_TEST = "http://test.app.example";
    public static final String MIA_URL_PROD = "https://app.example";
    public static final String QINIU_URL_PROD = "http://cdn-prod.example";
    public static final String QINIU_URL_TEST = "http://cdn-test.example";
    public static final String QINIU_URL_DEV = "http://cdn-dev.example";
    public static final String CUSTOMER_SERVICE_TEL = "400-000-0000";

    public static final String platFormType = "Android";
    public static final int MAX_WECHAT_SHARE_PHOTO_SIZE = 10 * 1024;
    /**
     * Height divided by width: a width of 400 gives a height of 300 here, and 200 with the 0.5
     * ratio below.
     */
    public static final double LOAN_PICTURE_HEIGHT_WIDTH_RATIO = 0.75;
    public static final double OPERATION_PICTURE_HEIGHT_WIDTH_RATIO = 0.5;
    public static final int MOBILE_NUMBER_LENGTH = 11;
    public static final int VERIFICATION_CODE_LENGTH = 6;
    public static final int MAX_FEEDBACK_LENGTH = 200;
    public static final int MIN_BANK_CARD_LENGTH = 16;
    public static final int MAX_BANK_CARD_LENGTH = 20;
    /**
     * 60,000 ms in total; at the 1,000 ms tick below this gives 60 ticks.
     */
    public static final int BUTTON_TOTAL_WAIT_TIME_MILLIS = 1 * 60 * 1000;
    public static final int BUTTON_TICK_INTERVAL_MILLIS = 1 * 1000;



    // values from server
    public static String SUPPORT_MIN_VERSION = "";
    public static int PASSWORD_MIN_LENGTH = -1;
    public static int DAYS_TO_REMIND = -1;
    public static int MIN_LOAN_DURATION = -1;
    public static int FUND_RAISING_DAYS = -1;
    public static int MIN_FUND_AMOUNT = -1;
    public static int MAX_WORD_COUNT = -1;
    public static int MAX_LOAN_AMOUNT = -1;
    public static double MAX_YEARLY_INTEREST = -1;
    public static int MAX_NUMBER_OF_PHOTOS = -1;
    public static int MAX_COMMENT_LENGTH = -1;
    public static long MIN_REFRESH_TOKEN_INTERVAL = -1;

    public static void fromServer(ConfigResponse config) {
        SUPPORT_MIN_VERSION = config.platformSupportMinVersion;
        PASSWORD_MIN_LENGTH = config.userPasswordLengthMinChars;
        DAYS_TO_REMIND = config.orderPaybackRemindAheadDefaultDays;
        MIN_LOAN_DURATION = config.orderLifetimeMinDays;
        FUND_RAISING_DAYS = config.orderFundRaiseDefaultDays;
        // intValue truncates toward zero, so 99.9 becomes 99; the same applies to MAX_LOAN_AMOUNT.
        MIN_FUND_AMOUNT = Double.valueOf(config.orderPerFundAmountMinYuan).intValue();
        MAX_WORD_COUNT = config.orderDescriptionMaxWords;
        MAX_LOAN_AMOUNT = Double.valueOf(config.orderRequestAmountMaxYuan).intValue();
        // Converts a fraction to a percentage, e.g. 0.24 becomes 24.0.
        MAX_YEARLY_INTEREST = Double.valueOf(config.orderMaxRate) * 100;
        MAX_NUMBER_OF_PHOTOS = config.imageSupportPerOrderMaxCount;
        MAX_COMMENT_LENGTH = config.commentContentMaxWords;
        // Minutes to milliseconds: 30 becomes 1,800,000.
        MIN_REFRESH_TOKEN_INTERVAL = config.tokenRefreshIntervalMinMinutes.intValue() * 60 * 1000;
    }
}
