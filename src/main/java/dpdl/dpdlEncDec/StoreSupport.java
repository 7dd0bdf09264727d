package dpdl.dpdlEncDec;

/**
 * Empty class without members; DataStore only creates one.
 */
final class StoreSupport {
}
