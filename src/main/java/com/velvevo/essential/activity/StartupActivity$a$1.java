package com.velvevo.essential.activity;

import android.content.DialogInterface;

final class StartupActivity$a$1 implements DialogInterface.OnCancelListener {
    final StartupActivity.DialogTask task;

    StartupActivity$a$1(StartupActivity.DialogTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
