/*
 * With dark set, the light-status-bar flag is set so the icons draw dark; false sets the flags to
 * 0, clearing every system UI flag, not only that one.
 */
package com.vallanex.dsr.utils;

import android.app.Activity;
import android.view.View;

public class StatusBarUtil {
    public static void setStatusBarDarkTheme(Activity activity, boolean dark) {
        activity.getWindow().getDecorView().setSystemUiVisibility(dark ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
    }
}
