/*
 * Gathers fixed keys and values used across the app: intent extra names, local storage key names,
 * a logout broadcast action, date patterns, a camera request code, a floating-point tolerance and
 * third-party app identifiers. Nothing here is computed, and every value must match whatever reads
 * or writes it elsewhere.
 */
package com.obnovan.MiaAndroid.infrastructure;

public class Constants {
    public static final double EPSILON = 0.000001;

    public static final int APPLICATION_REQUEST_CODE_CAMERA = 100;

    /**
     * Intent extra keys. Sender and receiver must use the identical string, and the mixed
     * MiaAndroid/ObnovanAndroid prefixes are part of the key.
     */
    public static final String INTENT_KEY_NEW_LOAN_REQUEST = "com.obnovan.MiaAndroid.NewLoanRequest";
    public static final String INTENT_KEY_IOU_CONTRACT_VERSION = "com.obnovan.ObnovanAndroid.IouContractVersion";
    public static final String INTENT_KEY_USER_ID = "com.obnovan.ObnovanAndroid.UserId";
    public static final String INTENT_KEY_LOAN_REQUEST_ID = "com.obnovan.MiaAndroid.LoanRequestId";
    public static final String INTENT_KEY_LOAN_REQUEST_POSITION = "com.obnovan.MiaAndroid.LoanRequestPosition";
    public static final String INTENT_KEY_LOAN_REQUEST = "com.obnovan.MiaAndroid.LoanCard";
    public static final String INTENT_KEY_BANK_ACCOUNT = "com.obnovan.MiaAndroid.BankAccount";
    public static final String INTENT_KEY_OPERATION_ACTIVITY = "com.obnovan.MiaAndroid.OperationActivity";
    public static final String INTENT_KEY_LOAN_DETAIL_SHOW_SHARE_DIALOG = "com.obnovan.MiaAndroid.LoanDetailShowShareDialog";
    public static final String INTENT_KEY_COMMENTS = "com.obnovan.ObnovanAndroid.Comments";
    public static final String INTENT_KEY_PAY_AMOUNT = "com.obnovan.ObnovanAndroid.PayAmount";
    public static final String INTENT_KEY_CONTACTS = "com.obnovan.MiaAndroid.Contacts";
    public static final String INTENT_KEY_URI_STRINGS = "com.obnovan.ObnovanAndroid.UriStrings";

    /**
     * Keys for passing profile data and edit positions between screens; the string values of the
     * two CHANGE_TO keys do not follow their constant names, so match on the string.
     */
    public static final String INTENT_KEY_PROFILE_DATA_LIST = "com.obnovan.MiaAndroid.profileDataList";
    public static final String INTENT_KEY_PROFILE_KEY_TYPE = "com.obnovan.MiaAndroid.profileKeyType";
    public static final String INTENT_KEY_PROFILE_CHANGING_ITEM_CURRENT_INDEX = "com.obnovan.MiaAndroid.profileChangingItemCurrentIndex";
    public static final String INTENT_KEY_PROFILE_CHANGE_TO_CONTENT = "com.obnovan.MiaAndroid.editProfileModifyInfo";
    public static final String INTENT_KEY_PROFILE_CHANGE_TO_POSITION = "com.obnovan.MiaAndroid.editProfileModifyPosition";
    public static final String INTENT_KEY_SELECTED_PHOTOS_URI = "com.obnovan.MiaAndroid.resources.selectedPhotosUri";
    public static final String INTENT_KEY_CHANGING_ITEM_CONTENT = "com.obnovan.MiaAndroid.changingItemContent";

    /**
     * Names under which values are saved locally; renaming one leaves values saved under the old
     * name unread.
     */
    public static final String LOCAL_STORAGE_KEY_SERVER_TYPE = "serverType";
    public static final String LOCAL_STORAGE_KEY_CUSTOM_IP = "customIp";
    public static final String LOCAL_STORAGE_KEY_USER_MOBILE = "userMobile";

    /**
     * Action string for the logout broadcast; senders and receivers must use the same value.
     */
    public static final String INTENT_KEY_BROADCAST_LOGOUT = "com.obnovan.ObnovanAndroid.ACTION_LOGOUT";

    /**
     * Four-digit year, then two-digit month and day, joined by hyphens.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Adds Chinese year, month and day markers and a 24-hour hour:minute time.
     */
    public static final String DATE_TIME_FORMAT = "yyyy年MM月dd日 HH:mm";

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
}
