/*
 * Robolectric tests of the user profile screen against a stub server whose state records the saved
 * fields. The first test opens one's own profile from the main screen, edits five rows through
 * EditProfileActivity, and checks both the screen and the server copy. The second test opens
 * another user's profile by intent and checks that tapping a row starts nothing. AppDriver starts
 * and follows the activities and waits for asynchronous work.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.obnovan.MiaAndroid.activities.EditProfileActivity;
import com.obnovan.MiaAndroid.activities.UserProfileActivity;
import com.obnovan.MiaAndroid.infrastructure.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.function.Consumer;

import stubserver.StubState.User;

/** Seeing a profile and editing one's own. */
public class AccountProfileTest extends AccountTestBase {

    @Test
    public void ownProfileFromTheAvatarIsEditedAndTheServerHoldsTheChanges() {
        User me = state.createVerifiedUser("13800000021", "secret1", "张三", "110101199001011234");
        Activity main = logIn("13800000021", "secret1");
        tap(main, R.id.ll_user_info);
        UserProfileActivity profile = awaitProfile(AppDriver.follow(main));
        assertEquals("张三", text(profile, R.id.tv_user_name));
        // The mobile number is shown masked: 13800000021 appears with its middle four digits
        // replaced by asterisks.
        assertEquals("138****0021", text(profile, R.id.tv_mobile_number));
        // The edit marker is shown on one's own profile; compare the other user's profile in the
        // second test.
        assertTrue(shown(profile, R.id.iv_marital_status));

        // choose(1) clicks list position 1; the assertions below expect that row to read 已婚.
        edit(profile, R.id.rl_marital_status, choose(1));
        edit(profile, R.id.rl_working_age, choose(2));
        edit(profile, R.id.rl_education_level, choose(2));
        edit(profile, R.id.rl_profession, write("工程师"));
        edit(profile, R.id.rl_school, write("北京大学"));

        assertEquals("已婚", text(profile, R.id.tv_marital_status));
        assertEquals("3-5年", text(profile, R.id.tv_working_age));
        assertEquals("本科", text(profile, R.id.tv_education_level));
        assertEquals("工程师", text(profile, R.id.tv_profession));
        assertEquals("北京大学", text(profile, R.id.tv_school));
        // Saves reach the stub server asynchronously, so the test waits until all five fields are
        // recorded before it reads them.
        AppDriver.waitUntil(() -> me.profile.size() == 5);
        assertEquals("已婚", me.profile.get("relationshipStatus"));
        assertEquals("3-5年", me.profile.get("workExperience"));
        assertEquals("本科", me.profile.get("highestDegree"));
        assertEquals("工程师", me.profile.get("occupation"));
        assertEquals("北京大学", me.profile.get("school"));
    }

    @Test
    public void anotherUsersProfileOpensByIntentAndCannotBeEdited() {
        User friend = state.createVerifiedUser("13800000022", "secret2", "李四", "110101198502021234");
        // Set on the server before login, so loading the profile returns it.
        friend.profile.put("occupation", "教师");
        state.createVerifiedUser("13800000021", "secret1", "张三", "110101199001011234");
        logIn("13800000021", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra(Constants.INTENT_KEY_USER_ID, friend.userId);
        UserProfileActivity profile = awaitProfile(AppDriver.open(intent));
        assertEquals("李四", text(profile, R.id.tv_user_name));
        assertEquals("教师", text(profile, R.id.tv_profession));
        // No edit marker appears, and the tap below must start no activity.
        assertFalse(shown(profile, R.id.iv_profession));
        tap(profile, R.id.rl_profession);
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    private static UserProfileActivity awaitProfile(UserProfileActivity profile) {
        // Waits until the layout is in place before text is read from it.
        AppDriver.waitUntil(() -> profile.findViewById(R.id.tv_user_name) != null);
        return profile;
    }

    /** Taps a row of the profile, does the action on the edit page and hands its result back. */
    private static void edit(UserProfileActivity profile, int row, Consumer<EditProfileActivity> action) {
        tap(profile, row);
        // The started request is only peeked, so AppDriver.follow can still open the editor, and
        // its intent is kept to pass back with the result.
        IntentForResult request = shadowOf(profile).peekNextStartedActivityForResult();
        EditProfileActivity editor = AppDriver.follow(profile);
        action.accept(editor);
        // The action must have finished the editor, which is what produces its result.
        assertTrue(editor.isFinishing());
        // Robolectric does not deliver results by itself; receiveResult passes the editor's result
        // code and intent to the profile's onActivityResult.
        shadowOf(profile).receiveResult(request.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
    }

    private static Consumer<EditProfileActivity> choose(int position) {
        return editor -> shadowOf((ListView) editor.findViewById(R.id.lv_single_choice)).performItemClick(position);
    }

    private static Consumer<EditProfileActivity> write(String value) {
        return editor -> {
            type(editor, R.id.et_edit_text, value);
            // Typing alone saves nothing; the done menu item submits the text.
            shadowOf(editor).clickMenuItem(R.id.action_edit_profile_done);
        };
    }
}
