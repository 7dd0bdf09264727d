package unnamed;

/** Indicates that the RecordStore has reached its size limit. */
public final class RecordStoreFullException extends RecordStoreException {}
