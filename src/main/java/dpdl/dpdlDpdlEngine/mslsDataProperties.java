/*
 * Holds parallel key and value arrays sized by MAX_DATA_STRUCTURES, plus a chunk array and several
 * counters. indexOfKey scans the keys to find the position of a given key.
 */
package dpdl.dpdlDpdlEngine;

public class mslsDataProperties
extends EngineSettings {
    public DpdlChunk[] entries;
    public int chunkCount = 0;

    public String[] keys = new String[MAX_DATA_STRUCTURES];
    public String[] values = new String[MAX_DATA_STRUCTURES];
    int offset;
    int count;
    int limit;

    // Returns 500 when the key is not present
    public final int indexOfKey(String key) {
        // Only the first count entries are scanned, so keys stored beyond count are not found. A
        // null key within that range makes equals throw.
        int idx = 500;
        for (int i = 0; i < count; i++) {
            if (!keys[i].equals(key)) continue;
            idx = i;
            break;
        }
        return idx;
    }
}
