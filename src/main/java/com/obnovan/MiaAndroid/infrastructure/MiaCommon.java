/*
 * Static helpers for the app's dialogs, toasts and pickers, each inflating its own layout or using
 * a stock AlertDialog. The alert and normal dialogs show a message with one confirm button. When
 * given an IDialogCallback, they report the confirm through executePostConfirm with the chosen
 * CallBackType, which MiaBaseActivity implements to handle logout. The choice and date pickers
 * write the user's pick straight into a TextView.
 */
package com.obnovan.MiaAndroid.infrastructure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovan.MiaAndroid.R;

import java.util.Calendar;

public class MiaCommon {

    /**
     * Plain notice: touching outside closes it, and confirm only dismisses it.
     */
    public static void showAlertDialog(final String alert, final Context context){
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_alert_dialog, null);
        TextView tvAlertMessage = (TextView) dialogView.findViewById(R.id.tv_alert_message);
        TextView tvConfirm = (TextView) dialogView.findViewById(R.id.tv_confirm);
        tvAlertMessage.setText(alert);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Dialog dialog = builder.create();
        // The custom view is set after show so it replaces the layout AlertDialog installs when
        // shown; tvConfirm was found in that view earlier, so its listener still applies.
        dialog.show();
        dialog.setContentView(dialogView);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Touching outside cannot close this one, so the callback runs when confirm is pressed, and a
     * null callback makes it a plain notice. The back key can still cancel the dialog without
     * calling the callback, since the Dialog remains cancelable.
     */
    public static void showAlertDialog(final String alert, final Context context,
                                       final IDialogCallback iDialogCallback,
                                       final IDialogCallback.CallBackType callBackType){
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_alert_dialog, null);
        TextView tvAlertMessage = (TextView) dialogView.findViewById(R.id.tv_alert_message);
        TextView tvConfirm = (TextView) dialogView.findViewById(R.id.tv_confirm);
        tvAlertMessage.setText(alert);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Dialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(dialogView);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (iDialogCallback != null){
                    iDialogCallback.executePostConfirm(callBackType);
                }
            }
        });
    }

    /**
     * Same flow as the callback alert, but it inflates layout_normal_dialog; the message goes into
     * that layout's tv_alert_message.
     */
    public static void showNormalDialog(String message, Context context, final IDialogCallback iDialogCallback,
                                        final IDialogCallback.CallBackType callBackType){
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_normal_dialog, null);
        TextView tvAlertMessage = (TextView) dialogView.findViewById(R.id.tv_alert_message);
        TextView tvConfirm = (TextView) dialogView.findViewById(R.id.tv_confirm);
        tvAlertMessage.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Dialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(dialogView);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (iDialogCallback != null){
                    iDialogCallback.executePostConfirm(callBackType);
                }
            }
        });
    }

    /**
     * Built on the application context and centered vertically, while showNormalToast leaves the
     * toast at its default position.
     */
    public static void showErrorToast(Context context, String message){
        Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    public static void showNormalToast(Context context, String message){
        Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * 显示一个数组中的单选对话框
     * @param context
     * @param arrayRes  String数组资源ID
     * @param textView  需要显示选择的textview
     */
    public static void showSingleChoiceDialog(final Context context, final int arrayRes, final TextView textView) {
        // Nothing is preselected (-1); on a tap, the array is read again and items[which] goes
        // into textView before the dialog closes.
        new AlertDialog.Builder(context)
                .setTitle("请选择")
                .setSingleChoiceItems(arrayRes, -1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String[] items =context.getResources().getStringArray(arrayRes);
                                textView.setText(items[which]);
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    public static void showDatePicker(final Context context, final long timeOffsetMillis, final String title, String message, final TextView textView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialogView = View.inflate(context, R.layout.layout_pick_date_dialog, null);
        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.dp_select_date);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.tv_message);
        tvMessage.setText(message);
        builder.setView(dialogView);

        Calendar calendar = Calendar.getInstance();
        // The picker opens on today shifted by timeOffsetMillis, in the default time zone; for
        // example, 86400000 opens on tomorrow and a negative offset opens on a past day.
        calendar.setTimeInMillis(System.currentTimeMillis() + timeOffsetMillis);
        // The null listener means date changes are not observed until confirm is pressed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

        builder.setTitle(title)
                .setNegativeButton("取 消", null)
                .setPositiveButton("确 定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DatePicker months count from 0, hence the +1; month index 2 and day 5
                        // print as 03 and 05 after the year.
                        textView.setText(String.format("%d-%02d-%02d", datePicker.getYear(), (datePicker.getMonth() + 1), datePicker.getDayOfMonth()));
                        dialog.cancel();//关闭对话框
                    }
                })
                .create()
                .show();
    }

    /**
     * MiaBaseActivity implements this, handling LOGOUT, the only type, and logging any other type.
     */
    public interface IDialogCallback {
        enum CallBackType {LOGOUT}

        void executePostConfirm(CallBackType callBackType);
    }
}
