/*
 * Same dialog and click routing as PowerDialog with only the layout swapped, so dialog_power2 must
 * carry the same four view ids.
 */
package com.seltalia.wisdomclean.ui.widgets;

import android.content.Context;

import com.seltalia.wisdomclean.R;

/** The second privacy dialog, shown after the first is declined: refusing here leaves the app. */
public class PowerDialog2 extends PowerDialog {

    public PowerDialog2(Context context, DialogListener listener) {
        super(context, listener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_power2;
    }
}
