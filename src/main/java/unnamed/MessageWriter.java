/*
 * Sender loop for a MessageChannel: while the owner is open it takes one entry from the pending
 * table under that table's lock, writes it as a frame, removes it only after the write succeeds
 * and reports onSent, then waits on the table when it is empty until send() or close() notifies
 * it.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

final class MessageWriter implements Runnable {

    private final MessageChannel channel;
    private final MessageChannel owner;

    MessageWriter(MessageChannel owner, MessageChannel channel) {
        this.owner = owner;
        this.channel = channel;
    }

    public void run() {
        while (!MessageChannel.isClosed(owner)) {
            synchronized (MessageChannel.getPending(owner)) {
                Enumeration keys;
                if ((keys = MessageChannel.getPending(owner).keys()).hasMoreElements()) {
                    Integer key = (Integer) keys.nextElement();
                    byte[] data = (byte[]) MessageChannel.getPending(owner).get(key);

                    try {
                        MessageChannel.writeFrame(MessageChannel.getOutput(owner), data);
                        MessageChannel.getPending(owner).remove(key);

                        MessageChannel.getListener(owner).onSent();

                    } catch (IOException e) {
                        // On a write failure the entry stays in pending; closing the channel makes
                        // the loop end on its next check.
                        owner.close();
                        MessageChannel.getListener(owner).
                                onClosedWithError(channel, e.getMessage());
                    }
                }
                if (MessageChannel.getPending(owner).isEmpty()) {
                    try {
                        MessageChannel.getPending(owner).wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }
}
