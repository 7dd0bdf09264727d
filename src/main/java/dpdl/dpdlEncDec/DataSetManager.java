/*
 * Builds the data store from one property set, then the chunk table, which makes one ChunkReader
 * per chunk over that store from the query's properties.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlDpdlEngine.mslsDataProperties;

public final class DataSetManager extends DpdlPacketCodec{
    
NameTable[] structures;
public DataStore dataStore;
mslsDataProperties dataProperties;
int[] constraintMemberIndices;
ChunkTable chunkTable;

public DataSetManager(QueryExecutor query,  mslsDataProperties properties){

constraintMemberIndices=new int[EngineSettings.MAX_CONSTRAINTS];
this.dataProperties=properties;
dataStore=new DataStore(properties);
chunkTable=new ChunkTable(dataStore, query.properties);

}


}
