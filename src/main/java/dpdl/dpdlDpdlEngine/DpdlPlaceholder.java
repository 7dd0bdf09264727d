/*
 * Declares an empty final class whose only member is a no-argument constructor.
 */
package dpdl.dpdlDpdlEngine;

final class DpdlPlaceholder {
    public DpdlPlaceholder() {
    }
}
