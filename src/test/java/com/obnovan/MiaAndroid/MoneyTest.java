package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.obnovan.MiaAndroid.activities.BankCardInfoActivity;
import com.obnovan.MiaAndroid.activities.BindCardActivity;
import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.activities.MyBankCardsActivity;
import com.obnovan.MiaAndroid.activities.SettingsActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.models.BankAccount;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubState;
import stubserver.StubState.User;

/** The money jobs, each from the screen a user starts it on, against the stand-in server. */
public class MoneyTest extends MoneyTestBase {

    @Test
    public void bindCardWithTheBanksSmsCode() {
        User me = user("13800000001", "张三");
        MyBankCardsActivity cards = openMyBankCards(logInAs(me));
        assertEquals(0, ((ListView) cards.findViewById(R.id.lv_bank_card_list)).getAdapter().getCount());

        cards.findViewById(R.id.btn_bind_new_card).performClick();
        BindCardActivity bind = AppDriver.follow(cards);
        assertEquals("张三", text(bind, R.id.tv_session_user_name));
        ((Spinner) bind.findViewById(R.id.spn_select_bank)).setSelection(3);
        EditText number = bind.findViewById(R.id.et_bank_card_number);
        for (char c : "6222020000001234".toCharArray()) {
            number.append(String.valueOf(c));
        }
        assertEquals("6222 0200 0000 1234", number.getText().toString());
        ((EditText) bind.findViewById(R.id.et_bank_phone_number)).setText(me.mobile);
        bind.findViewById(R.id.btn_next_step).performClick();
        confirmInDialog(() -> state.getLastSmsCode(me.mobile));

        AppDriver.waitUntil(bind::isFinishing);
        BankAccount card = MiaApplication.userSession.bankAccounts.get(0);
        assertEquals("工商银行 6222********1234", card.bank.name + " " + card.cardNumber);
        StubState.BankAccount onServer = state.getBankAccounts(me.userId).get(0);
        assertEquals("ICBC 6222020000001234", onServer.bankCode + " " + onServer.accountNumber);
    }

    @Test
    public void myBankCardsListsShowsAndUnbindsACard() throws Exception {
        User me = user("13800000001", "张三");
        bindCard(me, "CMB", "6225880000005678");
        MyBankCardsActivity cards = openMyBankCards(logInAs(me));
        ListView list = cards.findViewById(R.id.lv_bank_card_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("招商银行 尾号5678", text(row, R.id.tv_bank_name) + " " + text(row, R.id.tv_bank_card_number_suffix));

        list.performItemClick(row, 0, 0);
        BankCardInfoActivity info = AppDriver.follow(cards);
        assertEquals("尾号 5678", text(info, R.id.tv_bank_card_number_suffix));
        shadowOf(info).clickMenuItem(R.id.action_unbind_bank_card);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_unbind_bank_card).performClick();

        AppDriver.waitUntil(info::isFinishing);
        assertTrue(MiaApplication.userSession.bankAccounts.isEmpty());
        assertTrue(state.getBankAccounts(me.userId).isEmpty());
    }

    private MyBankCardsActivity openMyBankCards(MainPageActivity main) {
        ((ListView) main.findViewById(R.id.lv_drawer_menu)).performItemClick(null, 2, 2);
        SettingsActivity settings = AppDriver.follow(main);
        settings.findViewById(R.id.tv_my_bank_cards).performClick();
        MyBankCardsActivity cards = AppDriver.follow(settings);
        AppDriver.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return cards;
    }
}
