package com.velvevo.essential.activity;

import android.content.DialogInterface;

final class StartupActivity$6 implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
