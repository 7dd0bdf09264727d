/*
 * Holds a name and a description, each preset to the text "null", plus a flag that the constructor
 * sets to true.
 */
package dpdl.dpdlDpdlEngine;

public final class DpdlStatus {
    String name = "null";
    String description = "null";
    private boolean initialized = false;

    public DpdlStatus() {
        this.initialized = true;
    }

    public final boolean isInitialized() {
        return this.initialized;
    }
}
