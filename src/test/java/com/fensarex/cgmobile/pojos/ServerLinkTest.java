/*
 * Runs the app against TrackingServer, which records what it receives as lines such as "IMEI",
 * "TEXT", "POSITION" or "CLOSED". Checks cover login, sending and acking positions, queue order,
 * replies to server commands, resends and reconnects. Phone's until, settle and idleFor move the
 * main looper clock while the socket thread runs in real time.
 */
package com.fensarex.cgmobile.pojos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.fensarex.cgmobile.Phone;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.TrackingServer;

/** Jobs 4 to 9: the link to the tracking server stand-in, as Service4GMobile joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void loginSendsImeiAndVersion() throws Exception {
        phone.launch();
        phone.startServices();
        // The login goes out as the IMEI followed by the version text, after which the send loop
        // reports status 1.
        phone.until(() -> phone.sent("TEXT FW Ver: 3.01; VersionCode: 301"));
        assertTrue(phone.sent("IMEI " + Phone.IMEI));
        assertEquals(1, CTE.cgmobile.getStatusEnviarTrama());
    }

    @Test
    public void accurateFixIsSentAndAckedInaccurateOneDropped() throws Exception {
        phone.startLoggedIn();
        // Accuracy 10 is kept: the fix is sent, acked, saved as lastPosition and removed from the
        // queue.
        phone.fix(28.1, -15.4, 5, 10);
        phone.until(() -> phone.sent("POSITION"));
        assertTrue(phone.sent("POSITION time=2023-11-14T22:13:40Z lat=28.1 lon=-15.4 speed=18 event=0"));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(phone.app).getString("lastPosition", null));
        phone.until(() -> CTE.cgmobile.getColaPosition().size() == 0);

        // Accuracy 100 is dropped before it reaches the queue, so nothing more is sent.
        phone.fix(28.2, -15.4, 5, 100);
        assertEquals(0, CTE.cgmobile.getColaPosition().size());
        assertEquals(1, phone.count("POSITION"));
    }

    @Test
    public void textFramesAreDroppedOnceWrittenAndFirstOnesOvertakePositions() throws Exception {
        phone.launch();
        // Services are not started here, so the fix and the text frame queue up before any socket
        // exists.
        CTE.cgmobile = new Cgmobile(phone.app);
        CTE.cgmobile.startGps();
        phone.fix(28.1, -15.4, 5, 10);
        // crearTramaFirst puts the text frame ahead of the queued position, as codec byte 12 at
        // offset 8 shows.
        new Mensaje("first").crearTramaFirst();
        assertEquals(12, GPS.getColaPosition().getPosition(0)[8]);

        CTE.cgmobile.startSocket();
        phone.until(() -> phone.sent("TEXT FW Ver"));
        phone.until(() -> CTE.cgmobile.getColaPosition().size() == 0);
        // After the login at index 0, the text frames come first in queue order and the position
        // last. The queue empties, so text frames leave once written, with no ack.
        List<String> lines = phone.server.lines();
        assertEquals("TEXT first", lines.get(1));
        assertTrue(lines.get(2).startsWith("TEXT GPS activado"));
        assertTrue(lines.get(3).startsWith("POSITION"));
    }

    private void command(String command, String replyPrefix) throws Exception {
        // Counts earlier replies first, since the same prefix can arrive again, as getver's does
        // after the login.
        long before = phone.count("TEXT " + replyPrefix);
        phone.server.send(command);
        phone.until(() -> phone.count("TEXT " + replyPrefix) > before);
        phone.settle();
    }

    @Test
    public void serverCommandsAreAnswered() throws Exception {
        phone.startLoggedIn();
        command("getver", "FW Ver: 3.01; VersionCode: 301");
        command("getgps", "gps proximamente ");
        command("getlog", "getlog,0");
        command("setlog,0,12", "setlog,0");
        // setlog,0,12 stores 12 as CTE.debugCentralID.
        assertEquals("12", CTE.debugCentralID);
        command("help", "getver, getgps, getlog, setlog, getsize, setsize ");
        command("getsize", "colaPosition size: 0 ");
        command("setsize", "colaPosition vaciar: 0 ");
        command("setparam 71 9", "Param ID:71 New Val:9");
        command("setparam 242 0", "Param ID:242 New Val:0");
        // An unknown command still gets a reply.
        command("reboot", "mensaje desconocido ");
        // setparam replies before it applies the value; the next command's reply comes after that.
        assertEquals(9, CTE.precisionAcelerometro);
        // setparam 71 set the accelerometer precision, and setparam 242 0 stored "0" for both
        // debug preferences.
        assertEquals("0", Utils.getObjectSharedPreference(phone.app, "debug", String.class));
        assertEquals("0", Utils.getObjectSharedPreference(phone.app, "debugCentral", String.class));
    }

    @Test
    public void malformedCommandIsRefusedWithoutReply() throws Exception {
        phone.startLoggedIn();
        // A setparam without a value gets no reply and changes nothing.
        phone.server.send("setparam 71");
        // A size past the frame's end: "getver" said to be 50 bytes long.
        byte[] frame = new byte[26];
        // Codec 12 at offset 8, and 50 in the low byte of the big-endian size at offset 11.
        frame[8] = 12;
        frame[14] = 50;
        System.arraycopy("getver".getBytes(), 0, frame, 15, 6);
        new Respuesta(frame).tratarTrama();
        command("getver", "FW Ver");
        // Precision keeps the 5 that reset gave it. Two FW Ver replies (one from the login, one
        // from the last command) show the bad frame was not answered.
        assertEquals(5, CTE.precisionAcelerometro);
        assertEquals(2, phone.count("TEXT FW Ver"));
        assertEquals(0, phone.count("TEXT Param"));
    }

    @Test
    public void unackedPositionIsResentAndAfterTwoMoreTheSocketRestarts() throws Exception {
        phone.startLoggedIn();
        // With acks off, the position stays queued and is written again each time the clock moves
        // 5 minutes.
        phone.server.acking = false;
        phone.fix(28.1, -15.4, 5, 10);
        for (int sends = 1; sends <= 3; sends++) {
            final long expected = sends;
            phone.until(() -> phone.count("POSITION") == expected);
            // The send task reschedules itself after the write; the clock moves on once it has.
            phone.settle();
            phone.idleFor(Duration.ofMinutes(5));
        }
        // After the third unacked send the socket restarts: a second login arrives and the unacked
        // count is back to 0.
        phone.until(() -> phone.count("IMEI") == 2);
        assertEquals(0, CTE.contPosSinACK);
    }

    @Test
    public void emptyQueueWithGpsStoppedSendsEvent200AndClosesTheSocket() throws Exception {
        // The last position comes from an earlier run: no fix now, so no ack races the send loop,
        // and the stop has no fix to park.
        Utils.setObjectSharedPreference(phone.app, new Position(0, -15.4, 28.1, 0, 0, 0, 0, 80, 0), "lastPosition");
        phone.startLoggedIn();
        // With GPS stopped and the queue empty, the next run of the send loop leaves a position
        // with event id 200 (byte 34) at the head of the queue and closes the socket.
        CTE.cgmobile.stopGps();
        phone.idleFor(Duration.ofMinutes(5));
        phone.until(() -> phone.sent("CLOSED"));
        assertEquals(0, CTE.cgmobile.getStatusSocket());
        assertEquals((byte) 200, CTE.cgmobile.getColaPosition().getPosition(0)[34]);
    }

    @Test
    public void closedOrRefusedLinkReconnects30SecondsLater() throws Exception {
        phone.startLoggedIn();
        int port = phone.server.getPort();
        phone.server.close();
        // The server closing its end ends the read, which the app reports as status 0.
        phone.until(() -> CTE.cgmobile.getStatusSocket() == 0);
        // Its write fails while the link is down, and it waits for the new link.
        new Mensaje("while closed").crearTrama();
        phone.settle();
        assertEquals(1, CTE.cgmobile.getColaPosition().size());
        phone.idleFor(Duration.ofSeconds(30));
        // 30 s after the close, the restart timer is armed.
        phone.until(() -> CTE.cgmobile.getFlagTimerSocketRestart());
        phone.server = new TrackingServer(port);
        phone.idleFor(Duration.ofSeconds(29));
        // Gives the socket thread time to connect in case the retry came early, so the check below
        // means something.
        Thread.sleep(200);
        assertFalse(phone.sent("IMEI"));
        phone.idleFor(Duration.ofSeconds(1));
        // One more second fires the retry: the app logs in again, then sends the text kept in the
        // queue.
        phone.until(() -> phone.sent("TEXT while closed"));
        assertTrue(phone.sent("IMEI " + Phone.IMEI));
    }
}
