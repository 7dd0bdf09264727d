package unnamed;

/**
 * Listener for connection events.
 */
public interface MessageListener
{
    /**
     * Called when a connection has been opened.
     * @param connection The bi-directional serial connection.
     */
    void onOpened(final ConnectionHandler connection);
    
    
    /**
     * Called when a message has been received on the connection.
     * @param message The message.
     */
    void onMessage(final byte[] message);
    

    /**
     * Called after a queued message has been written to the connection.
     */
    void onSent();
    

    /**
     * Called if the connection was unexpectedly disconnected.
     * @param conn The serial connection.
     */
    void onDisconnected(ConnectionHandler conn);
    

    /**
     * Called if the connection generated an I/O error.
     * @param conn The serial connection.
     * @param msg Error message.
     */
    void onError(ConnectionHandler conn, String msg);

    /**
     * Called if the connection failed to be opened.
     * @param error Error message.
     */
    void onFailure(final String error);
}
