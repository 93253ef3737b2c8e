/*
 * Builds and shows AlertDialog instances with one, two or three buttons, with an optional
 * countdown that clicks a chosen button by itself. Each show* helper makes a builder via
 * getBuilder, adds its buttons, and passes the created dialog to show(AlertDialog, int, int). That
 * method displays the dialog, maps a cancel onto the negative button and starts an
 * AutoCommitRunnable. The runnable reposts itself on the button, rewriting its label once a second
 * until it clicks. The button helpers restyle or hide buttons of a dialog that is already shown.
 */
package com.syrovia.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.Button;

import com.syrovia.common.R;

/**
 * 响应触摸屏或键盘执行的命令接口的封装，主要使用了{@link android.app.AlertDialog},简化对话框的响应
 */

@SuppressLint("DefaultLocale")
public abstract class DzAlertDialog {
    /**
     * Close, No and Cancel all share the negative slot, so at most one of them fits a dialog; in
     * the three-button form No moves to the neutral slot named by BUTTON_3_NO.
     */
    public static final int BUTTON_CLOSE = DialogInterface.BUTTON_NEGATIVE;
    public static final int BUTTON_YES = DialogInterface.BUTTON_POSITIVE;
    public static final int BUTTON_NO = DialogInterface.BUTTON_NEGATIVE;
    public static final int BUTTON_OK = DialogInterface.BUTTON_POSITIVE;
    public static final int BUTTON_CANCEL = DialogInterface.BUTTON_NEGATIVE;
    public static final int BUTTON_3_NO = DialogInterface.BUTTON_NEUTRAL;

    public static AlertDialog show(AlertDialog.Builder builder) {
        return show(builder.create(), 0, 0);
    }

    public static AlertDialog show(AlertDialog dialog) {
        return show(dialog, 0, 0);
    }

    public static AlertDialog show(AlertDialog.Builder builder, int autoCommitButton, int autoCommitDelays) {
        return show(builder.create(), autoCommitButton, autoCommitDelays);
    }

    /**
     * The delay is a count of seconds; zero or less shows the dialog with no auto-click.
     */
    public static AlertDialog show(AlertDialog dialog, int autoCommitButton, int autoCommitDelays) {
        // show() must come first because getButton returns null until the dialog has been shown,
        // which would make the auto-commit lookup below find no button.
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel, from the back key or an outside touch, becomes a click of the negative
                // button, so its handler runs as if Close, No or Cancel were pressed; nothing
                // happens if that button is absent or hidden.
                if (dialog instanceof AlertDialog)
                    performClickButton((AlertDialog) dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        if (autoCommitDelays > 0) {
            Button button = dialog.getButton(autoCommitButton);
            // Auto-commit starts only for a button the dialog has and shows; an unknown button id
            // quietly disables the countdown.
            if ((button != null) && (button.getVisibility() == View.VISIBLE)) {
                button.post(new AutoCommitRunnable(button, autoCommitDelays));
            }
        }
        return dialog;
    }

    public static AlertDialog show(Context context, Object title, Object msg, OnClickListener handler) {
        return show(context, title, msg, 0, handler);
    }

    public static AlertDialog show(Context context, Object title, Object msg, int autoCommitDelays, OnClickListener handler) {
        AlertDialog.Builder builder = getBuilder(context, title, msg);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.str_close, handler);
        AlertDialog dialog = builder.create();
        // Outside touches cancel the dialog only while a countdown is requested, and such a cancel
        // still reaches the handler through the Close button.
        dialog.setCanceledOnTouchOutside(autoCommitDelays > 0);
        return show(dialog, BUTTON_CLOSE, autoCommitDelays);
    }

    public static AlertDialog showYesNo(Context context, Object title, Object msg, OnClickListener yes, OnClickListener no) {
        return showYesNo(context, title, msg, BUTTON_YES, 0, yes, no);
    }

    public static AlertDialog showYesNo(Context context, Object title, Object msg, int autoCommitButton, int autoCommitDelays, OnClickListener yes, OnClickListener no) {
        AlertDialog.Builder builder = getBuilder(context, title, msg);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.str_no, no);
        builder.setPositiveButton(R.string.str_yes, yes);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(autoCommitDelays > 0);
        return show(dialog, autoCommitButton, autoCommitDelays);
    }

    public static AlertDialog showOKCancel(Context context, Object title, Object msg, OnClickListener ok, OnClickListener cancel) {
        return showOKCancel(context, title, msg, BUTTON_OK, 0, ok, cancel);
    }

    public static AlertDialog showOKCancel(Context context, Object title, Object msg, int autoCommitButton, int autoCommitDelays, OnClickListener ok, OnClickListener cancel) {
        AlertDialog.Builder builder = getBuilder(context, title, msg);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.str_cancel, cancel);
        builder.setPositiveButton(R.string.str_ok, ok);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(autoCommitDelays > 0);
        return show(dialog, autoCommitButton, autoCommitDelays);
    }

    public static AlertDialog showYesNoCancel(Context context, Object title, Object msg, OnClickListener yes, OnClickListener no, OnClickListener cancel) {
        return showYesNoCancel(context, title, msg, BUTTON_YES, 0, yes, no, cancel);
    }

    public static AlertDialog showYesNoCancel(Context context, Object title, Object msg, int autoCommitButton, int autoCommitDelays, OnClickListener yes, OnClickListener no, OnClickListener cancel) {
        AlertDialog.Builder builder = getBuilder(context, title, msg);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.str_cancel, cancel);
        // No takes the neutral slot so that Cancel keeps the negative one, which is the button the
        // cancel mapping in show clicks.
        builder.setNeutralButton(R.string.str_no, no);
        builder.setPositiveButton(R.string.str_yes, yes);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(autoCommitDelays > 0);
        return show(dialog, autoCommitButton, autoCommitDelays);
    }

    public static void setButtonContent(AlertDialog dialog, int whichButton, Object content) {
        setButtonContent(dialog, whichButton, content, null);
    }

    public static void setButtonContent(AlertDialog dialog, int whichButton, Object content, Object icon) {
        Button button = dialog.getButton(whichButton);
        if (button == null)
            return;
        // With neither text nor icon the button is hidden and emptied; otherwise the content is
        // set before the button is made visible again.
        if ((content == null) && (icon == null)) {
            showButton(dialog, whichButton, false);
            DzView.setViewContent(button, null);
        } else {
            DzView.setViewContent(button, content, icon);
            showButton(dialog, whichButton, true);
        }
    }

    public static void showButton(AlertDialog dialog, int whichButton, boolean visible) {
        Button button = dialog.getButton(whichButton);
        if (button == null)
            return;
        // GONE rather than INVISIBLE frees the button's space, so the remaining buttons reflow
        // after requestLayout.
        if (visible)
            button.setVisibility(View.VISIBLE);
        else
            button.setVisibility(View.GONE);
        button.requestLayout();
    }

    /**
     * Counts down on the button's own message queue, so every step runs on the UI thread without a
     * separate timer.
     */
    static class AutoCommitRunnable implements Runnable {
        final Button mButton;
        /**
         * The original label, captured on the first run, so each countdown label wraps it rather
         * than the previous countdown text.
         */
        CharSequence mText;
        int mAutoCommitDelays;

        public AutoCommitRunnable(Button button, int autoCommitDelays) {
            mButton = button;
            mAutoCommitDelays = autoCommitDelays;
        }

        @Override
        public void run() {
            // Stop once the dialog's window is gone, e.g. after another button or a cancel.
            if (mButton.getWindowToken() == null)
                return;
            // Trace for a delay of 3: labels show 3, 2, 1 and 0 one second apart, the count then
            // drops to -1, and 100 ms later this branch clicks the button, about 3.1 s after the
            // first label.
            if (mAutoCommitDelays < 0) {
                mButton.performClick();
            } else {
                if (mText == null) {
                    mText = mButton.getText();
                    if (mText == null) mText = "";
                }
                // The format resource receives the original label and the remaining seconds as its
                // two arguments.
                String text = DzResource.getString(R.string.auto_commit_text_format, mText, mAutoCommitDelays);
                mButton.setText(text);
                -- mAutoCommitDelays;
                mButton.postDelayed(this, mAutoCommitDelays < 0 ? 100 : 1000);
            }
        }
    }

    public static AlertDialog.Builder getBuilder(Context context, Object title, Object msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // An Integer is taken as a string resource id, a CharSequence keeps any styling, and any
        // other object is shown by its toString(); a null title falls back to the app name.
        if (title == null)
            builder.setTitle(R.string.app_name);
        else if (title instanceof Integer)
            builder.setTitle(((Integer) title).intValue());
        else if (title instanceof CharSequence)
            builder.setTitle((CharSequence) title);
        else
            builder.setTitle(title.toString());
        // A null message becomes an empty message rather than no message at all.
        if (msg == null)
            builder.setMessage("");
        else if (msg instanceof Integer)
            builder.setMessage(((Integer) msg).intValue());
        else if (msg instanceof CharSequence)
            builder.setMessage((CharSequence) msg);
        else
            builder.setMessage(msg.toString());
        return builder;
    }

    /**
     * 响应触发了指定的按钮
     */
    static boolean performClickButton(AlertDialog dialog, int whichButton) {
        Button button = dialog.getButton(whichButton);
        // Returns true only when a visible button was clicked, so callers can tell whether a
        // handler ran.
        if ((button != null) && (button.getVisibility() == View.VISIBLE)) {
            button.performClick();
            return true;
        }
        return false;
    }
}
