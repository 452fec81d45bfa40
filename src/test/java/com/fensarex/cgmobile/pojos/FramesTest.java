/*
 * Builds frames with Position and Mensaje and reads them back with ByteBuffer, which is
 * big-endian, checking each against CRC16. Mensaje frames go into the static queue behind
 * GPS.getColaPosition. Cgmobile.ack is checked against the frame at the head of that queue.
 */
package com.fensarex.cgmobile.pojos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensarex.cgmobile.Phone;
import com.fensarex.cgmobile.utils.CRC16;
import com.fensarex.cgmobile.utils.CTE;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame rules that the server link rests on: CRC, codec-8 and codec-12 layouts, ack or not. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {
    @Rule
    public final Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        // A Cgmobile with no services and no socket, so frames are only built and queued.
        CTE.ctx = phone.app;
        CTE.cgmobile = new Cgmobile(phone.app);
    }

    @Test
    public void crc16IsTheIbmChecksum() {
        // 0xBB3D is the standard check value of this CRC over the digits 1 to 9; empty input
        // returns the initial 0.
        assertEquals(0xBB3D, CRC16.calculateCRC("123456789".getBytes()));
        assertEquals(0, CRC16.calculateCRC(new byte[0]));
    }

    @Test
    public void positionFrameLayout() {
        Position position = new Position();
        position.setTimeStamp(0x0102030405L);
        position.setLatitud(28.5);
        position.setLongitud(-15.25);
        position.setAltitud(300);
        position.setVelocidad(5);
        position.setBateria(80);
        position.setDistanciaEntreDosPuntos(70000);
        position.setEventIOID(68);
        byte[] frame = position.createTrama();

        ByteBuffer b = ByteBuffer.wrap(frame);
        // The 65 bytes hold 4 zero bytes and a 4-byte length of 53 (65 minus these 8 and the 4 CRC
        // bytes), then codec 8 and a count of 1.
        assertEquals(65, frame.length);
        assertEquals(0, b.getInt(0));
        assertEquals(53, b.getInt(4));
        assertEquals(8, frame[8]);
        assertEquals(1, frame[9]);
        assertEquals(0x0102030405L, b.getLong(10));
        // Coordinates are degrees times 10^7, longitude first: -15.25 gives -152500000 and 28.5
        // gives 285000000.
        assertEquals(-152500000, b.getInt(19));
        assertEquals(285000000, b.getInt(23));
        assertEquals(300, b.getShort(27));
        // Speed 5 goes out as 18, which is 5 times 3.6.
        assertEquals(18, b.getShort(32));
        assertEquals(68, frame[34]);
        assertEquals(80, b.getShort(51));
        assertEquals(70000, b.getInt(55));
        assertEquals(1, frame[60]);
        // The count is repeated before the CRC, which covers bytes 8 to 60 and sits as an int in
        // the last four bytes.
        assertEquals(CRC16.calculateCRC(Arrays.copyOfRange(frame, 8, 61)), b.getInt(61));
    }

    @Test
    public void textFrameLayoutAndAckOnlyForPositions() {
        new Mensaje("help").crearTrama();
        byte[] frame = GPS.getColaPosition().getPosition(0);

        ByteBuffer b = ByteBuffer.wrap(frame);
        // The 24 bytes hold length 12, codec 12, count 1, type 6, a 4-byte text size, the text,
        // count 1 again and the CRC over bytes 8 to 19.
        assertEquals(24, frame.length);
        assertEquals(0, b.getInt(0));
        assertEquals(12, b.getInt(4));
        assertArrayEquals(new byte[] {12, 1, 6}, Arrays.copyOfRange(frame, 8, 11));
        assertEquals(4, b.getInt(11));
        assertEquals("help", new String(frame, 15, 4));
        assertEquals(1, frame[19]);
        assertEquals(CRC16.calculateCRC(Arrays.copyOfRange(frame, 8, 20)), b.getInt(20));
        // ack is false while a text frame heads the queue, and true once a position frame is put
        // before it.
        assertFalse(CTE.cgmobile.ack());

        GPS.getColaPosition().addFirst(new Position().createTrama());
        assertTrue(CTE.cgmobile.ack());

        // Sizes count the text's bytes: "Conexión" is 8 characters in 9 bytes.
        new Mensaje("Conexi\u00f3n").crearTrama();
        // The queue now holds the position, "help" and this frame, so this frame is at index 2.
        frame = GPS.getColaPosition().getPosition(2);
        b = ByteBuffer.wrap(frame);
        assertEquals(29, frame.length);
        assertEquals(17, b.getInt(4));
        assertEquals(9, b.getInt(11));
        assertEquals("Conexi\u00f3n", new String(frame, 15, 9, StandardCharsets.UTF_8));
        assertEquals(1, frame[24]);
        assertEquals(CRC16.calculateCRC(Arrays.copyOfRange(frame, 8, 25)), b.getInt(25));
    }
}
