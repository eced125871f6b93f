package com.obnovan.MiaAndroid.resources;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.obnovan.MiaAndroid.R;

/**
 * 解除绑定银行卡的底部弹窗：“解除绑定”交给调用者的监听器，“取消”关闭弹窗。
 * It holds its PopupWindow rather than extending it: PopupWindow also has a (hidden)
 * showAtLocation(IBinder, ...), which makes showAtLocation(findViewById(...), ...) ambiguous
 * when compiled against a newer android.jar, whose findViewById is generic.
 */
public class UnbindBankCardPopUpWindow {

    private final PopupWindow popupWindow;

    public UnbindBankCardPopUpWindow(Activity context, View.OnClickListener itemsOnClick) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_unbind_bank_card_popup, null);
        Button btnUnbindBankCard = (Button) contentView.findViewById(R.id.btn_unbind_bank_card);
        Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel_unbind_bank_card);
        btnUnbindBankCard.setOnClickListener(itemsOnClick);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background lets a touch outside the popup, or the back key, dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    public void setFocusable(boolean focusable) {
        popupWindow.setFocusable(focusable);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
