package unnamed;

/** Generic class for invalid messages. */
public final class RecordStoreMessageException extends RecordStoreException {
    /** Creates a new RecordStoreMessageException instance. */
    public RecordStoreMessageException(String message) {
        // The message is available through getMessage and toString.
        super(message);
    }

    /** Creates a new RecordStoreMessageException instance. */
    public RecordStoreMessageException() { }
}
