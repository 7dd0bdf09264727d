/*
 * Carries length-prefixed messages over a StreamConnection with two threads: the one from start()
 * opens the streams, launches a MessageWriter and then reads frames for the listener, while the
 * writer sends what send() puts in the pending table. Each frame is five ASCII decimal digits
 * giving the length, then the payload. Both threads share the closed flag and pending, and any
 * read or write failure closes the whole channel.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.StreamConnection;

public final class MessageChannel implements Runnable {

    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    /**
     * Unsent messages keyed by caller-supplied id; this object is also the monitor that send() and
     * MessageWriter synchronize and wait on.
     */
    private final Hashtable pending = new java.util.Hashtable();
    private ChannelListener listener;
    private volatile boolean closed;

    public MessageChannel(StreamConnection connection, ChannelListener listener) {
        this.connection = connection;
        this.listener = listener;
        this.closed = false;
        this.input = null;
        this.output = null;
    }

    public synchronized void start() {
        new Thread(this).start();
    }

    public void close() {
        if (!closed) {
            synchronized (this) {
                closed =
                        true;
            }
            synchronized (pending) {
                // Wakes the writer if it is blocked waiting for messages, so it sees closed and
                // leaves its loop.
                pending.notify();
            }
            if (output != null) {
                try {
                    output.close();
                    synchronized (this) {
                        output = null;
                    }
                } catch (IOException ioe) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                    synchronized (this) {
                        input = null;
                    }
                } catch (IOException ioe) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                    synchronized (this) {
                        connection = null;
                    }
                } catch (IOException ioe) {
                }
            }
        }
    }

    public void send(Integer sndMessageId, byte[] sndMessageData) {
        // Rejects oversized payloads here so MessageWriter never meets the same check inside
        // writeFrame.
        if (sndMessageData.length > 65531) {
            throw new IllegalArgumentException("Message too long: limit is 65531 bytes");
        }
        synchronized (pending) {
            // Reusing an id replaces data not yet sent; the writer takes keys in Hashtable
            // enumeration order, so frames are not necessarily sent in the order send() was
            // called.
            pending.put(sndMessageId, sndMessageData);
            pending.notify();
        }
    }

    public void clearPending() {
        synchronized (pending) {
            pending.clear();
        }
    }

    public void run() {
        try {
            input = connection.openInputStream();
            output = connection.openOutputStream();
            MessageWriter writer = new MessageWriter(this, this);
            new Thread(writer).start();
            listener.onOpen();
        } catch (IOException ex) {
            close();
            listener.onError(this, ex.getMessage());
            return;
        }
        while (!closed) {
            int length = 0;
            try {
                byte[] header = new byte[5];
                readFully(input, header);

                length = parseLength(header);
                if (length < 0) {
                    throw new IOException("Invalid message length header");
                }
                byte[] data = new byte[length];

                readFully(input, data);

                listener.onMessage(data);

            } catch (IOException ex) {
                close();
                // length is still 0 if the header read hit end of stream, which is reported as a
                // normal close; a bad header (-1) or a failure mid-payload is reported as a close
                // with error.
                if (length == 0) {
                    listener.onClosed(this);
                } else {
                    listener.onClosedWithError(this, ex.getMessage());
                }
            }


        }
    }

    /**
     * Loops because read may return fewer bytes than asked; -1 before the buffer is full becomes
     * an IOException.
     */
    private static void readFully(InputStream in, byte[] b) throws IOException {
        int offset = 0;
        while (offset < b.length) {
            int count = in.read(b, offset, b.length - offset);
            if (count == -1) {
                throw new IOException("Input stream closed");
            }
            offset += count;
        }
    }

    /**
     * Returns -1 if any byte is not an ASCII digit '0'..'9'; otherwise it accumulates digit by
     * digit, so the header "01234" yields 1234.
     */
    private static int parseLength(byte[] header) {
        int length = 0;
        for (int i = 0; i < 5; i++) {
            if (header[i] < 48 || header[i] > 57) {
                return -1;
            }
            length = length * 10 + header[i] - 48;
        }
        return length;
    }

    /**
     * Fills the header from the last byte backwards with len's decimal digits, zero-padded: 1234
     * gives '0','1','2','3','4'.
     */
    private static void writeLength(int len, byte[] header) {
        for (int i = 4; i >= 0; i--) {
            byte x = (byte) ((len % 10) + 48);

            len /= 10;

            header[i] = x;
        }
    }

    static boolean isClosed(MessageChannel channel) {
        return channel.closed;
    }

    static Hashtable getPending(MessageChannel channel) {
        return channel.pending;
    }

    static OutputStream getOutput(MessageChannel channel) {
        return channel.output;
    }

    static void writeFrame(OutputStream out, byte[] frame) throws IOException {
        if (frame.length > 65531) {
            throw new IllegalArgumentException("Message too long: limit is: 65531 bytes");
        }
        // Header and payload go into one buffer so each frame is a single write followed by a
        // flush.
        byte[] b = new byte[5 + frame.length];
        writeLength(frame.length, b);

        System.arraycopy(frame, 0, b, 5, frame.length);
        out.write(b);
        out.flush();
    }

    static ChannelListener getListener(MessageChannel channel) {
        return channel.listener;
    }
}
