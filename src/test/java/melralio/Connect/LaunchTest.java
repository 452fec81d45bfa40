/*
 * Launches the app's main activity through the phone rule and checks its start-up work. It covers
 * the page the web view loads, the context and IMEI packet stored in CTE and preferences, the
 * receivers registered at runtime and the services started. A missing device id still yields a
 * packet and a tracking start.
 */
package melralio.Connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.WebView;

import com.fensarex.cgmobile.CondusientoService;
import com.fensarex.cgmobile.Phone;
import com.fensarex.cgmobile.receiver.PowerConnectionReceiver;
import com.fensarex.cgmobile.receiver.RestartServiceReceiver;
import com.fensarex.cgmobile.receiver.ShutdownReceiver;
import com.fensarex.cgmobile.services.Service4GMobile;
import com.fensarex.cgmobile.utils.CTE;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void launchLoadsTheAppPage() {
        TelerikCallbackActivity activity = phone.launch();
        // CordovaActivity gives its web view the id 100.
        WebView webView = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void launchStartsTracking() {
        phone.launch();

        // Launch stores the application context, not the activity, in CTE.ctx.
        assertSame(phone.app, CTE.ctx);
        // A two-byte big-endian length of 15, then the 15 ASCII digits of the device id; this is
        // the same framing the tracking server reads as the login.
        byte[] packet = {0, 15, '4', '9', '0', '1', '5', '4', '2', '0', '3', '2', '3', '7', '5', '1', '8'};
        assertArrayEquals(packet, CTE.imeiService);
        // The same bytes are also kept Base64-encoded in the default preferences under
        // ImeiService.
        String saved = PreferenceManager.getDefaultSharedPreferences(phone.app).getString("ImeiService", null);
        assertArrayEquals(packet, Base64.decode(saved, Base64.DEFAULT));

        List<Class<?>> receivers = new ArrayList<>();
        // Only receivers registered at runtime appear here, and they are compared by class.
        for (ShadowApplication.Wrapper wrapper : shadowOf(phone.app).getRegisteredReceivers()) {
            receivers.add(wrapper.getBroadcastReceiver().getClass());
        }
        assertTrue(receivers.contains(PowerConnectionReceiver.class));
        assertTrue(receivers.contains(ShutdownReceiver.class));
        assertTrue(receivers.contains(RestartServiceReceiver.class));

        List<String> services = new ArrayList<>();
        Intent started;
        // Collects every queued start, since the test checks membership and not order.
        while ((started = shadowOf(phone.app).getNextStartedService()) != null) {
            services.add(started.getComponent().getClassName());
        }
        assertTrue(services.contains(Service4GMobile.class.getName()));
        assertTrue(services.contains(CondusientoService.class.getName()));
    }

    @Test
    public void launchWithoutADeviceIdStillStartsTracking() {
        shadowOf(phone.app.getSystemService(TelephonyManager.class)).setDeviceId(null);
        phone.launch();
        // With no device id the packet holds a length of 5 and the word error, and tracking starts
        // anyway.
        assertArrayEquals(new byte[] {0, 5, 'e', 'r', 'r', 'o', 'r'}, CTE.imeiService);
        assertEquals(Service4GMobile.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
    }
}
