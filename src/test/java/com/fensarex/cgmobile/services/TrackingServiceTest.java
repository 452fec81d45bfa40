/*
 * Drives the tracking service through a Robolectric phone rule and checks its effects in three
 * places: the shared CTE state, the location and sensor listeners it registers, and the lines a
 * local tracking server prints. Most tests start logged in. They then feed location fixes, battery
 * broadcasts, accelerometer samples or system broadcasts, and wait for the server to print
 * matching TEXT, POSITION or event lines, because sending happens off the test thread. The still
 * and moving helpers share the field x, so the stream of samples stays continuous from one call to
 * the next.
 */
package com.fensarex.cgmobile.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.fensarex.cgmobile.Phone;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.time.Duration;
import java.util.TimerTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3, 10 to 15 and 20: the tracking service and what drives it, each started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    @Rule
    public final Phone phone = new Phone();

    private LocationManager locationManager() {
        return phone.app.getSystemService(LocationManager.class);
    }

    /**
     * True while at least one location listener is registered, which is how these tests tell
     * whether GPS updates are on.
     */
    private boolean gpsListening() {
        return !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty();
    }

    /**
     * Counts any listener on the sensor manager, not only an accelerometer one, so it answers true
     * if any sensor is being listened to.
     */
    private boolean accelerometerListening() {
        return !shadowOf(phone.app.getSystemService(SensorManager.class)).getListeners().isEmpty();
    }

    @Test
    public void serviceRunsInForegroundWithItsPartsAndRestartsThemOnASecondStart() throws Exception {
        phone.startLoggedIn();
        assertNotNull(shadowOf(phone.tracking.get()).getLastForegroundNotification());
        assertNotNull(CTE.cgmobile);
        assertEquals(1, CTE.cgmobile.getStatusGps());
        assertTrue(gpsListening());
        assertTrue(accelerometerListening());
        assertEquals(1, CTE.cgmobile.getStatusSocket());
        // The first start saves the installed version, against which a later one is compared.
        assertEquals(301, Utils.getObjectSharedPreference(phone.app, "versionCode", Integer.class));

        // A second start command, with start id 2, reconnects: the server must see a second IMEI
        // login on a second connection, and the GPS and sensor listeners must still be registered
        // afterwards.
        phone.tracking.startCommand(0, 2);
        phone.until(() -> phone.count("IMEI") == 2);
        assertEquals(2, phone.server.connections());
        assertTrue(gpsListening());
        assertTrue(accelerometerListening());
    }

    @Test
    public void gpsEventsSendTextAndLastPositionWithEvent71() throws Exception {
        phone.startLoggedIn();
        // Each provider event below adds one POSITION line, so the counts run 2, 3 and 4 after
        // this first fix's line.
        phone.fix(28.1, -15.4, 5, 10);
        phone.until(() -> phone.count("POSITION") == 1);

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phone.until(() -> phone.sent("TEXT onProviderDisabled: gps") && phone.count("POSITION") == 2);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        phone.until(() -> phone.sent("TEXT onProviderEnabled: gps") && phone.count("POSITION") == 3);
        // The first registered listener is the service's GPS listener, and the test calls its
        // onStatusChanged directly with AVAILABLE.
        LocationListener gps = shadowOf(locationManager()).getLocationUpdateListeners().get(0);
        gps.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        phone.until(() -> phone.sent("TEXT onStatusChanged provider: gps, status: AVAILABLE") && phone.count("POSITION") == 4);
        // Of the four positions, three carry a time whose year differs from the fix's, so each
        // provider event sends its own time stamp rather than the fix's; those three are the
        // event-71 records.
        assertEquals(3, phone.count("POSITION time") - phone.count("POSITION time=2023"));
        assertEquals(3, phone.events(71));

        // Stopping GPS resends the last fix with its own time stamp and coordinates but speed 0,
        // then removes the location listener.
        CTE.cgmobile.stopGps();
        phone.until(() -> phone.sent("POSITION time=2023-11-14T22:13:41Z lat=28.1 lon=-15.4 speed=0"));
        assertFalse(gpsListening());
    }

    @Test
    public void batteryLevelPicksAccuracyAndChargingForcesHigh() throws Exception {
        phone.startLoggedIn();
        // From high, each battery level leaves the accuracy below it, stepping as GPS.onLocationChanged does.
        int[] levels = {50, 20, 50, 80, 20};
        // Worked through: 50 from high gives medium; 20 from medium gives low; 50 from low gives
        // medium again; 80 gives high; 20 from high gives low directly, so a drop can skip medium.
        CTE.GpsStatus[] accuracy = {CTE.GpsStatus.gpsCriteriaMedium, CTE.GpsStatus.gpsCriteriaLow,
                CTE.GpsStatus.gpsCriteriaMedium, CTE.GpsStatus.gpsCriteriaHigh, CTE.GpsStatus.gpsCriteriaLow};
        for (int i = 0; i < levels.length; i++) {
            phone.battery(levels[i], BatteryManager.BATTERY_STATUS_DISCHARGING);
            phone.fix(28.1, -15.4, 5, 10);
            // The level is read back only after a fix, and CTE.statusGPS holds the enum's ordinal
            // rather than the enum.
            assertEquals(accuracy[i].ordinal(), CTE.statusGPS);
        }

        // Charging switches to high at once, with no fix in between, and the fix that follows
        // keeps high even at level 20.
        phone.battery(20, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(CTE.GpsStatus.gpsCriteriaHigh.ordinal(), CTE.statusGPS);
        phone.fix(28.1, -15.4, 5, 10);
        assertEquals(CTE.GpsStatus.gpsCriteriaHigh.ordinal(), CTE.statusGPS);

        // With every provider off there is none to ask, and charging is still recorded.
        phone.battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // getAllProviders lists disabled providers too, so this loop turns off every provider the
        // shadow knows.
        for (String provider : locationManager().getAllProviders()) {
            shadowOf(locationManager()).setProviderEnabled(provider, false);
        }
        phone.battery(20, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(CTE.cgmobile.getChargingBattery());
    }

    /**
     * Value of the last accelerometer sample; JUnit builds a new test instance for each test, so
     * it starts at 1 in every test.
     */
    private float x = 1;

    /**
     * Repeats the current value, so each sample shows no change from the one before.
     */
    private void still(int samples) {
        for (int i = 0; i < samples; i++) {
            phone.shake(x);
        }
    }

    /**
     * Flips between 1 and 5 before each sample, starting from whatever value the last call left,
     * so each sample differs from the previous one by 4.
     */
    private void moving(int samples) {
        for (int i = 0; i < samples; i++) {
            x = x == 1 ? 5 : 1;
            phone.shake(x);
        }
    }

    @Test
    public void stillnessStopsGpsAndMovementStartsEverythingAgain() throws Exception {
        phone.startLoggedIn();
        // 5002 still samples, two past the stop threshold that the next test pins down.
        still(5002);
        assertEquals(0, CTE.cgmobile.getStatusGps());
        phone.until(() -> phone.sent("TEXT Stop GPS por acelerometro"));
        phone.settle();
        // With GPS stopped, five idle minutes must end the connection: the server prints CLOSED
        // and frame sending reads 0.
        phone.idleFor(Duration.ofMinutes(5));
        phone.until(() -> phone.sent("CLOSED") && CTE.cgmobile.getStatusEnviarTrama() == 0);

        // Eight alternating samples, more than the restart needs, turn GPS and frame sending back
        // on before the call returns; the reconnect shows up as a second IMEI login.
        moving(8);
        assertEquals(1, CTE.cgmobile.getStatusGps());
        assertEquals(1, CTE.cgmobile.getStatusEnviarTrama());
        phone.until(() -> phone.count("IMEI") == 2 && phone.sent("TEXT Start GPS por acelerometro"));
    }

    @Test
    public void stopAndRestartThresholds() throws Exception {
        phone.startLoggedIn();
        // Worked thresholds: 5000 still samples leave GPS on and the 5001st stops it; from there 5
        // moving samples are not enough and the 6th restarts it.
        still(5000);
        assertEquals(1, CTE.cgmobile.getStatusGps());
        still(1);
        assertEquals(0, CTE.cgmobile.getStatusGps());
        moving(5);
        assertEquals(0, CTE.cgmobile.getStatusGps());
        moving(1);
        assertEquals(1, CTE.cgmobile.getStatusGps());
    }

    @Test
    public void batteryBroadcastRecordsStateAndSendsEvent68OncePerStatus() throws Exception {
        phone.startLoggedIn();
        phone.fix(28.1, -15.4, 5, 10);
        phone.until(() -> phone.count("POSITION") == 1);

        // Charging at 60 sets the text, plug, temperature and status fields in CTE and marks the
        // battery as charging.
        phone.battery(60, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("Charging", CTE.statusBattery);
        assertEquals("BATTERY_PLUGGED_AC", CTE.statusBatteryPlug);
        assertEquals(33, CTE.tempBat);
        assertEquals(CTE.BateriaStatus.CARGANDO.ordinal(), CTE.statusBateria);
        assertTrue(CTE.cgmobile.getChargingBattery());
        phone.until(() -> phone.events(68) > 0);

        // Worked case: 61 while still charging keeps the same status and adds no event 68; 10
        // while discharging is a new status and adds the second.
        phone.battery(61, BatteryManager.BATTERY_STATUS_CHARGING);
        phone.battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(CTE.cgmobile.getChargingBattery());
        phone.until(() -> phone.events(68) == 2);
        // The pause and idle give any late third event time to reach the server, so a count of 2
        // here is final.
        Thread.sleep(200);
        phone.idle();
        assertEquals(2, phone.events(68));
    }

    /**
     * Builds a CONNECTIVITY_ACTION broadcast carrying a NetworkInfo of the given type and state,
     * the form the older connectivity broadcast uses.
     */
    private Intent network(int type, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
        // Robolectric's NetworkInfo leaves the type name unset.
        ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void connectivityChangeSendsEvent21AndText() throws Exception {
        phone.startLoggedIn();
        phone.fix(28.1, -15.4, 5, 10);
        // A Wi-Fi connect maps to WIFI_ON; the receiver also sends a text naming its class and the
        // action, plus an event 21.
        phone.app.sendBroadcast(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        phone.idle();
        assertEquals(CTE.ConectividadStatus.WIFI_ON.ordinal(), CTE.statusConectividad);
        phone.until(() -> phone.sent("TEXT ShutdownReceiver: android.net.conn.CONNECTIVITY_CHANGE") && phone.events(21) > 0);
    }

    @Test
    public void eachShutdownReceiverActionRecordsItsStatusAndEvent() throws Exception {
        phone.startLoggedIn();
        phone.fix(28.1, -15.4, 5, 10);
        // Each broadcast is followed by idle so its receiver has run before the status is read; a
        // mobile disconnect gives LTE_OFF and a Bluetooth connect gives DESCONOCIDO.
        phone.app.sendBroadcast(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
        phone.idle();
        assertEquals(CTE.ConectividadStatus.LTE_OFF.ordinal(), CTE.statusConectividad);
        phone.app.sendBroadcast(network(ConnectivityManager.TYPE_BLUETOOTH, NetworkInfo.State.CONNECTED));
        phone.idle();
        assertEquals(CTE.ConectividadStatus.DESCONOCIDO.ordinal(), CTE.statusConectividad);
        phone.app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        phone.idle();
        assertEquals(CTE.ConectividadStatus.MODO_AVION_ON.ordinal(), CTE.statusConectividad);
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        phone.idle();
        assertEquals(CTE.DispositiovStatus.ACCION_APAGADO.ordinal(), CTE.statusDispositivo);
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.idle();
        assertEquals(CTE.DispositiovStatus.INICIO_COMPLETADO.ordinal(), CTE.statusDispositivo);
        // After three network or airplane broadcasts and two device broadcasts, the test expects
        // three event-21 and two event-200 records.
        phone.until(() -> phone.events(21) == 3 && phone.events(200) == 2);
    }

    @Test
    public void bootLoadsImeiAndSendsText() throws Exception {
        phone.startLoggedIn();
        // Clearing the IMEI bytes shows that boot loads them again, equal to the ones used at
        // login.
        byte[] imei = CTE.imeiService;
        CTE.imeiService = null;
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.idle();
        assertArrayEquals(imei, CTE.imeiService);
        phone.until(() -> phone.sent("TEXT Movil encendiendose android.intent.action.BOOT_COMPLETED"));
    }

    @Test
    public void destroyedOrRemovedServiceIsStartedAgain() throws Exception {
        phone.startLoggedIn();
        // Destroying the service must cancel its Timer; scheduling on a cancelled java.util.Timer
        // throws IllegalStateException.
        phone.tracking.destroy();
        phone.idle();
        // The keep-alive timer ended with it.
        assertThrows(IllegalStateException.class, () -> phone.tracking.get().scheduler.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
        // Destroying also asks Android to start the service again.
        Intent restarted = shadowOf(phone.app).getNextStartedService();
        assertEquals(Service4GMobile.class.getName(), restarted.getComponent().getClassName());

        // Drains the start queue, so the next check sees only what onTaskRemoved starts.
        while (shadowOf(phone.app).getNextStartedService() != null) {
        }
        // Removing the task starts the service at once and also sets an ELAPSED_REALTIME alarm one
        // second ahead whose pending intent starts it again.
        phone.tracking.get().onTaskRemoved(new Intent());
        phone.idle();
        assertEquals(Service4GMobile.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(phone.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        assertEquals(Service4GMobile.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void missedCallNoticeAndStopTracking() throws Exception {
        phone.launch();
        // The missed-call notice goes out under id 11, with the fixed title and the number as
        // subtext.
        Utils.lanzarNotificacion(phone.app, "600111222");
        Notification notice = shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(11);
        assertEquals("Llamada perdida", shadowOf(notice).getContentTitle().toString());
        assertEquals("600111222", notice.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        // Stopping issues exactly one stop request for Service4GMobile and leaves no bound
        // connection.
        Utils.stopService4GMobile(phone.app);
        assertEquals(Service4GMobile.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(phone.app).getNextStoppedService());
        assertTrue(shadowOf(phone.app).getBoundServiceConnections().isEmpty());
    }
}
