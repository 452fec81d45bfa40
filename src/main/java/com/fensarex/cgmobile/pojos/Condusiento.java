/*
 * Tracks driving mode from GPS speeds and helps handle calls while driving. updStatus moves the
 * process-wide flags CTE.altaVelocidad and CTE.preParado and posts or cancels CTE.demoraParada on
 * CTE.handlerCondusiento. getStatus reads those flags back, so every instance shares one state.
 * The static helpers end the current call, record a caller's number and text a reply.
 */
package com.fensarex.cgmobile.pojos;

import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;

import com.fensarex.cgmobile.Activar;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.util.ArrayList;

/**
 * Driving mode. Status 0: stopped; 1: driving above CTE.velocidadCirculando; 3: slowed below
 * CTE.velocidadParada, back to 0 after CTE.deltaTiempoParada seconds unless it speeds up again.
 */
public class Condusiento {
    private static final String TAG = "Condusiento";

    public Condusiento(Context ctx) {
        Utils.setLog("d", TAG, "Condusiento constructor");
    }

    /**
     * speed comes in m/s from the GPS fix and is compared in km/h.
     */
    public void updStatus(Context ctx, float speed) {
        float velocidad = speed * 3.6f;
        Utils.setLog("d", TAG, "updStatus km/h: " + velocidad);
        if (velocidad > CTE.velocidadCirculando) {
            // Read before the flags change, so the lock screen opens only when driving starts from
            // status 0, not when speed rises again from status 3.
            boolean parado = getStatus() == 0;
            CTE.altaVelocidad = true;
            CTE.preParado = false;
            // Cancels a pending stop, so a slowdown followed by speed keeps status 1.
            CTE.handlerCondusiento.removeCallbacks(CTE.demoraParada);
            if (parado && CTE.flagBloquearUsoTerminal) {
                Utils.setLog("d", TAG, "abro pantalla de bloqueo");
                Intent intent = new Intent(ctx, Activar.class);
                // Android needs a new task to start an activity from a context that is not an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        } else if (velocidad < CTE.velocidadParada && CTE.altaVelocidad && !CTE.preParado) {
            // Posted once per slowdown: later slow fixes find preParado set and neither repost nor
            // push back the delay. Speeds between the two thresholds change nothing.
            Utils.setLog("d", TAG, "preparado");
            CTE.preParado = true;
            CTE.handlerCondusiento.postDelayed(CTE.demoraParada, CTE.deltaTiempoParada * 1000L);
        }
    }

    public int getStatus() {
        if (!CTE.altaVelocidad) {
            return 0;
        }
        // Not fast gives 0, fast and slowing gives 3, fast otherwise gives 1; no other value is
        // returned.
        return CTE.preParado ? 3 : 1;
    }

    public static boolean isBluetoothHeadsetConnected() {
        return Utils.isBluetoothHeadsetConnected();
    }

    public static void disconnectCall() {
        TelecomManager telecomManager = (TelecomManager) CTE.ctx.getSystemService(Context.TELECOM_SERVICE);
        telecomManager.endCall();
    }

    public static void saveNumber(String number) {
        CTE.lastNumber = number;
        CTE.saveNumber.add(number);
    }

    public static void sendSMS(Context ctx, String number, String text) {
        // Uses the default SMS subscription. divideMessage splits a text too long for one SMS, and
        // a single part goes out as a plain message.
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
        ArrayList<String> parts = smsManager.divideMessage(text);
        if (parts.size() > 1) {
            smsManager.sendMultipartTextMessage(number, null, parts, null, null);
        } else {
            smsManager.sendTextMessage(number, null, text, null, null);
        }
    }
}
