/*
 * Reads identifiers and address-book data from the device. getDeviceId and getDeviceInfo each ask
 * TelephonyManager for the device id and fall back when it is missing: the first to a random UUID,
 * the second to the Wi-Fi MAC address and then the Android ID. The two contact readers run the
 * same query over phone-number rows and differ only in the object built per row. Both skip rows
 * without a number and close the cursor in every case. On any exception they log it, show an alert
 * and return what was collected so far.
 */
package com.obnovan.MiaAndroid.infrastructure;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obnovan.MiaAndroid.models.Contact;
import com.obnovan.MiaAndroid.models.SimpleContact;
import com.obnovan.MiaAndroid.utilities.PinYin;
import com.obnovan.MiaAndroid.utilities.UnicodeGBK2Alpha;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Column order here fixes the three index constants below; reordering one requires reordering
     * the other.
     */
    private static final String[] PHONES_PROJECTION = new String[]{
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    private static final int PHONES_CONTACT_ID_INDEX = 0;
    private static final int PHONES_DISPLAY_NAME_INDEX = 1;
    private static final int PHONES_NUMBER_INDEX = 2;

    private static final String UUID_PREFIX = "android:";

    /**
     * A new UUID is generated on every call that finds no telephony id, so that fallback differs
     * between calls unless the caller stores the first result.
     */
    public static String getDeviceId(Activity activity) {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String telephonyDeviceId = telephonyManager.getDeviceId();
        if (telephonyDeviceId == null || telephonyDeviceId.isEmpty()) {
            return UUID_PREFIX + UUID.randomUUID().toString();
        } else {
            return telephonyDeviceId;
        }
    }

    /**
     * Returns a JSON string with mac and device_id; any exception is printed and yields null.
     */
    public static String getDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Activity.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);

            // TextUtils.isEmpty covers both null and empty strings, so each fallback runs only
            // when the previous source gave nothing.
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ArrayList<Contact> getPhoneContacts(Context context) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        ContentResolver resolver = context.getContentResolver();
        Cursor phoneCursor = null;
        try {
            // Each row of the phone table is one number, so a contact with several numbers yields
            // several entries.
            phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                    if (TextUtils.isEmpty(phoneNumber)) {
                        continue;
                    }
                    Long contactId = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);
                    String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
                    String acronym = UnicodeGBK2Alpha.getSimpleCharsOfStringByTrim(contactName);
                    String pinyin = PinYin.getPinYin(contactName);
                    // 97 to 122 are ASCII a to z. An empty acronym, or one not starting with a
                    // lowercase letter, is prefixed with '#', so "Ab" becomes "#Ab" and "3x"
                    // becomes "#3x".
                    if (acronym.isEmpty() || acronym.charAt(0) < 97 || acronym.charAt(0) > 122) {
                        acronym = "#" + acronym;
                    }
                    contacts.add(new Contact(contactId, contactName, acronym, pinyin, phoneNumber, false));
                }
            }
        } catch (Exception e) {
            Logger.getLogger().e(e.toString());
            MiaCommon.showAlertDialog("获取联系人出错，请确保权限被允许", context);
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
        return contacts;
    }

    /**
     * Same scan as getPhoneContacts but keeps only name and number, with no acronym or pinyin
     * work.
     */
    public static ArrayList<SimpleContact> getPhoneSimpleContacts(Context context) {
        ArrayList<SimpleContact> contacts = new ArrayList<SimpleContact>();
        ContentResolver resolver = context.getContentResolver();
        Cursor phoneCursor = null;
        try {
            phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                    if (TextUtils.isEmpty(phoneNumber)) {
                        continue;
                    }
                    String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
                    contacts.add(new SimpleContact(contactName, phoneNumber));
                }
            }
        } catch (Exception e) {
            Logger.getLogger().e(e.toString());
            MiaCommon.showAlertDialog("获取联系人出错，请确保权限被允许", context);
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
        return contacts;
    }
}
