package unnamed;

import dpdl.dpdlDpdlEngine.DpdlChunk;

import java.util.TreeMap;

/**
 * Holds the rows of an optimized (struct BTree) chunk in a buffer and finds a row by its key (the
 * first field) through a sorted index.
 */
public final class IndexedChunkStore {

    private byte[] rows;
    private DpdlChunk chunk;
    private TreeMap index = new TreeMap();

    public IndexedChunkStore(int size) {
        rows = new byte[size];
    }

    public void attach(DpdlChunk chunk) {
        this.chunk = chunk;
    }

    /**
     * copies the decompressed rows (at most the allocated size) and indexes each by its key
     */
    public void buildIndex(byte[] data) {
        int rowSize = chunk.rowSize;
        System.arraycopy(data, 0, rows, 0, Math.min(data.length, rows.length));
        index.clear();
        for (int off = 0; off + rowSize <= Math.min(data.length, rows.length); off += rowSize)
            index.put(new String(rows, off, chunk.variableSizes[0]).trim(), Integer.valueOf(off));
    }

    /**
     * @return a copy of the row whose key equals the given key, null if none
     */
    public byte[] lookup(String key) {
        Integer off = (Integer) index.get(key);
        if (off == null) return null;
        byte[] row = new byte[chunk.rowSize];
        System.arraycopy(rows, off.intValue(), row, 0, row.length);
        return row;
    }
}
