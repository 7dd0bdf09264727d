/*
 * Runs one thread per accepted socket that relays each UTF string a client sends to every
 * connected client, prefixed with the sender's address and "#". All handlers share one static
 * list. Each handler adds itself when it starts and removes itself once its read fails. Joins and
 * departures are announced, and broadcast walks the list while holding the list's lock.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public final class ClientHandler extends Thread {
        private Socket socket;
        private DataInputStream input;
        private DataOutputStream output;

        /**
         * Shared by every handler and holds those whose read loop has started. Vector's own
         * methods lock the vector itself, so broadcast's synchronized block keeps adds and removes
         * out while it walks the list.
         */
        private static Vector clients = new Vector();

        public ClientHandler(Socket s) throws IOException {

            this.socket = s;
            input  = new DataInputStream(  new BufferedInputStream(  socket.getInputStream()));
            output = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream()));
        }

        public final void run() {
            String line;
            String fromName;

            fromName = socket.getInetAddress().toString();

            try {
                // Wait for messages from this client, and
                // broadcast them to all clients.
                // This loop ends with an exception
                // when this client leaves.
                try {
                    // Announced before this handler is added, so the new client does not receive
                    // its own join line.
                    broadcast(fromName + " has joined.");
                    clients.addElement(this);
                    while (true) {

                        line = input.readUTF();
                        broadcast(fromName + "#" + line);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

            }
            finally {
                // Cleanup...
                clients.removeElement(this);
                // The handler is removed first, so the departing client is not written to.
                broadcast(fromName + " has left.");
                try {
                    socket.close();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        // Broadcast a message to all clients
        private static void broadcast(String message) {


            synchronized (clients) {
                Enumeration e = clients.elements();
                while (e.hasMoreElements()) {

                    ClientHandler client = (ClientHandler)e.nextElement();

                    try {
                        synchronized (client.output) {
                            client.output.writeUTF(message);
                        }

                        client.output.flush();

                    }
                    catch (IOException ex) {
                        // A failed write ends only that client's thread, by closing its socket; the
                        // remaining clients still receive the message.
                        try {
                            client.socket.close();
                        }
                        catch (IOException ignored) {
                        }
                    }
                }
            }


        }

    }
