package unnamed;

/** A generic RecordStore exception. */
public class RecordStoreException extends Exception {
    /**
     * Creates a new RecordStoreException instance.
     *
     * @param message a message for the exception.
     */
    public RecordStoreException(String message) {
        // The message is available through getMessage and toString.
        super(message);
    }

    /** Creates a new RecordStoreException instance. */
    public RecordStoreException() {}
}
