/*
 * Shows the received broadcast's action string as a short toast and does nothing else.
 */
package com.quaderex.mbilling.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class DefaultCallReciever extends BroadcastReceiver {

    public DefaultCallReciever() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, intent.getAction(), Toast.LENGTH_SHORT).show();
    }
}
