/*
 * Runs a sticky foreground service that sets up or restarts a shared Cgmobile instance held in the
 * static CTE.cgmobile, and tries to come back after it is stopped. onCreate stores the contexts
 * and starts a one-second timer that posts an empty runnable to a Handler. onStartCommand goes to
 * the foreground, then either builds Cgmobile and calls its three start methods, or calls the
 * three restart methods on the instance it already has. onDestroy cancels the timer and broadcasts
 * IWillStartAuto. onTaskRemoved sends the same broadcast and sets a one-shot alarm that starts
 * this service again about a second later.
 */
package com.fensarex.cgmobile.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.fensarex.cgmobile.pojos.Cgmobile;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class Service4GMobile extends Service {
    private static String TAG = "Service4GMobile";
    /**
     * Used by keepAwake and onDestroy; once cancelled, a Timer cannot schedule again, so each
     * service instance has its own.
     */
    final Timer scheduler = new Timer();
    TimerTask keepAliveTask;
    private Context ctx;

    @Override
    public IBinder onBind(Intent intent) {
        Utils.setLog("d", TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Utils.setLog("d", TAG, "onCreate");
        super.onCreate();
        ctx = this;
        // The application context outlives this service, so it stays usable from the static CTE
        // after a restart.
        CTE.ctx = getApplicationContext();
        keepAwake();
    }

    public void keepAwake() {
        // The Handler binds to the calling thread's Looper, which is the main thread when called
        // from onCreate, so posted runnables run there and not on the Timer thread.
        final Handler handler = new Handler();
        keepAliveTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // periodic no-op posted every second to keep the service active
                    }
                });
            }
        };

        // Delay 0 and period 1000 ms: the first run is at once, then one every second until
        // scheduler.cancel().
        scheduler.schedule(keepAliveTask, 0, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Utils.setLog("d", TAG, "FirstService onStartCommand");

        // This runs before the try, so the service is in the foreground even when Cgmobile setup
        // throws.
        startForeground(1, getNotification());
        try {
            // CTE.cgmobile is static, so it lasts between service instances in the same process,
            // and a later start reuses it.
            if (CTE.cgmobile == null) {
                Utils.setLog("d", TAG, "onStartCommand cgmobile == null");
                CTE.cgmobile = new Cgmobile(ctx);
                CTE.cgmobile.startGps();
                CTE.cgmobile.startAcelerometro();
                CTE.cgmobile.startSocket();
            } else {
                Utils.setLog("d", TAG, "onStartCommand cgmobile != null");
                CTE.cgmobile.restartGps();
                CTE.cgmobile.restartAcelerometro();
                CTE.cgmobile.restartSocket();

            }
        } catch (Exception e) {
            // Failures are only logged; the method still returns START_STICKY.
            Utils.setLog("e", TAG, "FirstService onStartCommand error: " + e.toString());
        }

        // START_STICKY asks the system to recreate the service after its process is killed; the
        // intent may then be null, and this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.setLog("d", TAG, "FirstService Destroyed");
        // The keep-alive timer started in onCreate ends with this instance.
        scheduler.cancel();
        try {
            Utils.setLog("d", TAG, "sendBroadcast");
            Intent intent = new Intent("IWillStartAuto"); //set the info for the listener
            sendBroadcast(intent);
        } catch (Exception e) {
            Utils.setLog("d", TAG, "sendBroadcast error: " + e.toString());
        }


    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Utils.setLog("d", TAG, "onTaskRemoved");
        try {
            Utils.setLog("d", TAG, "sendBroadcast");
            Intent intent = new Intent("IWillStartAuto"); //set the info for the listener
            sendBroadcast(intent);
        } catch (Exception e) {
            Utils.setLog("d", TAG, "sendBroadcast error: " + e.toString());
        }
        try {
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());

            // With FLAG_ONE_SHOT, this PendingIntent with request code 1 can be sent only once.
            PendingIntent restartServicePendintIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot, sleep included, but does not wake the device; if
            // it is asleep, the alarm fires at the next wake.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendintIntent);

            // This is reached only when the alarm was set without an exception.
            super.onTaskRemoved(rootIntent);
        } catch (Exception e) {
            Utils.setLog("d", TAG, "onTaskRemoved error: " + e.toString());
        }

    }

    private Notification getNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(true);
        Notification n = builder.build();
        // This assignment replaces the flags that build() set, leaving only these two bits.
        n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_FOREGROUND_SERVICE;
        return n;
    }
}
