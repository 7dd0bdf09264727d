/*
 * Exercises a CoAP server and a script-side response handler over UDP on the loopback address.
 * Each test picks a free port, starts a DpdlCoAPServer through started, which polls isRunning
 * until the server thread is up, and talks to it with a Californium client built by client. Server
 * and client are shut down in finally blocks, so a failed assertion does not leave the port bound
 * for later tests. The last test writes a class-reference file so a script can load CoAP client
 * classes by short names, redirects System.out and waits for the handler's printed lines.
 */
package dpdl.dpdlCoAP;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.elements.config.Configuration;
import org.eclipse.californium.elements.config.UdpConfig;
import org.junit.jupiter.api.Test;

import dpdl.dpdlDpdlEngine.DpdlEngineInterface;
import dpdl.dpdlDpdlEngine.EngineSettings;
import unnamed.ObjectReferences;

/** The CoAP server and the script's response handler, on 127.0.0.1 only. */
class CoapTest {

    /**
     * Binding to port 0 lets the operating system pick an unused UDP port; the socket is closed on
     * leaving the try block, so the returned number is free, but nothing holds it until the server
     * binds.
     */
    static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The start() result is asserted first, then isRunning is polled up to 50 times at 100 ms,
     * about five seconds, because the server comes up on its own thread.
     */
    static DpdlCoAPServer started(int port, boolean writable, String value) throws Exception {
        DpdlCoAPServer server = new DpdlCoAPServer(port, 0, 0, writable, "temp", "text/plain", value);
        assertTrue(server.start());
        for (int i = 0; i < 50 && !server.isRunning(); i++) Thread.sleep(100);
        assertTrue(server.isRunning());
        return server;
    }

    static CoapClient client(int port) {
        // The CoAP and UDP configuration modules are registered before createStandardWithoutFile
        // builds the configuration, so it carries their keys; setting an endpoint gives each
        // client its own socket instead of a default shared one.
        CoapConfig.register();
        UdpConfig.register();
        CoapClient c = new CoapClient("coap://127.0.0.1:" + port + "/temp");
        c.setEndpoint(new CoapEndpoint.Builder().setConfiguration(Configuration.createStandardWithoutFile()).build());
        return c;
    }

    @Test
    void servesAndUpdatesResourceReadOnly() throws Exception {
        int port = freePort();
        DpdlCoAPServer server = started(port, false, "21.5");
        CoapClient c = client(port);
        try {
            CoapResponse r = c.get();
            assertEquals("21.5", r.getResponseText());
            // Content format 0 is the CoAP registry number for text/plain, matching the media type
            // passed in started.
            assertEquals(0, r.getOptions().getContentFormat()); // text/plain
            assertTrue(server.setResource("temp", "text/plain", "22.0"));
            assertEquals("22.0", c.get().getResponseText());
            // The server was built with writable false, so a PUT is answered 4.05 Method Not
            // Allowed, and the following GET shows the stored value unchanged.
            assertEquals(ResponseCode.METHOD_NOT_ALLOWED, c.put("x", 0).getCode());
            assertEquals("22.0", c.get().getResponseText());
        } finally {
            c.shutdown();
            server.stop();
        }
        // Binding a new socket on the same port would throw if stop had left the server's socket
        // open; it is closed at once to free the port again.
        assertFalse(server.isRunning());
        new DatagramSocket(port).close(); // the port is free again
    }

    @Test
    void writableServerStoresPutAndDecodesHexValue() throws Exception {
        int port = freePort();
        // A value starting with 0x is served as the bytes its hex digits give, so 0x3132 yields
        // the two bytes 0x31 and 0x32 rather than six characters.
        DpdlCoAPServer server = started(port, true, "0x3132");
        CoapClient c = client(port);
        try {
            assertArrayEquals(new byte[] {0x31, 0x32}, c.get().getPayload());
            // With writable true, the PUT gets 2.04 Changed, and its payload becomes what later
            // GETs return.
            assertEquals(ResponseCode.CHANGED, c.put("hello", 0).getCode());
            assertEquals("hello", c.get().getResponseText());
        } finally {
            c.shutdown();
            server.stop();
        }
    }

    @Test
    void failedSetupEndsThreadInsteadOfSpinning() throws Exception {
        int port = freePort();
        DpdlCoAPServer first = started(port, false, "1");
        // A second server on a port the first one already holds cannot bind; its private thread
        // field is read by reflection so the test can join that thread.
        DpdlCoAPServer second = new DpdlCoAPServer(port, 0, 0, false, "temp", "text/plain", "2");
        Field f = DpdlCoAPServer.class.getDeclaredField("thread");
        f.setAccessible(true);
        try {
            second.start();
            Thread t = (Thread) f.get(second);
            // Joining for up to five seconds, then checking isAlive, turns a thread that keeps
            // retrying into a test failure instead of a hang.
            t.join(5000);
            assertFalse(t.isAlive());
            assertFalse(second.isRunning());
        } finally {
            first.stop();
        }
    }

    @Test
    void scriptHandlerGetsResponseAndFailure() throws Exception {
        // The library subfolder name is kept as bytes in a private ObjectReferences field; reading
        // it by reflection puts the class-reference file where the engine looks for it.
        Field lib = ObjectReferences.class.getDeclaredField("libDirBytes");
        lib.setAccessible(true);
        File refs = new File(EngineSettings.DPDL_LIBRARY_PATH + new String((byte[]) lib.get(new ObjectReferences()))
                + EngineSettings.dpdl_class_ref);
        refs.getParentFile().mkdirs();
        String coap = "it.unipr.netsec.mjcoap.coap.";
        // Each line maps a fully qualified class name to the short name the script passes to
        // loadObj and getClass.
        Files.writeString(refs.toPath(), coap + "client.CoapClient CoapClient\n" + coap + "provider.CoapURI CoapURI\n"
                + coap + "message.CoapRequestMethod CoapRequestMethod\n"
                + "dpdl.dpdlDpdlEngine.extensions.DpdlCoAPResponseHandler DpdlCoAPResponseHandler\n");
        int port = freePort();
        // A second free port with no server on it gives the request that must fail.
        int dead = freePort();
        DpdlCoAPServer server = started(port, false, "21.5");
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush sends each println from the handler's callbacks straight into the buffer that
        // the loop below polls.
        System.setOut(new PrintStream(out, true));
        try {
            Vector<String> code = new Vector<>();
            // The script defines onResponse and onRequestFailure, wraps the client in a
            // DpdlCoAPResponseHandler, and sends one GET to the live port and one to the dead
            // port; the handler calls back into those functions as answers or failures arrive.
            for (String line : ("func onResponse(text)\n  println(\"got \" + text)\nend\n"
                    + "func onRequestFailure(info)\n  println(\"failed \" + info)\nend\n"
                    + "client = loadObj(\"CoapClient\")\nhandler = loadObj(\"DpdlCoAPResponseHandler\", client)\n"
                    + "m = getClass(\"CoapRequestMethod\")\nget = m.GET\nnone = null(\"java.lang.Object\")\n"
                    + "client.request(get, loadObj(\"CoapURI\", \"coap://127.0.0.1:" + port + "/temp\"), 0, none, handler)\n"
                    + "client.request(get, loadObj(\"CoapURI\", \"coap://127.0.0.1:" + dead + "/temp\"), 0, none, handler)\n").split("\n"))
                code.add(line);
            // Status 1 means the script itself ran; answers come later, so the loop polls up to
            // 150 times at 100 ms until the failure line appears.
            assertEquals(1, new DpdlEngineInterface(true).DPDLAPI_execDpdlCode_(code));
            for (int i = 0; i < 150 && !out.toString().contains("failed"); i++) Thread.sleep(100);
        } finally {
            // System.out is restored and the reference file removed even if the script throws, so
            // later tests see the normal console and no stray mappings.
            System.setOut(old);
            server.stop();
            refs.delete();
        }
        assertTrue(out.toString().contains("got 21.5\n"), out.toString());
        assertTrue(out.toString().contains("failed Request failure\n"), out.toString());
    }
}
