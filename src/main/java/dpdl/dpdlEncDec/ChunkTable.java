package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.mslsDataProperties;

public final class ChunkTable extends DpdlPacketCodec
{
    public ChunkReader[] chunks;
    /**
     * create a new loader object.
     * @param dataStore the data store
     * @param properties the properties for all chunks
     */
    public ChunkTable(final DataStore dataStore,
                                 final mslsDataProperties properties)
    {
        super();
        chunks = new ChunkReader[properties.chunkCount];
        new SectionWriter();
        new SectionReader();
        // create chunks objects
        for (int i = 0; i < properties.chunkCount; i++)
            chunks[i] =
                    new ChunkReader(dataStore, properties.entries[i]);
    }
}
