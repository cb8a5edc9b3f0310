package com.valvotix.d;

import android.content.DialogInterface;

/**
 * Receives the button a DialogHelper dialog was answered with: true for the positive one.
 */
public interface DialogCallback {
    void onDialogResult(boolean isConfirm, DialogInterface dialog);
}
