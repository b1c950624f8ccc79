package com.seltalia.wisdomclean.ui.widgets;

import android.app.Dialog;
import android.view.View;

/** Receives the button clicks of the app's dialogs; a screen overrides the form its dialog reports. */
public class DialogListener {

    /** PowerDialog / PowerDialog2 report the clicked view. */
    public void onClick(View v) {
    }

    /** CustomDialogAsApple / DialogUtils report the dialog and the clicked button. */
    public void onClick(Dialog dialog, View view) {
    }
}
