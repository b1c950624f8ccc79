/*
 * A dialog that can't be cancelled. Its layout, chosen by getLayoutId, is set up in onCreate when
 * the dialog is first shown. Each of its four clickable views forwards the view to the listener,
 * which tells them apart by id.
 */
package com.seltalia.wisdomclean.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.seltalia.wisdomclean.R;

/** The first-launch privacy dialog: agreement and policy links, "back" and "next" buttons. */
public class PowerDialog extends Dialog implements View.OnClickListener {

    private final DialogListener listener;

    public PowerDialog(Context context, DialogListener listener) {
        super(context);
        this.listener = listener;
    }

    protected int getLayoutId() {
        return R.layout.dialog_power;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The back key and outside touches don't close it, so only the listener's handling of the
        // buttons can.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // The layout must have all four ids. A missing one makes findViewById return null, and the
        // call throws.
        findViewById(R.id.btn_dialogper_back).setOnClickListener(this);
        findViewById(R.id.btn_dialogper_next).setOnClickListener(this);
        findViewById(R.id.tv_dialogper_policy).setOnClickListener(this);
        findViewById(R.id.tv_dialogper_agreement).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        listener.onClick(v);
    }
}
