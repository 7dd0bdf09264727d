/*
 * Opens a server socket on a given port and, on its own thread, accepts connections in a loop,
 * handing each socket to a new client handler thread. startListening reports whether the socket
 * opened. The loop ends when running is false after an accept, or when accepting or setting up a
 * handler throws.
 */
package unnamed;

import java.net.ServerSocket;
import java.net.Socket;

final class ServerListener implements Runnable  {


        private ServerSocket serverSocket = null;
        private Thread thread     = null;
        private boolean running = false;
        private int port = 6666;


        ServerListener (int port) {

            this.port = port;
        }


        public final boolean startListening () {

            // Set before the thread starts, so the loop condition in run is true on entry.
            running = true;

            try {
                System.out.println("Opening Socket on port: " + port);
                serverSocket = new ServerSocket(port);

                thread = new Thread(this);
                thread.start();
            }
            catch (Exception e) {
                running = false;
                return false;
            }

            return true;
        }


        public final void run () {

            try {

                while (running) {
                    System.out.println("listening for Connections...");

                    // Blocks until a client connects; clearing running does not end this wait.
                    Socket client = serverSocket.accept();
                    System.out.println("Connection accepted from " + client.getInetAddress());

                    ClientHandler connection = new ClientHandler(client);
                    connection.start();
                }
            }
            catch (Exception e) {

                System.out.println("Error in creating server Socket on port " + port);
            }
        }
    }
