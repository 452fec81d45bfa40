/*
 * One receiver for connectivity, airplane mode, shutdown and boot broadcasts. Connectivity and
 * airplane changes set CTE.statusConectividad and send the last position with event 21. Shutdown
 * and boot set CTE.statusDispositivo and send event 200. After any action, recognised or not, a
 * Mensaje with the action and time is created and crearTrama() is called. Because this shares a
 * try block with the branches, an exception in a branch skips the message.
 */
package com.fensarex.cgmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.fensarex.cgmobile.pojos.Mensaje;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.util.Set;

public class ShutdownReceiver extends BroadcastReceiver {

    private String TAG = "ShutdownReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Utils.setLog("d",TAG,"onReceive");
        try {
            // A null action throws here; the error is only logged, and the second try below meets
            // the same failure.
            Utils.setLog("d",TAG,"action: " + intent.getAction().toString());
        } catch (Exception e) {
            Utils.setLog("e",TAG,"error getAction: " + e.toString());
        }
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                for(String key : keys) {
                    Object element = bundle.get(key);
                    Utils.setLog("d",TAG, String.format("%s %s (%s)", key, element.toString(), element.getClass().getName()));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.toString());
        }
        try {
            Utils.setLog("d",TAG,"action: " + intent.getAction().toString());
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Utils.setLog("d", TAG, "action: " + "CONNECTIVITY_ACTION");
                // The network type comes from the EXTRA_NETWORK_INFO extra. Its type name ("WIFI"
                // or "MOBILE") and state choose the ConectividadStatus value.
                NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                String networkName = networkInfo.getTypeName();
                String networkState = networkInfo.getState().toString();
                Utils.setLog("d", TAG, "networkInfo");
                if (networkName.equals("WIFI")) {
                    // Any state other than DISCONNECTED, such as CONNECTING or CONNECTED, counts
                    // as on.
                    if (networkState.equals("DISCONNECTED")) {
                        CTE.statusConectividad = CTE.ConectividadStatus.WIFI_OFF.ordinal();
                    } else {
                        CTE.statusConectividad = CTE.ConectividadStatus.WIFI_ON.ordinal();
                    }
                } else if (networkName.equals("MOBILE")) {
                    if (networkState.equals("DISCONNECTED")) {
                        CTE.statusConectividad = CTE.ConectividadStatus.LTE_OFF.ordinal();
                    } else {
                        CTE.statusConectividad = CTE.ConectividadStatus.LTE_ON.ordinal();
                    }
                } else {
                    // Other network types are recorded as unknown, but event 21 is still sent.
                    CTE.statusConectividad = CTE.ConectividadStatus.DESCONOCIDO.ordinal();
                }
                CTE.cgmobile.enviarUltimaPosicionConNuevosParam(context, 21);
            } else if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                Utils.setLog("d", TAG, "action: " + "ACTION_AIRPLANE_MODE_CHANGED");
                // Unboxing a missing "state" extra throws. The catch below logs it, and no status
                // change or event is sent.
                boolean isEnabled = (boolean) intent.getExtras().get("state");
                if (isEnabled) {
                    CTE.statusConectividad = CTE.ConectividadStatus.MODO_AVION_ON.ordinal();
                } else {
                    CTE.statusConectividad = CTE.ConectividadStatus.MODO_AVION_OFF.ordinal();
                }
                CTE.cgmobile.enviarUltimaPosicionConNuevosParam(context, 21);
            } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                Utils.setLog("d", TAG, "action: " + "ACTION_SHUTDOWN");
                //Manda informacion de apagado abre evento = 200
                CTE.statusDispositivo = CTE.DispositiovStatus.ACCION_APAGADO.ordinal();
                CTE.cgmobile.enviarUltimaPosicionConNuevosParam(context, 200);
            } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Utils.setLog("d", TAG, "action: " + "ACTION_BOOT_COMPLETED");
                //Manda informacion de encendido abre evento = 200
                CTE.statusDispositivo = CTE.DispositiovStatus.INICIO_COMPLETADO.ordinal();
                CTE.cgmobile.enviarUltimaPosicionConNuevosParam(context, 200);
            } else {
                Utils.setLog("d",TAG,"other action");
            }
            // Reached after every branch, including "other action", so each broadcast received
            // produces one message frame.
            String msgInstall = "ShutdownReceiver: " + intent.getAction() + " " + Utils.getDateTime();
            Mensaje enviarMensaje = new Mensaje(msgInstall);
            enviarMensaje.crearTrama();
        } catch (Exception e) {
            Utils.setLog("e",TAG,"action error: " + e.toString());
        }
    }
}
