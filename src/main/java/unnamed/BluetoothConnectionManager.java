/*
 * Tracks a set of MessageChannel connections and a queue of received text messages for a Bluetooth
 * link. Channels join through addConnection, which starts them, and leave when their onClosed,
 * onClosedWithError or onError callback fires. sendMessage stamps each outgoing string with a
 * fresh id and sends it to each channel in a snapshot of the list. Incoming bytes arrive through
 * onMessage, become strings and are queued, and pollMessage hands them out oldest first. The
 * methods that touch the queue lock this object first and then receivedMessages, in that order.
 */
package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;

public final class BluetoothConnectionManager implements ChannelListener {

    /**
     * Live channels; the callbacks that add and remove channels do not hold this object's lock and
     * rely on Vector's own locking.
     */
    private final Vector connections = new Vector();
    /**
     * receivedCount counts onMessage calls and readyCount counts onSent calls.
     */
    private volatile int receivedCount = 0, readyCount = 0;
    /**
     * Last id handed out; it is incremented before use, so the first message gets id 1.
     */
    private int messageId = 0;
    private final Vector receivedMessages = new Vector();

    public BluetoothConnectionManager() {

        // Only logs the local Bluetooth address; if the stack cannot be reached the error is
        // logged and construction still succeeds.
        String s;
        try {
            s = LocalDevice.getLocalDevice().getBluetoothAddress();
            DpdlLogger.log("Local Device Address: " + s);
        } catch (BluetoothStateException ex) {
            logError("Bluetooth stack unavailable: " + ex.getMessage());
        }
    }

    /**
     * Returns 1 after sending. Returns 0 if a channel throws IllegalArgumentException, and
     * channels later in the snapshot are then not sent to. The id increments on every call, even
     * when there are no connections, and the string is encoded with the platform default charset.
     */
    public final synchronized int sendMessage(String str) {
        try {
            Integer id = new Integer(++messageId);
            Object[] channels = connections.toArray(); // a channel may close and leave the list meanwhile
            for (int i = 0; i < channels.length; ++i) {
                MessageChannel conn = (MessageChannel) channels[i];
                conn.send(id, str.getBytes());
            }
        } catch (IllegalArgumentException ex) {
            logError("IllegalArgumentException while trying to send a message: "
                    + ex.getMessage());
            return 0;
        }
        return 1;
    }

    public final synchronized String pollMessage() {
        // Returns and removes the oldest queued message; on an empty queue elementAt throws and
        // the catch returns the four-character string "null".
        String message = null;
        synchronized (receivedMessages) {
            try {
                message = (String) receivedMessages.elementAt(0);
                if (message != null) {
                    receivedMessages.removeElementAt(0);
                    receivedMessages.trimToSize();
                } else {
                    return null;
                }
            } catch (Exception ex) {
                return "null";
            }
        }
        return message;
    }

    /**
     * Asks each channel to clear its pending data; always returns 1.
     */
    public final synchronized int flushConnections() {
        for (int i = 0; i < connections.size(); ++i) {
            MessageChannel conn = (MessageChannel) connections.elementAt(i);
            conn.clearPending();
        }
        return 1;
    }

    public final synchronized int clearMessages() {
        synchronized (receivedMessages) {
            receivedMessages.removeAllElements();
        }
        return 1;
    }

    private void removeConnection(MessageChannel channel) {

        connections.removeElement(channel);
    }

    public final void addConnection(MessageChannel channel) {

        // The channel is added before it is started, so callbacks fired once it runs already find
        // it in the list.
        connections.addElement(channel);
        channel.start();
        DpdlLogger.log("'Accepting connections...");
    }

    public final void onOpen() {

        String num = Integer.toString(connections.size());
        DpdlLogger.log("I/O streams opened on connection " + num);
    }

    public final void onError(MessageChannel channel, String errorMessage) {

        // Removes the failed channel and then logs how many remain.
        connections.removeElement(channel);
        String num = Integer.toString(connections.size());
        DpdlLogger.log("Error opening I/O streams: "
                + errorMessage + " " + num);
    }

    public final synchronized void onMessage(byte[] msg) {
        receivedCount++;
        // Bytes are decoded with the platform default charset before queuing.
        String message = new String(msg);
        synchronized (receivedMessages) {
            receivedMessages.addElement(message);
        }
    }

    public final void onSent() {

        readyCount++;
    }

    public final void onClosed(MessageChannel channel) {

        removeConnection(channel);
        String num = Integer.toString(connections.size());
        DpdlLogger.log("Connection closed " + num);
    }

    public final void onClosedWithError(MessageChannel channel,
            String errorMessage) {

        removeConnection(channel);
        DpdlLogger.log("Error: (close)\"" + errorMessage + "\"");
    }

    // This is where unexpected errors are handled
    public static void logError(String errorDescription) {
        DpdlLogger.log("Error: \"" + errorDescription + "\"");
    }

    /**
     * Formats the hardware address of the interface bound to the local host address as lowercase
     * hex pairs joined by colons. Returns null if either lookup fails or the interface has no
     * hardware address.
     */
    public static String getLocalMacAddress() {
        try {
            byte[] macAddress = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
            if (macAddress == null) {
                return null; // e.g. the host name resolves to the loopback interface
            }

            // Three slots per byte with no colon after the last byte, so for 6 bytes 18 slots are
            // made and k ends at 17.
            char[] tmp = new char[macAddress.length * 3];
            char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            int k = 0;
            for (int i = 0; i < macAddress.length; i++) {
                byte u8 = (byte) macAddress[i];
                // The mask works on the int-promoted value, so the shift yields 0..15 even for
                // negative bytes; 0xA3 gives 'a' then '3'.
                tmp[k++] = digits[(u8 & 0xf0) >> 4];
                tmp[k++] = digits[u8 & 0x0f];
                if (i < (macAddress.length - 1)) {
                    tmp[k++] = ':';
                }
            }
            return String.valueOf(tmp, 0, k).toLowerCase();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        } catch (SocketException e) {

            e.printStackTrace();
            return null;
        }

    }
}
