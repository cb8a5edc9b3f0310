/*
 * Builds and shows the app's alert dialogs from one shared helper instance. Every dialog uses the
 * AppCompat light dialog theme; showSimpleDialog shows a non-cancelable message with a success or
 * error icon and a lone Ok button that only dismisses, while showConfirmDialog and
 * showActionDialog report button presses to a DialogCallback and return the shown dialog.
 */
package com.valvotix.d;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.valvotix.location.R;

public class DialogHelper {
    private DialogHelper() {
    }

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static DialogHelper instance = new DialogHelper();

    public static DialogHelper getInstance() {
        return instance;
    }


    public void showSimpleDialog(
            Activity activity,
            String title,
            String msg,
            boolean isSucess,
            boolean isDismiss) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
        dialogBuilder.setTitle(title);
        // Back presses and outside taps cannot close it, so Ok is the only way out.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(msg);
        // isSucess picks the success icon when true and the error icon otherwise.
        dialogBuilder.setIcon(isSucess ? R.mipmap.success : R.mipmap.error);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only dismisses; the caller is not told that the dialog closed.
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * @param isCancelable    will be cancelable on outside click
     * @param positiveCaption caption of positive button
     * @param negativeCaption caption of negative button
     * @return the shown dialog; the callback gets true for the positive button and false for the negative one
     */
    public AlertDialog
    showConfirmDialog(final DialogCallback callback,
                      Activity activity,
                      String title,
                      String msg,
                      boolean isCancelable,
                      String positiveCaption,
                      String negativeCaption) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
        dialogBuilder.setTitle(title);
        dialogBuilder.setCancelable(isCancelable);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setIcon(R.drawable.icon);
        dialogBuilder.setPositiveButton(positiveCaption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is passed so the callback can act on it; AlertDialog also dismisses
                // itself after a button click.
                callback.onDialogResult(true, dialog);
            }
        });
        // Cancelling, where isCancelable allows it, reaches neither listener, so callback is not
        // called.
        dialogBuilder.setNegativeButton(negativeCaption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                callback.onDialogResult(false, dialog);
            }
        });
        // show builds and displays the dialog in one step and returns it, so callers can dismiss
        // it later.
        return dialogBuilder.show();
    }

    /**
     * Like showConfirmDialog but with one button, so the callback only ever receives true; a
     * cancel, where isCancelable allows it, gives no call.
     */
    public AlertDialog
    showActionDialog(final DialogCallback callback,
                     Activity activity,
                     String title,
                     String msg,
                     boolean isCancelable,
                     String positiveCaption) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
        dialogBuilder.setTitle(title);
        dialogBuilder.setCancelable(isCancelable);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setIcon(R.drawable.icon);
        dialogBuilder.setPositiveButton(positiveCaption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                callback.onDialogResult(true, dialog);
            }
        });

        return dialogBuilder.show();
    }

    public void noOp(String s1, String s2) {
    }
}
