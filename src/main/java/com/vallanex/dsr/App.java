/*
 * Sets up xUtils and utilcode when the process starts, before any screen uses them.
 */
package com.vallanex.dsr;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

import org.xutils.x;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        Utils.init(this);
    }
}
