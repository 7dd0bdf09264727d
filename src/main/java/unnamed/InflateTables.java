package unnamed;

/**
 * Placeholder for the decoding tables: java.util.zip.Inflater keeps its own.
 */
final class InflateTables {
}
