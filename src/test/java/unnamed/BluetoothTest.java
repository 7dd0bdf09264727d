/*
 * Runs the Bluetooth layer against the BlueCove in-process emulator with two stacks in one JVM.
 * devices() must run first: it starts the emulator, makes the test thread's stack the default, and
 * on a second stack builds the peer, whose serial connection goes to a BluetoothConnectionManager
 * and whose OBEX puts land in the shared puts queue. Tests then check the local address,
 * discovery, a serial ping and pong, OBEX pushes with matching and mismatched passwords, and an
 * image upload to a hand-written OBEX peer on a loopback socket. The static fields carry the
 * peer's address, manager and password from the setup into the tests.
 */
package unnamed;

import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlDpdlEngine.EngineTest;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;
import javax.obex.Authenticator;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.PasswordAuthentication;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two emulated devices in this JVM: the test threads' one and a peer with an OBEX and a serial-port service. */
class BluetoothTest {
    /**
     * A 128-bit UUID (false marks it as not short) under which the peer registers its serial
     * service and record() searches for it.
     */
    static final UUID SPP = new UUID("5a1e0f3c2b7d4e8f9a6b1c2d3e4f5061", false);
    static final BlockingQueue<String> puts = new LinkedBlockingQueue<>(); // "name:body" of each OBEX put received
    /**
     * The peer's manager, built on the peer's stack; serialMessages polls and sends through it.
     */
    static BluetoothConnectionManager server;
    static String peer;
    static volatile String peerPassword = "450"; // what the peer answers an OBEX challenge with

    /** The peer's OBEX receiver. */
    static class Receiver extends ServerRequestHandler {
        public int onPut(Operation op) {
            try {
                // ISO_8859_1 maps each byte to one char, so a binary body such as the PNG compares
                // byte for byte.
                puts.add(op.getReceivedHeaders().getHeader(HeaderSet.NAME) + ":" + new String(op.openInputStream().readAllBytes(), ISO_8859_1));
                return ResponseCodes.OBEX_HTTP_OK;
            } catch (IOException e) {
                return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
            }
        }
    }

    @BeforeAll
    static void devices() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Threads with no stack of their own then use the test thread's stack rather than the
        // peer's.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        CountDownLatch up = new CountDownLatch(1);
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                peer = LocalDevice.getLocalDevice().getBluetoothAddress();
                server = new BluetoothConnectionManager();
                StreamConnectionNotifier spp = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SPP + ";name=msg");
                SessionNotifier obex = (SessionNotifier) Connector.open("btgoep://localhost:" + new UUID(0x1106L) + ";name=obex");
                // The accept thread below must join the peer's stack; without this it would fall
                // back to the default, the test side.
                Object stack = BlueCoveImpl.getThreadBluetoothStackID();
                new Thread(() -> {
                    BlueCoveImpl.setThreadBluetoothStackID(stack);
                    try {
                        // Accepts a single serial connection, the one serialMessages opens, and
                        // hands it to the manager.
                        server.addConnection(new MessageChannel(spp.acceptAndOpen(), server));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }).start();
                // Counted down once both services are registered, before the OBEX loop, which
                // never returns.
                up.countDown();
                while (true) {
                    // Each session answers a challenge with user "450" and the current
                    // peerPassword, so obexPush can make the peer answer wrongly.
                    obex.acceptAndOpen(new Receiver(), new Authenticator() {
                        public PasswordAuthentication onAuthenticationChallenge(String realm, boolean userId, boolean fullAccess) {
                            return new PasswordAuthentication("450".getBytes(), peerPassword.getBytes());
                        }

                        public byte[] onAuthenticationResponse(byte[] userName) {
                            return null;
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        assertTrue(up.await(20, SECONDS));
    }

    @Test
    void localDevice() throws Exception {
        String log = EngineTest.captured(BluetoothConnectionManager::new);
        assertTrue(log.contains("Local Device Address: " + LocalDevice.getLocalDevice().getBluetoothAddress()), log);
        byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
        // The expected value is the host's network MAC in colon-separated hex, or null when the
        // interface has none.
        assertEquals(mac == null ? null : HexFormat.ofDelimiter(":").formatHex(mac), BluetoothConnectionManager.getLocalMacAddress());
    }

    @Test
    void discovery() {
        ServiceSearch.discoverServices();
        assertTrue(DeviceInquiry.devices.stream().anyMatch(d -> ((RemoteDevice) d).getBluetoothAddress().equals(peer)));
        // Exactly one service is expected, and it must be the peer's OBEX one.
        assertEquals(1, ServiceSearch.services.size());
        assertTrue(((String) ServiceSearch.services.get(0)).startsWith("btgoep://" + peer), ServiceSearch.services.toString());
    }

    @Test
    void serialMessages() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        ConnectionHandler client = new ConnectionHandler(new MessageListener() {
            public void onOpened(ConnectionHandler c) {
            }

            public void onMessage(byte[] m) {
                got.add(new String(m));
            }

            public void onSent() {
            }

            public void onDisconnected(ConnectionHandler c) {
            }

            public void onError(ConnectionHandler c, String m) {
                got.add("error " + m);
            }

            public void onFailure(String e) {
                got.add("failure " + e);
            }
        }, record(SPP), ServiceRecord.NOAUTHENTICATE_NOENCRYPT);
        client.start();
        client.enqueue(2, "@not sent".getBytes()); // dropped, and the queue goes on
        client.enqueue(1, "ping".getBytes());
        String m = server.pollMessage();
        // pollMessage gives the string "null" while nothing has arrived; 200 turns of 50 ms give
        // the message 10 seconds.
        for (int i = 0; i < 200 && m.equals("null"); i++) {
            Thread.sleep(50);
            m = server.pollMessage();
        }
        assertEquals("ping", m);
        assertEquals(1, server.sendMessage("pong"));
        assertEquals("pong", got.poll(10, SECONDS));
        client.close();
    }

    @Test
    void obexPush(@TempDir Path dir) throws Exception {
        ObexFileSender sender = new ObexFileSender(new ConnectionStack());
        // Mode 0 sends the text itself, named "MSG" plus its hashCode plus ".txt", as the next
        // assert shows.
        assertEquals(1, sender.sendFile(peer, 0, "hello peer"));
        assertEquals("MSG" + "hello peer".hashCode() + ".txt:hello peer", puts.poll(10, SECONDS));
        Path file = Files.writeString(dir.resolve("note.txt"), "file body");
        // Mode 1 sends the file under its full path as NAME, with an OBEX challenge that the peer
        // answers.
        assertTrue(EngineTest.captured(() -> assertEquals(1, sender.sendFile(peer, 1, file.toString()))).contains("Request OK")); // authenticated
        assertEquals(file + ":file body", puts.poll(10, SECONDS));
        EngineSettings.OBEX_PASSWORD = "s3cret"; // a peer answering with another password is refused
        try {
            assertEquals(0, sender.sendFile(peer, 1, file.toString()));
            peerPassword = "s3cret";
            assertEquals(1, sender.sendFile(peer, 1, file.toString()));
            assertEquals(file + ":file body", puts.poll(10, SECONDS));
        } finally {
            // Both fields are static and shared, so they are restored even when an assert fails.
            EngineSettings.OBEX_PASSWORD = peerPassword = "450";
        }
    }

    @Test
    void obexPushToUnknownDevice() {
        assertEquals(0, new ObexFileSender(new ConnectionStack()).sendFile("0000DEADBEEF", 0, "x"));
    }

    @Test
    void imageUpload() throws Exception {
        // Fixed port 5010 on loopback with a backlog of 1; obexPeer serves one session there,
        // which the upload is expected to reach.
        try (ServerSocket socket = new ServerSocket(5010, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> obexPeer(socket)).start();
            ImageUploader uploader = new ImageUploader();
            uploader.setFileName("upload.png");
            uploader.run();
            byte[] png = getClass().getResourceAsStream("/upload.png").readAllBytes();
            assertEquals("upload.png:" + new String(png, ISO_8859_1), puts.poll(10, SECONDS));
        }
    }

    /** One OBEX session on a socket of this machine, to its end: every request succeeds; the NAME and body of the put go to puts. */
    static void obexPeer(ServerSocket socket) {
        try (Socket s = socket.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            String name = null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Each packet is an opcode byte and a two-byte length counting those three bytes, so
            // the rest is length minus 3; the loop runs until the stream closes.
            for (int op; (op = in.read()) > 0; ) { // to the end of the stream
                byte[] p = new byte[in.readUnsignedShort() - 3];
                in.readFully(p);
                // Header ids whose top two bits are 10 carry one byte (2 in all), 11 four bytes (5
                // in all), the others a two-byte length counting the id and length bytes.
                for (int i = op == 0x80 ? 4 : 0, id, len; i < p.length; i += len) { // CONNECT: version, flags, packet size first
                    id = p[i] & 0xff;
                    len = id >> 6 == 2 ? 2 : id >> 6 == 3 ? 5 : (p[i + 1] & 0xff) << 8 | p[i + 2] & 0xff;
                    if (id == 0x01) {
                        // NAME is UTF-16BE ending in a two-byte null, so its text is len minus 5:
                        // "a" arrives as 01 00 07 00 61 00 00, len 7, leaving 2 bytes of text.
                        name = new String(p, i + 3, len - 5, UTF_16BE);
                    } else if (id == 0x48 || id == 0x49) {
                        // Body and end-of-body headers may span several packets and are appended
                        // in order.
                        body.write(p, i + 3, len - 3);
                    }
                }
                // CONNECT gets success with version 1.0, no flags and a 0xFFFF packet size; a
                // non-final PUT (0x02) gets continue, any other request success.
                s.getOutputStream().write(op == 0x80 ? new byte[] {(byte) 0xA0, 0, 7, 0x10, 0, (byte) 0xFF, (byte) 0xFF}
                        : new byte[] {(byte) (op == 0x02 ? 0x90 : 0xA0), 0, 3});
            }
            // One entry per session, joining the last NAME seen with all body bytes.
            puts.add(name + ":" + body.toString(ISO_8859_1));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The peer's service record of that class, found from this device. */
    static ServiceRecord record(UUID uuid) throws Exception {
        ServiceRecord[] found = new ServiceRecord[1];
        CountDownLatch done = new CountDownLatch(1);
        // RemoteDevice's constructor is protected, hence the empty subclass; a null attribute set
        // asks for the default attributes.
        LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null, new UUID[] {uuid}, new RemoteDevice(peer) {
        }, new DiscoveryListener() {
            public void deviceDiscovered(RemoteDevice d, DeviceClass c) {
            }

            public void servicesDiscovered(int transID, ServiceRecord[] records) {
                // Only the first record of a batch is kept; found[0] stays null when nothing
                // matches.
                found[0] = records[0];
            }

            public void serviceSearchCompleted(int transID, int respCode) {
                done.countDown();
            }

            public void inquiryCompleted(int discType) {
            }
        });
        assertTrue(done.await(20, SECONDS));
        return found[0];
    }
}
