/*
 * Holds a zeroed int array of EngineSettings.MAX_DATA_STRUCTURES slots. The constructor also reads
 * both codec magic constants.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.EngineSettings;

public final class SlotIndex {
    public int[] slots;

    public SlotIndex() {
    	int h = DpdlPacketCodec.bodyMagic;
    	h = DpdlPacketCodec.headerMagic;
        this.slots = new int[EngineSettings.MAX_DATA_STRUCTURES];
    }
}
