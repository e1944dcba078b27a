/*
 * Only the title, the message and the buttons reach the dialog; style, header, text gravity and
 * each button's style and alignment are ignored here, whereas the library applies them.
 */
package com.crowdfire.cfalertdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the CFAlertDialog library (com.crowdfire.cfalertdialog, not served): the builder
 * shows an androidx AlertDialog with the title, the message and one full-width button per
 * addButton, in order, coloured as given; a click calls the button's listener with its index.
 */
public class CFAlertDialog {
    public enum CFAlertStyle { NOTIFICATION, ALERT, BOTTOM_SHEET }

    public enum CFAlertActionStyle { DEFAULT, NEGATIVE, POSITIVE }

    public enum CFAlertActionAlignment { START, END, CENTER, JUSTIFIED }

    public static class Builder {
        private final Context context;
        private final AlertDialog.Builder builder;
        private final LinearLayout buttons;
        private AlertDialog dialog;

        public Builder(Context context) {
            this.context = context;
            builder = new AlertDialog.Builder(context);
            buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.VERTICAL);
        }

        public Builder setDialogStyle(CFAlertStyle style) {
            return this;
        }

        public Builder setHeaderView(int layoutResId) {
            return this;
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setTextGravity(int gravity) {
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder addButton(String text, int textColor, int backgroundColor, CFAlertActionStyle style, CFAlertActionAlignment alignment, DialogInterface.OnClickListener listener) {
            Button button = new Button(context);
            button.setText(text);
            button.setTextColor(textColor);
            button.setBackgroundColor(backgroundColor);
            final int which = buttons.getChildCount();
            button.setOnClickListener(v -> listener.onClick(dialog, which));
            buttons.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return this;
        }

        public AlertDialog show() {
            dialog = builder.setView(buttons).show();
            return dialog;
        }
    }
}
