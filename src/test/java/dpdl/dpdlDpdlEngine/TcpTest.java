package dpdl.dpdlDpdlEngine;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Issue 8: the TCP relay server and client commands, on 127.0.0.1 and free ports only. */
class TcpTest {

    final DpdlCommandDispatcher d = new DpdlCommandDispatcher();

    Object run(String command, Object... args) {
        return d.dispatchCommand("DPDLLIB_" + command, new Vector<>(Arrays.asList(args)));
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void serverStartsOnceAPort() throws Exception {
        int port = freePort();
        assertEquals(1, run("createServer", 0, port));
        assertEquals(0, run("createServer", 1, port));
    }

    @Test
    void clientsRelayTextAndNotices() throws Exception {
        int port = freePort();
        assertEquals(1, run("createServer", 0, port));
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertEquals(1, run("createClient", 0, "127.0.0.1", port));
            assertEquals(1, run("sendClientData", 0, "first"));
            assertEquals("/127.0.0.1#first", run("readClientData", 0));
            assertEquals(1, run("createClient", 1, "127.0.0.1", port));
            assertEquals("/127.0.0.1 has joined.", run("readClientData", 0));
            assertEquals(1, run("sendClientData", 1, "hello"));
            assertEquals("/127.0.0.1#hello", run("readClientData", 0));
            assertEquals("/127.0.0.1#hello", run("readClientData", 1));
            new Socket("127.0.0.1", port).close();
            assertEquals("/127.0.0.1 has joined.", run("readClientData", 0));
            assertEquals("/127.0.0.1 has left.", run("readClientData", 0));
        });
    }

    @Test
    void failedConnectAndUnconnectedSend() throws Exception {
        assertEquals(0, run("createClient", 0, "127.0.0.1", freePort()));
        assertEquals(0, run("sendClientData", 1, "lost"));
    }
}
