package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

/**
 * Keeps a script byte buffer in memory, sized maxScriptSize until a script is loaded.
 */
class DpdlRamStore
extends DpdlStorage {
    private byte[] ramBuffer;
    private int initialized;

    public DpdlRamStore() {
        this.initialized = 0;
        if (this.initialized == 0) {
            this.allocateRamBuffer();
            DpdlLogger.log("RAM [OK]");
            this.initialized = 1;
        } else {
            DpdlLogger.log("RAM ok");
        }
    }

    public DpdlRamStore(String string) {
        super(string);
        this.initialized = 0;
        if (this.initialized == 0) {
            this.allocateRamBuffer();
            DpdlLogger.log("RAM init()");
            this.initialized = 1;
        } else {
            DpdlLogger.log("RAM ok");
        }
    }

    private void allocateRamBuffer() {
        this.ramBuffer = new byte[maxScriptSize];
    }

    final byte[] getRamBuffer() {
        return this.ramBuffer;
    }

    /**
     * The header is decoded from the last fragment before ramBuffer is swapped. Afterwards
     * getRamBuffer returns the superclass script array, not the preallocated buffer.
     */
    final int loadScript(String serviceName) {
        int n = this.decompileHEADER(super.loadLastFragment(serviceName));
        this.ramBuffer = super.getDpdlScript();
        return n;
    }
}
