/*
 * Returns the device's Android ID through utilcode's DeviceUtils.
 */
package com.vallanex.dsr.utils;

import com.blankj.utilcode.util.DeviceUtils;

public class CommonUtils {
    public static String getDevice_id() {
        return DeviceUtils.getAndroidID();
    }
}
