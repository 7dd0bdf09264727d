/*
 * Callback contract a MessageChannel uses to report opening, incoming payloads, completed sends,
 * errors and closing.
 */
package unnamed;

public interface ChannelListener {

    public void onOpen();

    public void onError(MessageChannel channel,  String msg);

    public void onMessage(byte[] data);

    public void onSent();

    public void onClosed( MessageChannel channel);

    public void onClosedWithError(MessageChannel channel, String msg);
}
