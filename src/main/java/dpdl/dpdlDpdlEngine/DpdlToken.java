/*
 * Wraps a byte array: either the caller's array, stored as given, or a new two-byte array with a
 * preset first byte.
 */
package dpdl.dpdlDpdlEngine;

public final class DpdlToken {
    private byte[] data;

    public DpdlToken(byte[] data) {
        this.data = data;
        new DpdlPlaceholder();
    }

    public DpdlToken() {
        this.data = new byte[2];
        this.data[0] = -103;
    }
}
