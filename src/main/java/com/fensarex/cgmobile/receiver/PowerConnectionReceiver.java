/*
 * Handles battery broadcasts. It logs every extra and stores the "temperature" extra in
 * CTE.tempBat, converted from tenths to whole degrees. It maps EXTRA_STATUS onto CTE.statusBateria
 * (a BateriaStatus ordinal) and the text CTE.statusBattery, and it keeps CTE.cgmobile's charging
 * flag in step: true for charging or full, false otherwise. It records the plug type in
 * CTE.statusBatteryPlug, and when statusBateria differs from the last value sent, it sends the
 * last position with event 68.
 */
package com.fensarex.cgmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.util.Set;

public class PowerConnectionReceiver extends BroadcastReceiver {
    private final static String TAG = "PowerConnectionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                for(String key : keys) {
                    Object element = bundle.get(key);
                    Utils.setLog("d",TAG, String.format("%s %s (%s)", key, element.toString(), element.getClass().getName()));
                    if (key.equals("temperature")) {
                        try {
                            Log.e(TAG,"tempBat: " + element);
                            // The extra is in tenths of a degree. For example, 315 becomes 31.5,
                            // which rounds to 32.
                            CTE.tempBat = Math.round(Float.parseFloat(element.toString())/10);
                        } catch (Exception e) {
                            // A bad temperature value is logged, and the loop goes on with the
                            // other extras.
                            Log.e(TAG, "error tempBat: " + e.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.toString());
        }

        // A missing extra gives -1, which matches no known status and falls to the last branch.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            CTE.statusBateria = CTE.BateriaStatus.DESCONOCIDO.ordinal();
            CTE.statusBattery = "Unknown";
            try {
                // The setter is called only when the flag actually changes.
                if (CTE.cgmobile.getChargingBattery()) {
                    CTE.cgmobile.setChargingBattery(false);
                }
            } catch (Exception e) {
                Utils.setLog("e",TAG,"error: " + e.toString());
            }
        } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            CTE.statusBateria = CTE.BateriaStatus.CARGANDO.ordinal();
            CTE.statusBattery = "Charging";
            try {
                if (!CTE.cgmobile.getChargingBattery()) {
                            CTE.cgmobile.setChargingBattery(true);

            }
            } catch (Exception e) {
                Utils.setLog("e",TAG,"error: " + e.toString());
            }
        } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            CTE.statusBateria = CTE.BateriaStatus.DESCARGANDO.ordinal();
            CTE.statusBattery = "Discharging";
            try {
                if (CTE.cgmobile.getChargingBattery()) {
                    CTE.cgmobile.setChargingBattery(false);
                }
            } catch (Exception e) {
                Utils.setLog("e",TAG,"error: " + e.toString());
            }
        } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            CTE.statusBateria = CTE.BateriaStatus.NO_CARGANDO.ordinal();
            CTE.statusBattery = "Not Charging";
            try {
                if (CTE.cgmobile.getChargingBattery()) {
                    CTE.cgmobile.setChargingBattery(false);
                }
            } catch (Exception e) {
                Utils.setLog("e",TAG,"error: " + e.toString());
            }
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            CTE.statusBateria = CTE.BateriaStatus.BATERIA_CARGADA.ordinal();
            CTE.statusBattery = "Full";
            try {
                if (!CTE.cgmobile.getChargingBattery()) {
                    CTE.cgmobile.setChargingBattery(true);
                }
            } catch (Exception e) {
                Utils.setLog("e",TAG,"error: " + e.toString());
            }
        } else {
            // For an unrecognised status, CTE.statusBateria keeps its previous value, so this
            // branch alone never triggers event 68.
            try {
                if (CTE.cgmobile.getChargingBattery()) {
                    CTE.cgmobile.setChargingBattery(false);
                }
            } catch (Exception e) {
                Utils.setLog("e",TAG,"error: " + e.toString());
            }
            // The raw status number is stored as text, for example "-1".
            CTE.statusBattery = status + "";
        }
        // -1 when the extra is missing. 0, meaning running on battery, also matches no branch and
        // is stored as "0".
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
            CTE.statusBatteryPlug = "BATTERY_PLUGGED_AC";
        } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
            CTE.statusBatteryPlug = "BATTERY_PLUGGED_USB";
        } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            CTE.statusBatteryPlug = "BATTERY_PLUGGED_WIRELESS";
        } else {
            // Unknown or absent plug values are kept as their numbers in text form.
            CTE.statusBatteryPlug =  chargePlug + "";
        }

        Utils.setLog("d",TAG,"status: " + status);
        Utils.setLog("d",TAG,"chargePlug: " + chargePlug);
        //Mando evento 68
        try {
            // Compares ordinals. For example, a change from DESCARGANDO to CARGANDO differs, so an
            // event is sent; a repeated CARGANDO broadcast sends nothing.
            if (CTE.lastBateryStatusSend != CTE.statusBateria) {
                // Actualizo la bateria
                CTE.lastBateryStatusSend = CTE.statusBateria;
                // Mando evento 68
                Utils.setLog("d", TAG, "envio evento 68");
                // The last-sent value is updated before this call, so a failed send is not retried
                // on the next broadcast with the same status.
                CTE.cgmobile.enviarUltimaPosicionConNuevosParam(context, 68);
            }
        } catch (Exception e) {
            Utils.setLog("d",TAG,"envio evento 68 error: " + e.toString());
        }

    }
}
