/*
 * Maps each constant to an Android manifest permission name and asks the user for the ones an
 * activity does not yet hold. LoginActivity calls requestPermissions from its onCreate. The system
 * delivers the answer to that activity with request code 0.
 */
package com.quaderex.mbilling;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public enum SoftphonePermission {

    SIP(Manifest.permission.USE_SIP),
    BLUETOOTH(Manifest.permission.BLUETOOTH),
    INTERNET(Manifest.permission.INTERNET),
    WAKELOCK(Manifest.permission.WAKE_LOCK),
    CALLPHONE(Manifest.permission.CALL_PHONE),
    AUDIORECORDING(Manifest.permission.RECORD_AUDIO),
    ACCESSNETWORKSTATE(Manifest.permission.ACCESS_NETWORK_STATE),
    ACCESSWIFISTATE(Manifest.permission.ACCESS_WIFI_STATE),
    VIBRATE(Manifest.permission.VIBRATE),
    WEXTSTORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    CONTACTS(Manifest.permission.READ_CONTACTS);

    /**
     * Manifest permission name, passed unchanged to both checkSelfPermission and the request.
     */
    private String permissionCode;

    SoftphonePermission(String permission){
        permissionCode = permission;
    }

    public static void requestPermissions(Activity context) {

        // Capacity equals the number of constants, the most that can be missing.
        List<String> permissoes = new ArrayList<>(values().length);

        for (SoftphonePermission sp : SoftphonePermission.values()) {
            // Only permissions not yet granted are collected, in declaration order.
            if (ContextCompat.checkSelfPermission(context, sp.permissionCode) != PackageManager.PERMISSION_GRANTED)
                permissoes.add(sp.permissionCode);
        }

        // The request is made even when the list is empty.
        ActivityCompat.requestPermissions(context, permissoes.toArray(new String[permissoes.size()]), 0);

    }
}
