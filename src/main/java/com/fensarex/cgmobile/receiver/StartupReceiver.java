/*
 * Runs on the broadcasts this receiver is registered for. It logs all extras, loads the stored
 * IMEI into CTE.imeiService, and builds and sends a "Movil encendiendose" Mensaje with the action
 * and time. The IMEI check afterwards only logs, so the message is sent whether or not an IMEI is
 * stored. An exception from loading the IMEI skips the message.
 */
package com.fensarex.cgmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fensarex.cgmobile.pojos.Mensaje;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.util.Set;

public class StartupReceiver extends BroadcastReceiver {
    private final static String TAG = "StartupReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.setLog("d",TAG,"onReceive");
        try {
            Utils.setLog("d",TAG,"getExtras");
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                final Set<String> keys = bundle.keySet();
                for(String key : keys) {
                    Object element = bundle.get(key);
                    Utils.setLog("d",TAG, String.format("%s %s (%s)", key, element.toString(), element.getClass().getName()));
                }
            }
        } catch (Exception e) {
            Utils.setLog("e",TAG,"getExtras error: " + e.toString());
            Log.e(TAG,"error: " + e.toString());
        }

        try {
            Utils.setLog("d", TAG, "loadImeiService");
            // Loaded first so CTE.imeiService is filled before the length check below and before
            // the socket later sends it.
            Utils.loadImeiService(context);

            String msgInstall = "Movil encendiendose " + intent.getAction() + " " + Utils.getDateTime();
            Mensaje enviarMensaje = new Mensaje(msgInstall);
            enviarMensaje.crearTrama();

            // An empty array means no IMEI is stored; the only effect is an error log.
            if (CTE.imeiService.length > 0) {
                Utils.setLog("d", TAG, "onReceive tengo almacenado el imei");
            } else {
                Utils.setLog("e", TAG, "onReceive NO tengo almacenado el imei");
            }

        } catch (Exception e) {
            Utils.setLog("e",TAG,"loadImeiService error: " + e.toString());
        }

    }

}
