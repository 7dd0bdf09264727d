package unnamed;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The thread that takes bytes from the queue and sends them over the stream.
 */
final class QueueDrainer implements Runnable
{
    private final ConnectionHandler connection;
    private final ConnectionHandler owner;
    
    /**
     * Initializes the class.
     * @param connectionHandler The parent connection.
     * @param handler The connection handler.
     */
    QueueDrainer(final ConnectionHandler connectionHandler, final ConnectionHandler handler)
    {
        owner = connectionHandler;
        connection = handler;
    }

    /**
     * Reads messages from the queue and writes to the associated stream until
     * the connection is closed,
     */
    public void run()
    {
        while (!ConnectionHandler.isClosed(owner))
        {
            synchronized (ConnectionHandler.getOutgoingQueue(owner))
            {
                Enumeration keys = ConnectionHandler.getOutgoingQueue(owner).keys();
                if (keys.hasMoreElements())
                {
                    Integer key = (Integer) keys.nextElement();
                    byte[] buffer = (byte[]) ConnectionHandler.getOutgoingQueue(owner).get(key);
                    try
                    {
                        if (buffer.length > 0 && buffer[0] != 64)
                        {
                            ConnectionHandler.writeFrame(ConnectionHandler.getOutputStream(owner), buffer);
                            ConnectionHandler.getListener(owner).onSent();
                        }
                        ConnectionHandler.getOutgoingQueue(owner).remove(key); // a buffer that is empty or starts with '@' is dropped unsent
                    }
                    catch (IOException e)
                    {
                        owner.close();
                        ConnectionHandler.getListener(owner).onError(connection, e.getMessage());
                    }

                }

                if (ConnectionHandler.getOutgoingQueue(owner).isEmpty())
                {
                    try
                    {
                        ConnectionHandler.getOutgoingQueue(owner).wait();
                    }
                    catch (InterruptedException e)
                    {
                       // ignored
                    }
                }
            }
        }
    }

}
