/*
 * Runs the DPDLLIB TCP relay commands as scripts through RecordStoreTest.run and checks what they
 * print: one server per port, text and join or leave notices relayed among a raw socket and two
 * script clients, and 0 from a failed connect or from a send on an unopened slot.
 */
package dpdl.dpdlDpdlEngine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The TCP relay server and client commands from a script, on 127.0.0.1 and free ports only. */
class TcpTest {

    /**
     * Port 0 makes the system choose an unused port; the socket closes on return, so the port is
     * free for the server under test.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void serverStartsOnceAPort() throws Exception {
        int port = freePort();
        // The first server takes the port and prints 1; the second, on the same port, prints 0.
        String out = RecordStoreTest.run("println(\"servers \" + DPDLLIB_createServer(0, " + port + ") + \" \" + DPDLLIB_createServer(1, " + port + "))");
        assertTrue(out.contains("servers 1 0\n"), out);
    }

    @Test
    void clientsRelayTextAndNotices() throws Exception {
        int port = freePort();
        // The socket reads block, so a silent relay fails the test after 20 seconds instead of
        // hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            RecordStoreTest.run("DPDLLIB_createServer(0, " + port + ")");
            // a plain peer, in the relay before the script's clients; it leaves when it reads "bye"
            Socket peer = new Socket("127.0.0.1", port);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            new DataOutputStream(peer.getOutputStream()).writeUTF("peer");
            // Each message comes back to every member, sender included, prefixed by the sender's
            // address and "#".
            assertEquals("/127.0.0.1#peer", in.readUTF());
            new Thread(() -> {
                try {
                    while (!in.readUTF().endsWith("#bye")) {
                    }
                    peer.close();
                } catch (Exception e) {
                }
            }).start();
            String a = "DPDLLIB_readClientData(0)";
            String out = RecordStoreTest.run("println(\"c0 \" + DPDLLIB_createClient(0, \"127.0.0.1\", " + port + "))",
                    "DPDLLIB_sendClientData(0, \"first\")",
                    "println(\"r0 \" + " + a + ")",
                    "println(\"c1 \" + DPDLLIB_createClient(1, \"127.0.0.1\", " + port + "))",
                    "println(\"r0 \" + " + a + ")",
                    "println(\"s1 \" + DPDLLIB_sendClientData(1, \"hello\"))",
                    "println(\"r0 \" + " + a + ")",
                    "println(\"r1 \" + DPDLLIB_readClientData(1))",
                    "DPDLLIB_sendClientData(0, \"bye\")",
                    "println(\"r0 \" + " + a + ")",
                    "println(\"r0 \" + " + a + ")");
            // Server log lines can interleave with the script's output, so they are stripped
            // first; the final "has left." follows the peer closing after it reads "bye".
            assertTrue(out.replaceAll("(?m)^(Opening|listening|Connection accepted).*\n", "").contains(
                    "c0 1\nr0 /127.0.0.1#first\nc1 1\nr0 /127.0.0.1 has joined.\ns1 1\nr0 /127.0.0.1#hello\n"
                    + "r1 /127.0.0.1#hello\nr0 /127.0.0.1#bye\nr0 /127.0.0.1 has left.\n"), out);
        });
    }

    @Test
    void failedConnectAndUnconnectedSend() throws Exception {
        // Nothing listens on a fresh free port and slot 1 was never opened, so both calls give 0.
        String out = RecordStoreTest.run("println(\"fail \" + DPDLLIB_createClient(0, \"127.0.0.1\", " + freePort()
                + ") + \" \" + DPDLLIB_sendClientData(1, \"lost\"))");
        assertTrue(out.contains("fail 0 0\n"), out);
    }
}
