package melralio.Connect;

import android.os.BatteryManager;

import com.fensarex.cgmobile.Phone;
import com.fensarex.cgmobile.utils.CTE;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LogServer;

/**
 * The README's start: runs the app as a phone would, under Robolectric, on the stand-ins. It plays
 * the phone's part (through the tests' Phone), launches TelerikCallbackActivity, starts the services
 * that the launch asked for, feeds a short drive of GPS fixes and lets the app's loopers run.
 * -Dtracking.port=N sends the app to a tracking stand-in started on its own (java
 * stubs/TrackingServer.java N), where a person types commands; -Dstart.seconds=S keeps the app
 * running S seconds more for them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        try (LogServer log = new LogServer(Integer.getInteger("http.proxyPort")); Phone phone = new Phone().open()) {
            String external = System.getProperty("tracking.port");
            if (external != null) {
                CTE.tcpPort = external;
            }
            CTE.debugCentral = true;
            phone.launch();
            phone.startServices();
            phone.idleFor(Duration.ofSeconds(1));

            float[] kmh = {0, 20, 45, 60, 50, 35, 15, 5, 0};
            for (int i = 0; i < kmh.length; i++) {
                phone.fix(28.10 + i * 0.003, -15.42, kmh[i] / 3.6f, 8);
                phone.runFor(5_000);
            }
            phone.battery(75, BatteryManager.BATTERY_STATUS_CHARGING);
            phone.idleFor(Duration.ofSeconds(30));
            phone.runFor(3_000 + 1000L * Integer.getInteger("start.seconds", 0));

            System.out.println("[start] tracking stand-in received:");
            phone.server.lines().forEach(line -> System.out.println("[start]   " + line));
            System.out.println("[start] log stand-in received " + log.lines().size() + " lines; driving status "
                    + CTE.condusiento.getStatus() + ", frames waiting " + CTE.cgmobile.getColaPosition().size());
        }
    }
}
