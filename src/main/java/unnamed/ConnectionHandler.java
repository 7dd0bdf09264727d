package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Handles a bi-directional serial connection to a single BlueTooth device.
 *
 */
public final class ConnectionHandler implements Runnable
{
    private ServiceRecord serviceRecord;
    private int requestAuth;
    private MessageListener listener;
    private final Hashtable outgoingQueue=new Hashtable();
    private StreamConnection connection;
    private OutputStream outputStream;
    private InputStream inputStream;
    private volatile boolean closed;


    /**
     * Constructor, does no actual connecting.
     * @param listener Where to send connection related events.
     * @param serviceRecord The service record to use to establish the connection.
     * @param requestAuth The security requirement used for the connection URL.
     */
    public ConnectionHandler(
        final MessageListener listener,
        final ServiceRecord serviceRecord, int requestAuth)
    {
        this.listener = listener;
        this.serviceRecord = serviceRecord;
        this.requestAuth=requestAuth;
        this.closed = false;
        connection = null;
        outputStream = null;
        inputStream = null;
    }


    /**
     * Returns the service record.
     */
    public ServiceRecord getRecord()
    {
        return serviceRecord;
    }


    /**
     * Starts a thread that opens the connection and processes the streams.
     */
    public synchronized void start()
    {
        Thread t = new Thread(this);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }


    /**
     * Closes all streams and the connection.
     */
    public void close()
    {
        if (!closed)
        {
            synchronized(this)
            {
                closed = true;
            }

            // Unblock QueueDrainer thread
            synchronized (outgoingQueue)
            {
                outgoingQueue.notify();
            }

            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                    synchronized (this)
                    {
                        outputStream = null;
                    }
                }
                catch (IOException e)
                {
                    // ignored
                }
            }

            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                    synchronized(this)
                    {
                        inputStream = null;
                    }

                }
                catch (IOException e)
                {
                   // ignored
                }
            }

            if (connection != null)
            {
                try
                {
                    connection.close();
                    synchronized(this)
                    {
                        connection = null;
                    }
                }
                catch (IOException e)
                {
                   // ignored
                }
            }
        }
    }


    /**
     * Adds a message to the outgoing queue.
     * @param key The message ID.
     * @param message The message.
     */
    public void enqueue(final Integer key, final byte[] message)
    {
        if (message.length > 65531)
        {
            throw new IllegalArgumentException("Message too long: limit is 65531 bytes");
        }

        synchronized (outgoingQueue)
        {
            outgoingQueue.put(key, message);
            outgoingQueue.notify();
        }
    }


    /**
     * Opens the connection, starts the queue drainer and reads incoming
     * messages until the connection is closed.
     */
    public void run()
    {
        String url = null;

        try
        {
            if (serviceRecord != null)
            {
                url = serviceRecord.getConnectionURL(requestAuth, false);
                connection = (StreamConnection) Connector.open(url);
                inputStream = connection.openInputStream();
                outputStream = connection.openOutputStream();

                QueueDrainer drainer = new QueueDrainer(this, this);
                Thread t = new Thread(drainer);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();

                listener.onOpened(this);
            }
        } 
        catch (IOException e)
        {
            DpdlLogger.log("Failed to open connection or streams for '" + url + "' , Error: " + e.getMessage());
            close();
            listener.onFailure("IOException: '" + e.getMessage() + "'");
            return;
        } 
        catch (SecurityException e)
        {
            DpdlLogger.log("Failed to open connection or streams for '" + url + "' , Error: " + e.getMessage());
            close();
            listener.onFailure("SecurityException: '" + e.getMessage() + "'");
            return;
        }
        
        while (!closed)
        {
            int length = 0;

            try
            {
                byte[] buf = new byte[5];

                readFully(inputStream, buf);

                length = parseLength(buf);

                if (length < 0 || length > 65531)
                {
                    throw new IOException("Invalid message length");
                }

                buf = new byte[length];

                readFully(inputStream, buf);

                listener.onMessage(buf);
            } 
            catch (IOException e)
            {
                close();
                if (length == 0)
                {
                    listener.onDisconnected(this);
                }
                else
                {
                    listener.onError(this, e.getMessage());
                }
            }
        }

    }


    /**
     * Reads bytes from the input stream.
     * @param inputStream The input stream.
     * @param buffer The buffer which the data will be read.
     */
    private static void readFully(
        final InputStream inputStream, final byte[] buffer) throws IOException
    {
        int pos = 0;
        while (pos < buffer.length)
        {
            int read = inputStream.read(buffer, pos, buffer.length - pos);
            if (read == -1)
            {
                throw new IOException("Input stream closed");
            }
            pos += read;
        }
    }


    /**
     * Returns the length read from the first five characters from the buffer,
     * or -1 if they are not all decimal digits.
     */
    private static int parseLength(final byte[] buf)
    {
        int len = 0;
        for (int i = 0; i < 5; i++)
        {
            if (buf[i] < 48 || buf[i] > 57)
            {
                return -1;
            }
            len = len * 10 + (buf[i] - 48);
        }

        return len;
    }


    /** 
     * Writes the length to the buffer
     */
    private static void writeLength(final int length, final byte[] buffer)
    {
        int tempLength = length;
        for (int i = 4; i >= 0; i--)
        {
            buffer[i] = (byte) (48 + (tempLength % 10));
            tempLength /= 10;
        }
    }


    /**
     * Returns true if connection is closed.
     */
    static boolean isClosed(final ConnectionHandler connectionHandler)
    {
        return connectionHandler.closed;
    }


    /**
     * Returns the hashtable which represents the outgoing queue.
     */
    static Hashtable getOutgoingQueue(final ConnectionHandler connectionHandler)
    {
        return connectionHandler.outgoingQueue;
    }


    /**
     * Returns the output stream.
     */
    static OutputStream getOutputStream(final ConnectionHandler connectionHandler)
    {
        return connectionHandler.outputStream;
    }


    /**
     * Writes the message.
     * @param outputStream The out put stream.
     * @param message The message.
     */
    static void writeFrame(
        final OutputStream outputStream, final byte[] message) throws IOException
    {
        if (message.length > 65531)
        {
            throw new IllegalArgumentException("Message too long: limit is: 65531 bytes");
        }

        byte[] temp = new byte[5 + message.length];

        writeLength(message.length, temp);
        System.arraycopy(message, 0, temp, 5, message.length);
        outputStream.write(temp);
        outputStream.flush();
    }


    /**
     * Returns the connection listener.
     */
    static MessageListener getListener(final ConnectionHandler connectionHandler)
    {
        return connectionHandler.listener;
    }
}
