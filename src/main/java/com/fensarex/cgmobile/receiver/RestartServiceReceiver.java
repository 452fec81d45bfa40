package com.fensarex.cgmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fensarex.cgmobile.utils.Utils;

/**
 * Starts Service4GMobile again on the "IWillStartAuto" broadcast that the service sends when it is
 * destroyed or its task is removed.
 */
public class RestartServiceReceiver extends BroadcastReceiver {
    private final static String TAG = "RestartServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.setLog("d", TAG, "onReceive " + intent.getAction());
        // A receiver's own context may not bind, so the service is started from the application's.
        Utils.startService4GMobile(context.getApplicationContext());
    }
}
