/*
 * Builds a titled confirm dialog from a fixed layout and passes both button clicks, with the
 * dialog itself, to one DialogListener. The setters fill the texts after construction and before
 * show. The dialog never dismisses itself, so the listener must tell the buttons apart by view id
 * and close it.
 */
package com.seltalia.wisdomclean.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.seltalia.wisdomclean.R;

/** An iOS-style confirm dialog: title, content and a left and a right button. */
public class CustomDialogAsApple extends Dialog implements View.OnClickListener {

    private final DialogListener listener;
    private final TextView tvTitle;
    private final TextView tvContent;
    private final TextView btnLeft;
    private final TextView btnRight;

    public CustomDialogAsApple(Context context, DialogListener listener) {
        super(context);
        this.listener = listener;
        // The no-title feature has to be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_apple);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        tvTitle = findViewById(R.id.tv_dialog_title);
        tvContent = findViewById(R.id.tv_dialog_content);
        btnLeft = findViewById(R.id.dialog_btn_left);
        btnRight = findViewById(R.id.dialog_btn_right);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
    }

    /**
     * This overloads Dialog.setTitle for String arguments, so a call with a String fills this
     * layout's title view rather than the window title.
     */
    public void setTitle(String title) {
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
    }

    public void setContent(CharSequence content) {
        tvContent.setText(content);
    }

    public void setLeft(String text) {
        btnLeft.setText(text);
    }

    public void setRight(String text) {
        btnRight.setText(text);
    }

    @Override
    public void onClick(View v) {
        listener.onClick(this, v);
    }
}
