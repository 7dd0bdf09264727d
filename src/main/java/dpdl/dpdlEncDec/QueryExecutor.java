package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.ClassDefinition;
import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlRuntime;
import dpdl.dpdlDpdlEngine.DpdlStatus;
import dpdl.dpdlDpdlEngine.mslsDataProperties;

import unnamed.DpdlScriptLoader;

public final class QueryExecutor extends DpdlPacketCodec {

    private DpdlRuntime runtime= null;

    public DataSetManager processor= null;
    public DpdlScriptLoader loader= null;

    mslsDataProperties properties;

    private NameTable[] statements;

    public QueryExecutor(boolean parmSource, DpdlEngine parmEngine, DpdlRuntime parmRunTime){
        ConstantsHolder ch= new ConstantsHolder();
        this.runtime= parmRunTime;
        this.loader= new DpdlScriptLoader(parmSource, parmEngine, parmRunTime);
    }
 
    public final mslsDataProperties getProperties(){
        return this.properties;
    }

    public final boolean executeAll( int[] parmSlots, String[] parmServices, String[] parmQuries ){
        // One entry per service; parmSlots and parmQuries are indexed by the same i, so they must
        // be at least as long as parmServices.
        long[] executionTimes= new long[parmServices.length];

        this.processor.structures= this.statements;

        for(int i= 0;i < parmServices.length;i++){
            // Handlers come from the chunk table at this dataProperties index, looked up once per
            // service.
            int chunkIndex= this.processor.dataProperties.indexOfKey(parmServices[i]);

            if(parmQuries[i] != null){
                this.processor.constraintMemberIndices[i]= 0;

                // Structures are taken by the parser's structure index of the service name, while
                // handlers are taken by the dataProperties index.
                NameTable nameTable= this.processor.structures[this.loader.chunkWriter.indexOfStructure(parmServices[i])];

                for(int memberIndex= 0;memberIndex < nameTable.names.length;memberIndex++){
                    // The first equal name wins and the loop breaks with its index. With names
                    // {"id","name"} and query "name", index 0 sets 500 and index 1 sets 1. With no
                    // match the value ends at 500, and with an empty name list it stays 0.
                    if( parmQuries[i].equals(nameTable.names[memberIndex]) ){
                        this.processor.constraintMemberIndices[i]= memberIndex;

                        break;
                    }
                    else this.processor.constraintMemberIndices[i]= 500;  // 500 marks a query matching no member name
                }
            }

            // A null query reaches the handler as null, which selects every row.
            executionTimes[i]= this.processor.chunkTable.chunks[chunkIndex].decodeChunk(parmSlots[i], chunkIndex, parmQuries[i]);
        }

        this.runtime.setExecutionTimes(executionTimes);

        return true;
    }  

    public final boolean load(byte[] parmByte){
        byte[] filePortion= this.decompileMSLSFormat(parmByte);

        if( this.loader.loadScript(filePortion) ){
            this.properties= this.loader.moduleTable.getProperties();

            // The reference to the previous manager is dropped before DpdlRuntime.cleanMemory runs
            // and the new manager is built.
            this.processor= null;
            DpdlRuntime.cleanMemory();
            this.processor= new DataSetManager(this, this.properties);

            ClassDefinition[] definitions= this.loader.chunkWriter.getDataStructures();

            // Indexed like the definitions array, so executeAll's lookup through indexOfStructure
            // lands on the matching member names.
            this.statements= new NameTable[definitions.length];

            for(int i= 0;i < definitions.length;i++){
                this.statements[i]= new NameTable( definitions[i].getMemberNames() );
            }
            
            DpdlStatus[] structureItems= this.loader.chunkWriter.getStructureItems();
            
            for(int i= 0;i < structureItems.length;i++){
            	// Entries that are not initialized are replaced by null in the array returned by
            	// getStructureItems.
            	if( !structureItems[i].isInitialized() ) structureItems[i]= null;
            }
	                
            return true;
        }

        // A failed script load leaves properties, processor and statements as they were.
        return false;
    }
}
