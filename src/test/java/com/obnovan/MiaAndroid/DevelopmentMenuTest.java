/*
 * Drives the developer menu as a logged-in verified user and checks ObnovanRequest's two output
 * forms. For each menu row, the first test follows the intent the row starts, opens that screen
 * and gives it half a second. It then saves a picture of the screen and checks that the screen's
 * class matches the intent. It relies on the inherited server state and logIn, and on AppDriver to
 * open intents, wait and save pictures.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.obnovan.MiaAndroid.activities.MiaDevelopmentActivity;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The developer menu opens each of its rows' screens (saved as pictures under target/screens/),
 * and the request rules every screen's server call rests on.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevelopmentMenuTest extends ServerTestBase {

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        state.createVerifiedUser("13800000009", "secret9", "王五", "110101199001011234");
        logIn("13800000009", "secret9");
        MiaDevelopmentActivity menu = AppDriver.open(MiaDevelopmentActivity.class);
        ListView rows = menu.getListView();
        // The menu must hold exactly 13 rows, so adding or removing a row means changing this
        // count.
        assertEquals(13, rows.getAdapter().getCount());
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Clicks with a null view and uses i as both position and id. getNextStartedActivity
            // then takes the intent off the shadow's list, so each pass sees only its own row's
            // intent.
            rows.performItemClick(null, i, i);
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertNotNull(started);
            Activity screen = AppDriver.open(started);
            // The deadline is fixed before waiting, so the wait ends only after 500 ms of wall
            // time. This gives the screen's own server calls time to answer before the picture is
            // taken.
            long settled = System.currentTimeMillis() + 500;
            AppDriver.waitUntil(() -> System.currentTimeMillis() > settled);
            AppDriver.saveScreen(screen, "dev-" + i + "-" + screen.getClass().getSimpleName());
            // Compares by simple-name suffix, so the started class and the opened screen match
            // wherever the class lives.
            assertTrue(started.getComponent().getClassName().endsWith(screen.getClass().getSimpleName()));
        }
    }

    @Test
    public void requestQueryStringIsUrlEncodedAndJsonKeepsTheLastOfARepeatedKey() throws Exception {
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("name", "张 三")
                .addParameter("orderId", 7L)
                .addParameter("orderId", 8L);
        // The space becomes "+" and each Chinese character becomes its UTF-8 percent bytes. The
        // repeated key appears twice, in the order it was added.
        assertEquals("name=%E5%BC%A0+%E4%B8%89&orderId=7&orderId=8", request.toString());
        JSONObject json = request.toJsonObject();
        // The JSON form keeps one value per key, so the second orderId, 8, replaces 7.
        assertEquals(8L, json.getLong("orderId"));
        // A request with no parameters turns into an empty query string.
        assertEquals("", new ObnovanRequest().toString());
    }
}
