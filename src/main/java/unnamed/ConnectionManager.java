/*
 * Wraps one server listener and one socket client behind calls that return booleans; sendMessage
 * and readMessage use the client, so connectClient must run first.
 */
package unnamed;

public final class ConnectionManager {


    private ServerListener server = null;
    private SocketClient client  = null;


    public final boolean startServer (int port) {

        server = new ServerListener(port);
        return server.startListening();
    }


    public final boolean connectClient (String host, int port) {

        client = new SocketClient(host, port);
        return client.connect();
    }


    public final boolean sendMessage (String msg) {

        return client.sendMessage(msg);
    }


    public final String readMessage () {

        return client.readMessage();
    }
}
