package unnamed;

/** Selects records for a RecordEnumerator. */
public interface RecordFilter {
}
