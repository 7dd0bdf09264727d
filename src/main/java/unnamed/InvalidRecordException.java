package unnamed;

/** Indicates that a RecordStore operation used an invalid record ID. */
public final class InvalidRecordException extends RecordStoreException {}
