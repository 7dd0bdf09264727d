/*
 * Keeps the decoded rows of each chunk, one RowSet per chunk in dataStructures, which ChunkReader
 * and RowDecoder fill and count through lookupCount. getRowsFor turns the rows of the structure
 * whose key equals a table name into a Vector of per-row Vectors of column values in column order.
 * The static chunkLengths and structureCount are shared by all instances, so building a new store
 * replaces them for every reader.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlToken;
import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlDpdlEngine.Type;
import dpdl.dpdlDpdlEngine.TypeMarker;
import dpdl.dpdlDpdlEngine.mslsDataProperties;

import java.util.Vector;

public final class DataStore extends DpdlPacketCodec {

    /// column properties
    mslsDataProperties properties;
    /// chunk lengths
    static SlotIndex chunkLengths;
    /// decoded data structures
    public RowSet[] dataStructures;
    /// loaded count
    static int structureCount = 0;
    /// number of decoded rows
    public int lookupCount = 0;

    /**
     * create a new data store.
     * @param properties the properties for all chunks
     */
   public  DataStore(final mslsDataProperties properties) {
        super();
        this.properties = properties;
        // Replaced on each construction; ChunkReader writes the uncompressed chunk lengths into
        // its slots before summing them into a chunk's start offset.
        chunkLengths = new SlotIndex();
        new StoreSupport();
        // Sized by the engine limit, but only the first chunkCount entries get a RowSet; the rest
        // stay null.
        dataStructures = new RowSet[EngineSettings.MAX_DATA_STRUCTURES];
        for (int i = 0; i < properties.chunkCount; i++) {
            dataStructures[i] =
                        new RowSet(properties.entries[i]);
            structureCount = i + 1;
        }
    }
    
    public final Vector getRowsFor(String tableName){
    
   	 
		int start=properties.indexOfKey(tableName);
		Vector occurences=new Vector();
		new Type();
		// The structure is read only when the key at that index really equals tableName; otherwise
		// the returned Vector is empty.
		if(properties.keys[start].equals(tableName)){
		int limit=dataStructures[start].rowCount;
		for(int i=0; i<limit; i++){
    			
    			Vector values=new Vector();
    			for(int k=0; k<properties.entries[start].argumentCount; k++){
					
    	        	   // Each stored value is cast to the type its column declares, so a value of
    	        	   // another class throws ClassCastException; a column matching none of these
    	        	   // checks is left out of the row's Vector.
    	        	   if (Type.isIntType(properties.entries[start].variableTypes[k].type_)){

    	                	 Integer value = (Integer)dataStructures[start].rows[i].values[k];
    	                 	 values.addElement(value);
    	                
    	                } else if (Type.isStringType(properties.entries[start].variableTypes[k].type_)){

    	                	 String value = (String)dataStructures[start].rows[i].values[k];
    	                	 values.addElement(value);
    	                
    	                } else	if (Type.isCharType(properties.entries[start].variableTypes[k].type_)){

    	                	 Character value = (Character)dataStructures[start].rows[i].values[k];
    	                	 values.addElement(value);
    	                
    	                } else	if (Type.isLongType(properties.entries[start].variableTypes[k].type_)){

		                	Long value = (Long)dataStructures[start].rows[i].values[k];
		                	values.addElement(value);
		                
		                }else	if (Type.isByteType(properties.entries[start].variableTypes[k].type_)){

		                	TypeMarker value=(TypeMarker)dataStructures[start].rows[i].values[k];
		                	values.addElement(value);
		                
		                }else	if (Type.isImageType(properties.entries[start].variableTypes[k].type_)){

		                	DpdlToken value=(DpdlToken) dataStructures[start].rows[i].values[k];
		                	values.addElement(value);
		                
		                }
    			}

    			occurences.addElement(values);
    		    
    		}
    		}
		
		
		return occurences;
    
    }

}
