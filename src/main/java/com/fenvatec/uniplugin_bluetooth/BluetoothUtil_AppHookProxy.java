/*
 * Hooks the application's creation for this plugin; onCreate does nothing.
 */
package com.fenvatec.uniplugin_bluetooth;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class BluetoothUtil_AppHookProxy implements AppHookProxy {

    @Override
    public void onCreate(Application application) {
    }

}
