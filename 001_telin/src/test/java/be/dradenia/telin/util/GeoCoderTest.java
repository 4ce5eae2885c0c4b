/*
 * Starts a local geocoding server as a separate java process on a free port. The test sets
 * geocoder.url to that server's address, calls GeoCoder.main and captures standard output to check
 * the printed point. The finally block restores System.out, clears the property and stops the
 * process even when an assertion fails.
 */
package be.dradenia.telin.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * GeoCoder.main geocodes its address at the geocoding stand-in (stubs/GeocodingStub.java, started
 * on a free loopback port) and prints the point.
 */
public class GeoCoderTest {

    @Test
    public void mainPrintsThePointOfItsAddress() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is read and then released for the
        // server process.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the single-file source with the java launcher of the current runtime, in the parent
        // directory so that the stubs path resolves from above 001_telin.
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/GeocodingStub.java", String.valueOf(port)).directory(new File("..")).redirectErrorStream(true).start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Reading the first output line waits until the server has announced itself, so main
            // is not called before the server listens. Errors go to the same stream, so a failure
            // line shows up in the assertion message.
            String started = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            assertTrue(started != null && started.startsWith("Geocoding stand-in on"), started);
            System.setProperty("geocoder.url", "http://127.0.0.1:" + port);
            // Autoflush makes sure every line main prints reaches the buffer before the
            // comparison.
            System.setOut(new PrintStream(printed, true));
            GeoCoder.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty("geocoder.url");
            stub.destroy();
        }
        // trim drops the line ending that printing adds.
        assertEquals("(51.0543, 3.7174)", printed.toString().trim());
    }
}
