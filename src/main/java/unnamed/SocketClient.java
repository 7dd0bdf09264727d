/*
 * Connects to a host and port and exchanges length-prefixed modified UTF-8 strings over buffered
 * data streams, the same framing the server's handlers use. connect must succeed before
 * readMessage or sendMessage are called, since both use the streams it creates.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public final class SocketClient {

    private Socket socket = null;
    private DataInputStream input;
    private DataOutputStream output;

    private String host = null;
    private int port = -1;

    public SocketClient(String host, int port) {

        this.host = host;
        this.port = port;

    }

    public final boolean connect() {

        try {
            socket = new Socket(host,port);
            input  = new DataInputStream(  new BufferedInputStream(  socket.getInputStream()));
            output = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream()));
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    public final String readMessage() {

        // The four-letter string "null" is returned unchanged when the read fails, for example at
        // end of stream.
        String msg = "null";

        try {
            msg = input.readUTF();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return msg;
    }

    public final boolean sendMessage(String message) {

        try {
            output.writeUTF(message);
            // Flushing pushes the buffered frame onto the socket; without it the message could
            // stay in the buffer.
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
