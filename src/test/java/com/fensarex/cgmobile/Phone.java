package com.fensarex.cgmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.fensarex.cgmobile.pojos.EnviarTrama;
import com.fensarex.cgmobile.services.Service4GMobile;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import melralio.Connect.TelerikCallbackActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.TrackingServer;

/**
 * Plays the phone under Robolectric (permissions, IMEI, battery, GPS provider, accelerometer) with
 * the tracking server stand-in on 127.0.0.1, and puts the app's process-wide state back to a fresh
 * process's, which Robolectric keeps between tests.
 */
public class Phone extends ExternalResource implements AutoCloseable {
    public static final String IMEI = "490154203237518";

    public Application app;
    public TrackingServer server;
    public ServiceController<Service4GMobile> tracking;
    public ServiceController<CondusientoService> driving;
    public Sensor accelerometer;
    private long fixTime = 1_700_000_000_000L;

    /** Sets the phone up; as a test's rule, it does so before each test and closes after it. */
    public Phone open() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        server = new TrackingServer(0);
        CTE.tcpIp = "127.0.0.1";
        CTE.tcpPort = String.valueOf(server.getPort());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        return this;
    }

    @Override
    protected void before() throws Exception {
        open();
    }

    @Override
    protected void after() {
        try {
            close();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void reset() {
        CTE.debug = false;
        CTE.debugCentral = false;
        CTE.debugCentralID = "0";
        CTE.ctx = null;
        CTE.cgmobile = null;
        CTE.condusiento = null;
        CTE.imeiService = null;
        CTE.socketAdapter = null;
        CTE.statusGPS = 0;
        CTE.statusBateria = 0;
        CTE.statusConectividad = 0;
        CTE.statusDispositivo = 0;
        CTE.lastLatitud = 0;
        CTE.lastLongitud = 0;
        CTE.lastBateryStatusSend = 0;
        CTE.contPosSinACK = 0;
        CTE.precisionAcelerometro = 5;
        CTE.altaVelocidad = false;
        CTE.preParado = false;
        CTE.flagBloquearUsoTerminal = true;
        CTE.flagNoResponderLlamadasEntrantes = true;
        CTE.flagEnviarSmsAlRemitente = true;
        CTE.lastNumber = "";
        CTE.saveNumber.clear();
        ReflectionHelpers.setStaticField(EnviarTrama.class, "TIME_TO_WAIT", 0L);
        ReflectionHelpers.setStaticField(IncomingCall.class, "PhoneListener", null);
        ReflectionHelpers.<java.util.List<?>>getStaticField(Utils.class, "listLog").clear();
    }

    public void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_TEMPERATURE, 325)
                .putExtra(BatteryManager.EXTRA_PLUGGED, status == BatteryManager.BATTERY_STATUS_CHARGING
                        ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        idle();
    }

    public TelerikCallbackActivity launch() {
        TelerikCallbackActivity activity = Robolectric.buildActivity(TelerikCallbackActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the services that the app asked Android to start (or bound), each once, as Android would. */
    public void startServices() {
        Map<String, Intent> intents = new LinkedHashMap<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            intents.put(next.getComponent().getClassName(), next);
        }
        for (Intent intent : intents.values()) {
            ComponentName component = intent.getComponent();
            if (component.getClassName().equals(Service4GMobile.class.getName())) {
                if (tracking == null) {
                    tracking = Robolectric.buildService(Service4GMobile.class, intent).create();
                }
                tracking.withIntent(intent).startCommand(0, 1);
            } else if (component.getClassName().equals(CondusientoService.class.getName())) {
                driving = Robolectric.buildService(CondusientoService.class, intent).create().startCommand(0, 1);
            }
        }
        idle();
    }

    /** Launches the app, starts its services and waits for the login and the version text. */
    public void startLoggedIn() throws Exception {
        launch();
        startServices();
        until(() -> sent("TEXT FW Ver"));
        until(() -> CTE.cgmobile.getColaPosition().size() == 0);
        settle();
    }

    /**
     * Waits until the send loop has rescheduled itself for later and no send task runs. A frame
     * queued while a run on the empty queue is under way has its immediate run replaced by that
     * run's TIME_ACK, so tests queue the next frame (or move the clock) only once this holds.
     */
    public void settle() throws InterruptedException {
        Object loop = ReflectionHelpers.getField(CTE.cgmobile, "enviarTrama");
        Handler handler = ReflectionHelpers.getField(loop, "handlerEnviarPos");
        Runnable run = ReflectionHelpers.getField(loop, "runnableEnviarPos");
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        until(() -> {
            idle();
            return tasks.getActiveCount() == 0 && handler.hasCallbacks(run)
                    && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Lets the app's main looper run for about millis, while its socket and tasks work. */
    public void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    public Location fix(double lat, double lon, float speedMetresPerSecond, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speedMetresPerSecond);
        location.setAccuracy(accuracy);
        location.setTime(fixTime += 20_000);
        // The app asks for a fix every 20 s at most; Robolectric drops faster ones by this clock.
        location.setElapsedRealtimeNanos(fixTime * 1_000_000);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
        return location;
    }

    public void shake(float x) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 1, 1}).build());
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until the condition holds, while sockets and tasks run on their threads. */
    public void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    public boolean sent(String prefix) {
        return count(prefix) > 0;
    }

    public long count(String prefix) {
        return server.lines().stream().filter(l -> l.startsWith(prefix)).count();
    }

    /** Positions the server received with this event id. */
    public long events(int id) {
        return server.lines().stream().filter(l -> l.startsWith("POSITION") && l.endsWith(" event=" + id)).count();
    }

    @Override
    public void close() throws IOException, InterruptedException {
        if (CTE.cgmobile != null) {
            CTE.cgmobile.stopSocket();
        }
        server.close();
        Thread.sleep(100);
    }
}
