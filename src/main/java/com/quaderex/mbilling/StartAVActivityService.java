package com.quaderex.mbilling;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quaderex.mbilling.activity.AVActivity;

/**
 * Opens the call screen in a new task with the call's extras (incoming, call_id, remote_contact,
 * acc_id), then stops.
 */
public class StartAVActivityService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Intent callIntent = new Intent(this, AVActivity.class);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.putExtras(intent);
            startActivity(callIntent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
