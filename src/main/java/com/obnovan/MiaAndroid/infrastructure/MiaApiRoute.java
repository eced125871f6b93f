/*
 * Lists the server API endpoints, each pairing a numeric id with a request path; MiaApiHelper and
 * MiaApiService receive them as a MiaApiRoute. Ids are grouped by hundreds per path section: user
 * calls use 1 to 8, mobile 101, order 201 to 213, bank account 301 to 305, and so on up to feed at
 * 1201.
 */
package com.obnovan.MiaAndroid.infrastructure;

public enum MiaApiRoute {

    /**
     * UNKNOWN has id 0 and a route that is not a path.
     */
    UNKNOWN(0, "UNKNOWN"),
    USER_REGISTER(1, "/api/user/register"),
    USER_LOGIN(2, "/api/user/login"),
    USER_LOGOUT(3, "/api/user/logout"),
    USER_FORGET_PASSWORD(4, "/api/user/forgetPassword"),
    USER_VERIFY_IDENTITY(5, "/api/user/verifyIdentity"),
    USER_SYNC_CONTACTS(6, "/api/user/syncContacts"),
    USER_MODIFY_PASSWORD(7, "/api/user/modifyPassword"),
    USER_REFRESH_TOKEN(8, "/api/user/refreshToken"),
    MOBILE_SEND_VERIFICATION(101, "/api/mobile/sendVerification"),
    ORDER_CREATE(201, "/api/order/create"),
    ORDER_UPDATE(202, "/api/order/update"),
    ORDER_CANCEL(203, "/api/order/cancel"),
    ORDER_SEND(204, "/api/order/send"),
    ORDER_BORROW(205, "/api/order/borrow"),
    ORDER_INVEST(206, "/api/order/invest"),
    ORDER_FUND_INIT(207, "/api/order/fundInit"),
    ORDER_WITHDRAW_INIT(208, "/api/order/withdrawInit"),
    ORDER_PAYBACK_INIT(209, "/api/order/paybackInit"),
    ORDER_FETCH(210, "/api/order/fetch"),
    ORDER_RELATE(211, "/api/order/relate"),
    ORDER_PAY_SEND_SMS(212, "/api/order/paySendSms"),
    ORDER_PAY_VERIFY_SMS(213, "/api/order/payVerifySms"),
    BANK_ACCOUNT_BIND_CARD_INIT(301, "/api/bankAccount/bindCardInit"),
    BANK_ACCOUNT_BIND_CARD_SEND_SMS(302, "/api/bankAccount/bindCardSendSms"),
    BANK_ACCOUNT_BIND_CARD_VERIFY_SMS(303, "/api/bankAccount/bindCardVerifySms"),
    BANK_ACCOUNT_UNBIND_CARD(304, "/api/bankAccount/unbindCard"),
    BANK_ACCOUNT_FETCH(305, "/api/bankAccount/fetch"),
    IMAGE_FETCH_TOKEN(401, "/api/image/fetchToken"),
    IMAGE_BIND_ORDER(402, "/api/image/bindOrder"),
    COMMENT_CREATE(501, "/api/comment/create"),
    COMMENT_FETCH(502, "/api/comment/fetch"),
    COMMENT_DELETE(503, "/api/comment/delete"),
    LIKE_CREATE(601, "/api/like/create"),
    LIKE_FETCH(602, "/api/like/fetch"),
    FEEDBACK_CREATE(701, "/api/feedback/create"),
    CONFIG_FETCH(801, "/api/config/fetch"),
    NOTIFICATION_FETCH(901, "/api/notification/fetch"),
    NOTIFICATION_FETCH_UNREAD_COUNT(902, "/api/notification/fetchUnreadCount"),
    NOTIFICATION_UPDATE_STATUS(903, "/api/notification/updateStatus"),
    GETUI_INIT(1001, "/api/getui/init"),
    PROFILE_FETCH(1101, "/api/profile/fetch"),
    PROFILE_UPDATE(1102, "/api/profile/update"),
    FEED_LIST(1201, "/api/feed/list"),

    /**
     * The lone semicolon ends the constant list, so a new route can be added above it with a
     * trailing comma like the others.
     */
    ;

    /**
     * Public and not final, so the values can be read directly, as the logging in MiaApiHelper
     * does with route.
     */
    public String route;
    public int id;

    MiaApiRoute(int id, String route) {
        this.id = id;
        this.route = route;
    }


}
