/*
 * Checks the path of a log line written while the central-log flags are on. The line is posted
 * over HTTP, kept after a failed post, retried about a minute later, and also appended to a dated
 * file under external storage. setUp picks a free local port and points the JVM's HTTP proxy at
 * it, so the app's posts reach whichever server the test binds there. tearDown clears those
 * settings so later tests in the same JVM are not proxied.
 */
package com.fensarex.cgmobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.fensarex.cgmobile.Phone;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LogServer;

/** Job 19: log lines reach the central log stand-in, through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class CentralLogTest {
    @Rule
    public final Phone phone = new Phone();
    private int port;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // test's HTTP servers can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void logLineIsKeptUntilTheLogServerAnswersAndWrittenToTheLogFile() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        failing.createContext("/", exchange -> {
            posts.incrementAndGet();
            // A 500 with length -1 sends no body, so the post counts as failed.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // The flags are set only around this call and cleared before waiting, so the later post
        // and retry rely on the line already being queued.
        CTE.debug = true;
        CTE.debugCentral = true;
        Utils.setLog("d", "CentralLogTest", "line one");
        CTE.debug = false;
        CTE.debugCentral = false;
        phone.until(() -> posts.get() > 0);
        // A failed post is tried again a minute later, not at once.
        phone.runFor(500);
        assertEquals(1, posts.get());
        // The failing server must release the port before the log server binds the same one.
        failing.stop(0);

        try (LogServer server = new LogServer(port)) {
            // Advancing the clock by a minute brings the retry, which now gets a 200; the line's
            // imei field reads 0 in this test.
            phone.idleFor(Duration.ofMinutes(1));
            phone.until(() -> server.lines().stream()
                    .anyMatch(l -> l.startsWith("LOG imei=0 time=") && l.endsWith("modulo=CentralLogTest log=d/line one")));
        }
        File log = new File(Environment.getExternalStorageDirectory(), "4gmobile/CentralLogTest" + Utils.DateString() + ".txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains(" - d/line one"));
    }
}
