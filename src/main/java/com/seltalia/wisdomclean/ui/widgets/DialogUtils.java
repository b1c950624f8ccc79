/*
 * Reuses the confirm dialog with its left button hidden, so the only button is the right one
 * showing okText. Its click goes to the listener, which must dismiss the dialog.
 */
package com.seltalia.wisdomclean.ui.widgets;

import android.app.Activity;
import android.view.View;

import com.seltalia.wisdomclean.R;

/** Shows a one-button notice dialog. */
public class DialogUtils {

    public static void showDialog(Activity activity, CharSequence content, String title, String okText,
                                  DialogListener listener) {
        CustomDialogAsApple dialog = new CustomDialogAsApple(activity, listener);
        dialog.setTitle(title);
        dialog.setContent(content);
        dialog.setRight(okText);
        dialog.findViewById(R.id.dialog_btn_left).setVisibility(View.GONE);
        dialog.show();
    }
}
