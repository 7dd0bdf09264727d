package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlChunk;
import dpdl.dpdlLogging.DpdlLogger;

import java.util.Vector;

import dpdl.dpdlUtil.DpdlRecordStore;
import unnamed.IndexedChunkStore;
import unnamed.RecordStoreException;

/**
 * a chunk loader.
 * a chunk loader decodes data from a
 * chunk into its deserialized form.
 */
public final class ChunkReader extends DpdlPacketCodec
{
    /// the data store associated to this loader
    public DataStore owner;
    /// the chunk
    DpdlChunk chunk;
    /// is current chunk optimized?
    private boolean optimized = false;
    // decoding time of the last indexed lookup
    private long decodeTime = 0;
    /// lookup offset
    private int lookupOffset;
    /// buffer for a single row
    private byte[] rowBuffer = null;
    // read offset on current page
    private int localSeq = 0;
    /// the current chunk number
    private int chunkIndex;
    // current decoder and chunk values
    private RowDecoder decoder;
    private int lookupRows = 1;
    /// current data structure
    int currentDataIndex = 0;
    /// current record
    int rowCount = 0;
    // optimized storage object
    private IndexedChunkStore chunkStore = null;
    // index already built?
    private boolean indexBuilt = false;
    /**
     * create a new load instance from the provided
     * table data
     */
    public ChunkReader(final DataStore store, final DpdlChunk chunkInfo) {
        super();
        // store reference on owner
        owner = store;
        chunk = chunkInfo;
        // reset the decoding state
        resetDecodeState();
        // create a row decoder for current chunk.
        decoder = new RowDecoder(this);
        chunk.rowSize -= chunk.argumentCount;
        // set-up helper for current chunk
        optimized = chunk.isOptimized();
        if (optimized) {
            DpdlLogger.log("allocating chunk &" + chunk.getAllocationSize());
            // allocate store for optimized chunks
            chunkStore = new IndexedChunkStore(chunk.getAllocationSize());
            chunkStore.attach(chunk);
            DpdlLogger.log("chunck allocated");
        } else {
            // shortcut
            chunkStore = null;
        }
    }
    /**
     * decode rows of a chunk into the data store
     * @param ptr_swapped_chunk the slot of the swapped chunk's decompression store
     * @param chunkNumber the index of the chunk
     * @param key the key to look for, or null for any row
     * @return the decoding time of the last indexed lookup
     */
    public final long decodeChunk(final int ptr_swapped_chunk, final int chunkNumber,String key) {
        // reset the decoding state
        this.chunkIndex = chunkNumber;
        resetDecodeState();
        if(key!=null) key=key.trim();
        int chunkOffset = 0;
        Vector runtimeInfo = getRuntimeInfo();
        // store the uncompressed length of every chunk
        for (int i = 0; i < runtimeInfo.size(); i++) {
            Vector rCur = (Vector) runtimeInfo.elementAt(i);
            DataStore.chunkLengths.slots[i] = ((Integer) rCur.elementAt(0));
            DpdlLogger.log("uncomp_chunk_len: " + DataStore.chunkLengths.slots[i] + "Chunk off: " + chunkNumber);
       }
        for(int i=0;i<chunkNumber;i++)
       			chunkOffset += DataStore.chunkLengths.slots[i];
        this.lookupOffset = chunkOffset;
        // reset index value for page buffer
        this.localSeq = 0;
        this.rowBuffer = new byte[chunk.rowSize]; // buffer is exactly the size of a row.
        boolean decompressOk = true;
        // the swapped chunk's rows: record 1 of its slot's decompression store
        DpdlRecordStore swapped = openDecompressionStore(ptr_swapped_chunk, false);
        if (swapped == null) return decodeTime;
        // without a key every row is read linearly, an optimized chunk too
        if (!chunk.isOptimized() || key == null) {
            ChunkBuffer io = new ChunkBuffer();
            long timeStart = System.currentTimeMillis();
            // the total size of a page
            final int pageBufferSize =
                               chunk.rowSize * 500;
            // print size
            DpdlLogger.log("prop.size: " + chunk.rowSize);
            DpdlLogger.log("optimal Page size: " + pageBufferSize);
            DpdlLogger.log("ptr_swapped_chunk: " + ptr_swapped_chunk);
            // get the data blob
            byte[] page = io.data;
            final int rows = swapped.getRecordSize(1) / chunk.rowSize;
            for (int i = 0; i < rows; i++) {
                // start a new page every 500 rows, read from the decompression store
                if (((i % 500)== 0)) {
                    page = io.data = new byte[pageBufferSize];
                    try {
                        swapped.readRecord(1, page, i * chunk.rowSize, Math.min(500, rows - i) * chunk.rowSize);
                    } catch (RecordStoreException e) {
                        DpdlLogger.log("unable to read the swapped chunk");
                    }
                    localSeq = 0;
                }
                // copy the next row
                System.arraycopy(page,
                                localSeq,
                                rowBuffer,
                                0,
                                chunk.rowSize);
                localSeq += chunk.rowSize;

                if (key != null) {
               		 if(matchesKey(rowBuffer, key)&& lookupRows!=0) {
                            
               		   decoder.decodeRow(rowBuffer, chunkNumber);
                        lookupRows--;
                        
               		 }
                   		} else {
                   			   if(lookupRows!=0)
                   			   { decoder.decodeRow(rowBuffer, chunkNumber);lookupRows--;}
                   		           
                   		}
                
           
              if(lookupRows==0) break;
                
            }

            long timeStop = System.currentTimeMillis();
            // print debug
            DpdlLogger.log("total decoding time Linear-Index: " + (timeStop - timeStart));
        } else {
            // build the index on the first lookup
            if (indexBuilt == false) {
            	chunkStore.buildIndex(swapped.getRecord(1));
                // done
                indexBuilt = true;
            }
            // setup a time
            decodeTime = 0;
                long timeStart = System.currentTimeMillis();
                // get the data
                byte[] data = null;
                try {
					data = chunkStore.lookup(key);
				} catch (Exception e) {
					decompressOk = false;
				}
                // add time
                decodeTime = System.currentTimeMillis() - timeStart;
                System.out.println("total decoding time: " + decodeTime +" milliseconds");
                if (decompressOk) {
                    if (data != null)
                        decoder.decodeRow(data, chunkNumber);
                    else
                        DpdlLogger.log("No data found!!");

                } else {
                    // debug info
                    DpdlLogger.log("Error occurred in decoding data");
                }
        }
        try {
            swapped.close();
        } catch (RecordStoreException e) {
            DpdlLogger.log("unable to close the decompression store");
        }
        return decodeTime;
    }
    /**
     * returns a value indicating whether the value in
     * the first column of the row equals the key.
     * @param theBuffer the row
     * @param theKey the key
     * @return the condition status.
     */
    private boolean matchesKey(byte[] theBuffer, String theKey) {
    
        // directly access the values in the buffer
        int offset = 0;
        for (int i = 0; i < chunk.argumentCount; i++) {

            if (i != 0) offset += chunk.variableSizes[i];
            else {
                // compare the key
                int len = chunk.variableSizes[0];
                byte[] readBuffer = new byte[len];
                System.arraycopy(theBuffer, offset, readBuffer, 0, len-offset);
                return theKey.equals(new String(readBuffer).trim());
            }

        }
        // not matching...
        return false;
    }
    /**
     * reset internal data related to page decoding
     */
    private void resetDecodeState() {
        // init row count
        rowCount = 0;
        owner.lookupCount = 0;
        lookupRows = this.owner.dataStructures[this.chunkIndex].rowCount;
    }
}
