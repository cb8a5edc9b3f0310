/*
 * Drives DialogHelper's three dialogs on a Robolectric activity and checks what is shown and what
 * the callback receives. The shared callback records every answer in order into answers. press
 * clicks a button and then idles the main looper, so the button's handling has run before anything
 * is asserted.
 */
package com.valvotix.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valvotix.location.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    private AppCompatActivity activity;
    /**
     * Answers are kept in order and compared as one list at the end.
     */
    private final List<Boolean> answers = new ArrayList<>();
    private final DialogCallback callback = new DialogCallback() {
        @Override
        public void onDialogResult(boolean isConfirm, DialogInterface dialog) {
            answers.add(isConfirm);
        }
    };

    @Before
    public void start() {
        // setup() takes the activity through to resumed, so the dialogs have a window to attach
        // to.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // AlertDialog delivers button clicks and dismissal through a Handler on the main looper,
        // so nothing is observable until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void simpleDialogShowsItsOutcomeAndOkCloses() {
        DialogHelper.getInstance().showSimpleDialog(activity, "Saved", "Expense saved", true, true);
        // The dialog is read through ShadowDialog because this call's result is not used.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Expense saved", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ImageView icon = dialog.findViewById(android.R.id.icon);
        // The fourth argument picks the icon: true shows the success mipmap, and false, in the
        // second call, shows the error mipmap.
        assertEquals(R.mipmap.success, shadowOf(icon.getDrawable()).getCreatedFromResId());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        DialogHelper.getInstance().showSimpleDialog(activity, "Failed", "Not saved", false, true);
        icon = ShadowDialog.getLatestDialog().findViewById(android.R.id.icon);
        assertEquals(R.mipmap.error, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void confirmAndActionDialogsAnswerTheCallback() {
        AlertDialog confirm = DialogHelper.getInstance()
                .showConfirmDialog(callback, activity, "Delete", "Delete it?", true, "Yes", "No");
        assertTrue(confirm.isShowing());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // The first dialog was dismissed by its click, so a new one is shown for the negative
        // button.
        confirm = DialogHelper.getInstance().showConfirmDialog(callback, activity, "Delete", "Delete it?", true, "Yes", "No");
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        // The action dialog has one labeled button, and its positive press reports true.
        AlertDialog action = DialogHelper.getInstance().showActionDialog(callback, activity, "Data", "Turn it on", false, "Setting");
        assertTrue(action.isShowing());
        press(action, DialogInterface.BUTTON_POSITIVE);
        // The trace is positive gives true, negative gives false, and action positive gives true.
        assertEquals(List.of(true, false, true), answers);
    }
}
