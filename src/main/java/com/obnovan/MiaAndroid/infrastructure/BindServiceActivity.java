/*
 * Base activity that keeps every service connection its subclasses register and unbinds them all
 * when it is destroyed. It also owns a single loading dialog, shown and hidden through
 * showLoadingDialog and dismissLoadingDialog. Field validation goes through an optional
 * InputChecker that subclasses assign. The class is abstract and leaves setMessageHandler from
 * MessageHandler to its subclasses.
 */
package com.obnovan.MiaAndroid.infrastructure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.models.InputChecker;

import java.util.ArrayList;

@Deprecated
public abstract class BindServiceActivity extends MiaBaseActivity implements MessageHandler {

    protected Dialog loadingDialog;
    protected Handler handler;
    protected InputChecker inputChecker;

    /**
     * Grows with each addBoundServiceConnection call and is never cleared, so every registered
     * connection is unbound in onDestroy.
     */
    private ArrayList<ServiceConnection> serviceConnections = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new Dialog(this, R.style.CustomDialog);
    }

    @Override
    protected boolean allFieldsAreValid() {
        boolean allItemsAreValid;
        // With no checker assigned, an error is logged and validation passes, so the form is
        // treated as valid.
        if (inputChecker == null) {
            allItemsAreValid = true;
            Logger.getLogger().e("没有设置输入检查！");
        } else {
            allItemsAreValid = inputChecker.allItemsAreValid(getApplicationContext());
        }
        return allItemsAreValid;
    }

    @Override
    protected void onDestroy() {
        for (ServiceConnection serviceConnection : serviceConnections) {
            unbindService(serviceConnection); // this step is critical!!!
        }
        super.onDestroy();
    }

    @Override
    public void addBoundServiceConnection(ServiceConnection serviceConnection) {
        serviceConnections.add(serviceConnection);
    }

    @Override
    public void showLoadingDialog() {
        View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_loading_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Replaces the dialog made in onCreate, or one still showing, which is closed first. The
        // content view is set after show(), so the layout the builder installs on first show does
        // not replace it.
        dismissLoadingDialog();
        loadingDialog = builder.create();
        loadingDialog.show();
        loadingDialog.setContentView(dialogView);
    }

    @Override
    public void dismissLoadingDialog() {
        // Null only if a subclass cleared the field, since onCreate creates one before any dialog
        // call.
        if (loadingDialog != null) loadingDialog.dismiss();
    }

}
