/*
 * Builds a two-button QMUI message dialog but does not show it; the caller must show it. The first
 * button's label is tinted, and each button dismisses the dialog before running its own action.
 */
package com.vallanex.dsr.utils;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.vallanex.dsr.activity.PayActivity;

public class PopUtils {
    public static QMUIDialog getCommonDialog(Activity activity, String firstColor, boolean cancelable,
                                             boolean canceledOnTouchOutside, String message, String first,
                                             String second, Runnable onFirst, Runnable onSecond) {
        SpannableString firstText = new SpannableString(first);
        // Color.parseColor takes forms such as #FF4081 and throws IllegalArgumentException on
        // other text; the span covers the whole label, for example 0 to 2 for 放弃.
        firstText.setSpan(new ForegroundColorSpan(Color.parseColor(firstColor)), 0, first.length(), 0);
        // The dialog style comes from PayActivity's static mCurrentDialogStyle, read when the
        // dialog is built.
        return new QMUIDialog.MessageDialogBuilder(activity).setMessage(message)
                .setCancelable(cancelable).setCanceledOnTouchOutside(canceledOnTouchOutside)
                .addAction(firstText, (dialog, index) -> {
                    dialog.dismiss();
                    onFirst.run();
                })
                .addAction(second, (dialog, index) -> {
                    dialog.dismiss();
                    onSecond.run();
                })
                .create(PayActivity.mCurrentDialogStyle);
    }
}
