/*
 * Holds the string keys for request parameters, grouped by feature and by endpoint. Many constants
 * share one string: "orderId", for example, appears in the fetch, update, send, cancel, pay, fund,
 * withdraw, payback, comment, like and image groups. Each endpoint therefore has its own name even
 * when the key on the wire is the same, and editing one constant changes only the requests that
 * use it.
 */
package com.obnovan.MiaAndroid.models.request;

/**
 * API 参数名常量类
 */
public class ApiParamName {

    // GeTui
    public static final String GETUI_INIT_CLIENT_ID = "clientId";
    /**
     * The same "deviceToken" string is repeated as separate constants in the register, login and
     * forget-password groups.
     */
    public static final String GETUI_INIT_DEVICE_TOKEN = "deviceToken";

    // profile
    public static final String PROFILE_FETCH_USER_ID = "userId";

    public static final String PROFILE_UPDATE_KEY = "key";
    /**
     * Both go into one ObnovanRequest, where toJsonObject writes them as two sibling top-level
     * entries.
     */
    public static final String PROFILE_UPDATE_VALUE = "value";

    // notification
    public static final String NOTIFICATION_UPDATE_NOTIFICATION_IDS = "notificationIds";

    // bank account
    public static final String BANK_ACCOUNT_BIND_CARD_MOBILE_NUMBER = "mobileNumber";
    public static final String BANK_ACCOUNT_BIND_CARD_VERIFICATION_CODE = "verificationCode";
    public static final String BANK_ACCOUNT_BIND_CARD_ACCOUNT_NUMBER = "accountNumber";
    public static final String BANK_ACCOUNT_BIND_CARD_BANK_CODE = "bankCode";
    /**
     * "accountId" is also the key for fund, withdraw and payback, each under its own constant.
     */
    public static final String BANK_ACCOUNT_UNBIND_CARD_ACCOUNT_ID = "accountId";

    // order
    public static final String ORDER_FETCH_ORDER_ID = "orderId";

    // create order
    public static final String ORDER_CREATE_AMOUNT = "amount";
    /**
     * The create and update groups use the same strings for amount, payback method, payback time,
     * rate and description, so an update request differs on the wire only by the added "orderId".
     */
    public static final String ORDER_CREATE_PAYBACK_METHOD = "paybackMethod";
    public static final String ORDER_CREATE_PAY_BACK_TIME = "paybackTime";
    public static final String ORDER_CREATE_RATE = "rate";
    public static final String ORDER_CREATE_DESCRIPTION = "description";

    // update order
    public static final String ORDER_UPDATE_ORDER_ID = "orderId";
    public static final String ORDER_UPDATE_AMOUNT = "amount";
    public static final String ORDER_UPDATE_PAY_BACK_TIME = "paybackTime";
    public static final String ORDER_UPDATE_PAY_BACK_METHOD = "paybackMethod";
    public static final String ORDER_UPDATE_RATE = "rate";
    public static final String ORDER_UPDATE_DESCRIPTION = "description";

    // send order
    public static final String ORDER_SEND_ORDER_ID = "orderId";
    /**
     * A List value here is sent as a JSON array by ObnovanRequest.toJsonObject.
     */
    public static final String ORDER_SEND_CONTACTS = "contacts";

    // cancel order
    public static final String ORDER_CANCEL_ORDER_ID = "orderId";

    // pay order
    public static final String ORDER_PAY_SEND_SMS_ORDER_ID = "orderId";
    public static final String ORDER_PAY_SEND_SMS_PAYMENT_SESSION_ID = "paymentSessionId";

    public static final String ORDER_PAY_VERIFY_SMS_ORDER_ID = "orderId";
    /**
     * The verify step repeats the send step's two keys and adds "verificationCode".
     */
    public static final String ORDER_PAY_VERIFY_SMS_PAYMENT_SESSION_ID = "paymentSessionId";
    public static final String ORDER_PAY_VERIFY_SMS_PAYMENT_VERIFICATION_CODE = "verificationCode";

    // fund order
    public static final String ORDER_FUND_ORDER_ID = "orderId";
    /**
     * A Number passed for amount is written as a JSON number, while a String is written as a JSON
     * string, so the Java type of the value decides the encoding.
     */
    public static final String ORDER_FUND_AMOUNT = "amount";
    public static final String ORDER_FUND_ACCOUNT_ID = "accountId";
    public static final String ORDER_FUND_VERIFICATION_CODE = "verificationCode";

    // withdraw order
    public static final String ORDER_WITHDRAW_ORDER_ID = "orderId";
    public static final String ORDER_WITHDRAW_ACCOUNT_ID = "accountId";
    /**
     * Withdraw has no amount key, unlike fund and payback.
     */
    public static final String ORDER_WITHDRAW_VERIFICATION_CODE = "verificationCode";

    // payback order
    public static final String ORDER_PAYBACK_ORDER_ID = "orderId";
    public static final String ORDER_PAYBACK_ACCOUNT_ID = "accountId";
    public static final String ORDER_PAYBACK_AMOUNT = "amount";
    /**
     * Payback is the only group that has "lenderId".
     */
    public static final String ORDER_PAYBACK_LENDER_ID = "lenderId";

    // mobile
    public static final String MOBILE_SEND_VERIFICATION_MOBILE_NUMBER = "mobileNumber";
    public static final String MOBILE_SEND_VERIFICATION_VERIFICATION_PURPOSE =
            "verificationPurpose";

    // user
    public static final String USER_SYNC_CONTACTS_CONTACTS = "contacts";

    // user register
    public static final String USER_REGISTER_MOBILE_NUMBER = "mobileNumber";
    /**
     * Register and forget-password use the same four strings; login uses the same strings without
     * "verificationCode".
     */
    public static final String USER_REGISTER_VERIFICATION_CODE = "verificationCode";
    public static final String USER_REGISTER_PASSWORD = "password";
    public static final String USER_REGISTER_DEVICE_TOKEN = "deviceToken";

    // user login
    public static final String USER_LOGIN_MOBILE_NUMBER = "mobileNumber";
    public static final String USER_LOGIN_PASSWORD = "password";
    public static final String USER_LOGIN_DEVICE_TOKEN = "deviceToken";

    public static final String USER_LOGOUT_MOBILE_NUMBER = "mobileNumber";

    // user forget password
    public static final String USER_FORGET_PASSWORD_MOBILE_NUMBER = "mobileNumber";
    public static final String USER_FORGET_PASSWORD_VERIFICATION_CODE = "verificationCode";
    public static final String USER_FORGET_PASSWORD_PASSWORD = "password";
    public static final String USER_FORGET_PASSWORD_DEVICE_TOKEN = "deviceToken";

    // user modify password
    public static final String USER_MODIFY_PASSWORD_OLD_PASSWORD = "oldPassword";
    public static final String USER_MODIFY_PASSWORD_NEW_PASSWORD = "newPassword";

    // user verify identity
    public static final String USER_VERIFY_IDENTITY_USER_NAME = "userName";
    public static final String USER_VERIFY_IDENTITY_IDENTITY_NUMBER = "identityNumber";

    // comment
    public static final String COMMENT_FETCH_ORDER_ID = "orderId";

    // comment create
    public static final String COMMENT_CREATE_ORDER_ID = "orderId";
    public static final String COMMENT_CREATE_REPLY_COMMENT_ID = "replyCommentId";
    public static final String COMMENT_CREATE_CONTENT = "content";
    /**
     * A Boolean value is written as JSON true or false, whereas the String "true" would arrive as
     * a JSON string.
     */
    public static final String COMMENT_CREATE_IS_ANONYMOUS = "isAnonymous";

    // delete comment
    public static final String COMMENT_DELETE_COMMENT_ID = "commentId";

    // like create
    public static final String LIKE_CREATE_ORDER_ID = "orderId";

    // feedback
    public static final String FEEDBACK_CREATE_CONTENT = "content";
    public static final String FEEDBACK_CREATE_MIA_VERSION = "miaVersion";

    // 发送图片元信息
    public static final String IMAGE_BIND_ORDER_ORDER_ID = "orderId";
    /**
     * As with the contacts keys, a List value here becomes a JSON array through Gson in
     * toJsonObject.
     */
    public static final String IMAGE_BIND_ORDER_IMAGE_METAS = "imageMetas";

    //config
    public static final String CONFIG_FETCH_PLATFORM = "platform";

}
