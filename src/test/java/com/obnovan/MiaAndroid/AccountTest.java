package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.activities.UserLoginActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.utilities.LocalStorageUtils;

import org.junit.Test;

public class AccountTest extends ServerTestBase {

    @Test
    public void customServerChoiceIsRememberedAndLoginReachesMainPage() {
        state.createVerifiedUser("13800000001", "secret1", "张三", "110101199001011234");
        Activity main = logIn("13800000001", "secret1");
        assertTrue(main instanceof MainPageActivity);
        assertEquals("http://127.0.0.1:" + server.getPort(), MiaApplication.miaHome.toString());
        assertEquals(2, LocalStorageUtils.getIntFromSharedPreferences(main, "serverType", 0));
        assertEquals("127.0.0.1:" + server.getPort(),
                LocalStorageUtils.getStringFromSharedPreferences(main, "customIp", ""));
    }
}
