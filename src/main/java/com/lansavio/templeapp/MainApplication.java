/*
 * Application class with multidex support; onCreate adds nothing beyond its parent.
 */
package com.lansavio.templeapp;

import androidx.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
