/*
 * Drives the app through Phone with fixes of 36 km/h (status 1) and 18 km/h (slowing), then checks
 * getStatus, the Activar lock screen and how ringing calls are handled. setUp leaves each test
 * logged in, with Phone.reset's flags: lock screen, call rejection and SMS reply all on.
 */
package com.fensarex.cgmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.fensarex.cgmobile.utils.CTE;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

/** Jobs 16 to 18: driving mode from GPS fixes, its lock screen, and calls while driving. */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {
    private static final String CALLER = "600111222";

    @Rule
    public final Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        phone.startLoggedIn();
    }

    private void speed(float kmh) {
        // Converts km/h to m/s, so 36 becomes 10 m/s; accuracy 10 m passes the app's filter.
        phone.fix(28.1, -15.4, kmh / 3.6f, 10);
    }

    private Intent lockScreenOpened() {
        // Takes the next activity the app started, or null, so each call consumes one start.
        return shadowOf(phone.app).getNextStartedActivity();
    }

    @Test
    public void fastFixStartsDrivingModeAndSlowOneEndsItLater() {
        speed(36);
        assertEquals(1, CTE.condusiento.getStatus());
        Intent lock = lockScreenOpened();
        assertEquals(Activar.class.getName(), lock.getComponent().getClassName());
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // From status 1 a slow fix starts the delayed stop: status still reads 3 at 28 s and reads
        // 0 one second later.
        speed(18);
        assertEquals(3, CTE.condusiento.getStatus());
        phone.idleFor(Duration.ofSeconds(28));
        assertEquals(3, CTE.condusiento.getStatus());
        phone.idleFor(Duration.ofSeconds(1));
        assertEquals(0, CTE.condusiento.getStatus());
    }

    @Test
    public void speedingUpAgainCancelsTheStopAndOnlyAStartOpensTheLockScreen() {
        // With the flag off, the start opens nothing. Once the flag is on, speeding up from status
        // 3 still opens nothing, and the cancelled stop leaves status 1 a minute later.
        CTE.flagBloquearUsoTerminal = false;
        speed(36);
        assertNull(lockScreenOpened());
        CTE.flagBloquearUsoTerminal = true;
        speed(18);
        speed(36);
        assertEquals(1, CTE.condusiento.getStatus());
        assertNull(lockScreenOpened());
        phone.idleFor(Duration.ofSeconds(60));
        assertEquals(1, CTE.condusiento.getStatus());
    }

    @Test
    public void lockScreenStaysWhileDrivingAndClosesAtStatus0() {
        speed(36);
        // Built from the intent that driving mode sent. It finishes only when status reaches 0,
        // between 28 and 30 s after slowing.
        Activar activar = Robolectric.buildActivity(Activar.class, lockScreenOpened()).setup().get();
        speed(18);
        phone.idleFor(Duration.ofSeconds(28));
        assertFalse(activar.isFinishing());
        phone.idleFor(Duration.ofSeconds(2));
        assertTrue(activar.isFinishing());
    }

    @Test
    public void leavingTheLockScreenOpensItAgainOnlyWithTheFlag() {
        speed(36);
        ActivityController<Activar> controller = Robolectric.buildActivity(Activar.class, lockScreenOpened()).setup();
        // Pausing it with the flag on starts it again and finishes the paused one.
        controller.pause();
        assertEquals(Activar.class.getName(), lockScreenOpened().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());

        CTE.flagBloquearUsoTerminal = false;
        // Built without an intent. With the flag off, a pause reopens nothing and the activity is
        // kept.
        controller = Robolectric.buildActivity(Activar.class).setup();
        controller.pause();
        assertNull(lockScreenOpened());
        assertFalse(controller.get().isFinishing());

        // With no driving-mode object, a pause reopens nothing either.
        CTE.condusiento = null;
        Robolectric.buildActivity(Activar.class).setup().pause();
        assertNull(lockScreenOpened());
    }

    private ShadowSmsManager ring() {
        // Subscription 1 is the default that Phone set, the one sendSMS uses.
        ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        // Puts the phone in ringing state with the caller, then sends the state-change broadcast
        // that the app's receiver gets.
        shadowOf(phone.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
        phone.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        phone.idle();
        return sms;
    }

    @Test
    public void callWhileDrivingIsEndedAndAnsweredBySms() {
        // While driving, the call is recorded and answered by SMS with CTE.txtSms, whatever number
        // of parts it was split into.
        speed(36);
        ShadowSmsManager sms = ring();
        assertEquals(CALLER, CTE.lastNumber);
        assertTrue(CTE.saveNumber.contains(CALLER));
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals(CALLER, sent.getDestinationAddress());
        assertEquals(CTE.txtSms, String.join("", sent.getParts()));

        // A second call is handled once, by the listener that the first one registered.
        shadowOf(phone.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ring();
        assertEquals(2, CTE.saveNumber.size());
    }

    @Test
    public void callIsLeftAloneWhenStoppingOrWithAHeadset() {
        speed(36);
        // At status 3 the call is left alone: lastNumber keeps the empty value reset gave it, and
        // no SMS goes out.
        speed(18);
        ShadowSmsManager sms = ring();
        assertEquals("", CTE.lastNumber);
        assertNull(sms.getLastSentMultipartTextMessageParams());

        speed(36);
        // A connected Bluetooth headset also leaves a call alone at status 1.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        ring();
        assertEquals("", CTE.lastNumber);
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }
}
