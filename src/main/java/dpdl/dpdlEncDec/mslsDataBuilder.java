/*
 * Prepares a per-structure index from parsed class definitions and turns a service's stored rows
 * into DataObj records. The three-argument constructor runs buildRecordIndices. It gives each
 * structure a RecordIndex with its NamedTypes and, for each type name, a service index and a data
 * index. loadRows then collects the service's rows, either copied value by value from the
 * DataStore or taken from store.getRowsFor. It maps each row through a ValueMapper into DATA__.
 * The no-argument constructor sets only rowVectors, so methods that read store, parser or DATA
 * need the other constructor.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.ClassDefinition;
import dpdl.dpdlDpdlEngine.DpdlStatus;
import dpdl.dpdlDpdlEngine.DpdlToken;
import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlDpdlEngine.NamedType;
import dpdl.dpdlDpdlEngine.ScriptParser;
import dpdl.dpdlDpdlEngine.Type;
import dpdl.dpdlDpdlEngine.TypeMarker;
import dpdl.dpdlLogging.DpdlLogger;

import java.util.Enumeration;
import java.util.Vector;

public class mslsDataBuilder extends EngineSettings {

    private DataStore store;
    private ClassDefinition[] definitions;
    /**
     * Starts as the store's lookupCount and is replaced by the number of loaded rows in each
     * loadRows call.
     */
    public int data_length= 0;
    public RecordIndex[] DATA;
    public String flag = "ORIGINAL";
    private ScriptParser parser;
    private ValueMapper mapper;
    public DataObj[] DATA__;

    private Vector rowVectors;

	  public mslsDataBuilder(DataStore parmStore, ClassDefinition[] parmDefinitions, ScriptParser parmParser){
	    this.store= parmStore;
        this.definitions= parmDefinitions;
        this.parser= parmParser;
        
        this.rowVectors= new Vector(); 

        this.data_length= parmStore.lookupCount;
        int struct_count= parmParser.getStructureCount();
        this.DATA= new RecordIndex[struct_count];
        // Room for MAX_RESULT_SET rows per structure. loadRows writes from index 0 on every call,
        // overwriting the previous service's records.
        this.DATA__= new DataObj[struct_count * MAX_RESULT_SET];

    	buildRecordIndices();
    }

    public mslsDataBuilder(){
        this.rowVectors= new Vector();
    }

    public final int getRowCount(String parmName){
      int index= this.store.properties.indexOfKey(parmName);

      return this.store.dataStructures[index].rowCount;
    }

    public final void setRowCount(String parmName, int parmCount){
      int index= this.store.properties.indexOfKey(parmName);

      this.store.dataStructures[index].rowCount= parmCount;
    }

    /**
     * Loops over parser.getStructureCount() structures, a bound evaluated again on every pass; it
     * must not exceed definitions.length or DATA.length.
     */
    private void buildRecordIndices(){
        for(int j0= 0;j0 < this.parser.getStructureCount();j0++){
            this.definitions[j0].findSelectedPositions();
            this.DATA[j0]= new RecordIndex(this.definitions[j0].collectVariableValues(), this.definitions[j0].getVariableTable(), this.definitions[j0].getValueTable(), this.definitions[j0].getVariableNames(), this.definitions[j0].selectedVariable, this.definitions[j0].getMemberNames());
            // dataTypes is sized by nameIndex, while the two index arrays are sized by indexTable.
            // fieldCount follows dataTypes, so nameIndex must not hold more entries than
            // indexTable.
            this.DATA[j0].dataTypes= new NamedType[this.DATA[j0].nameIndex.size()];
            this.DATA[j0].serviceIndices= new int[this.DATA[j0].indexTable.size()];
            this.DATA[j0].dataIndices= new int[this.DATA[j0].indexTable.size()];
            // Holds the service index and then the data index of the type whose name equals
            // dataProperties' name. It stays {0,0} if no type matches.
            this.DATA[j0].fieldIndices= new int[2];
            this.DATA[j0].fieldCount= this.DATA[j0].dataTypes.length;
            // dataTypes takes the order in which the nameIndex enumeration returns keys, and the
            // index arrays below follow that order.
            Enumeration keys= this.DATA[j0].nameIndex.keys();
            
            int i= 0;
            while ( keys.hasMoreElements() ) {
               NamedType nextType= (NamedType)this.DATA[j0].nameIndex.get( keys.nextElement() );
               this.DATA[j0].dataTypes[i]= nextType;               
               i++;
            }

            for(i= 0;i < this.DATA[j0].fieldCount;i++){
                this.DATA[j0].serviceIndices[i]= this.DATA[j0].findServiceIndex(this.DATA[j0].dataTypes[i].getName());
                this.DATA[j0].dataIndices[i]= this.DATA[j0].findDataIndex(this.DATA[j0].dataTypes[i].getName());

                if(this.DATA[j0].dataTypes[i].getName().equals(this.DATA[j0].dataProperties.getName())){
                    this.DATA[j0].fieldIndices[0]= this.DATA[j0].findServiceIndex(this.DATA[j0].dataTypes[i].getName());
                    this.DATA[j0].fieldIndices[1]= this.DATA[j0].findDataIndex(this.DATA[j0].dataTypes[i].getName());
                }
            }
        }
    }

    public final void loadRows(String parmServiceName, String parmFlag){
        // Cleared first, so on every path the result comes only from this call's branch.
        this.rowVectors= null;

        // A non-null flag makes a typed copy of the store's rows. A null flag takes the store's
        // own row vectors.
        if(parmFlag != null){
            int off= this.store.properties.indexOfKey(parmServiceName);

            Vector tmpVector= new Vector();
            new Type();

            // Copies only when the key at that index equals the name. Otherwise tmpVector stays
            // empty and data_length becomes 0.
            if( this.store.properties.keys[off].equals(parmServiceName) ){
                int rowsLength= this.store.dataStructures[off].rowCount;

                // copy each stored row value by value according to its declared type
                for(int j1= 0;j1 < rowsLength;j1++){
                    Vector tmp= new Vector();

                    // A type matching none of the six branches adds nothing, so that row vector is
                    // shorter than argumentCount.
                    for(int i= 0;i < this.store.properties.entries[off].argumentCount;i++){
                        if( Type.isIntType( this.store.properties.entries[off].variableTypes[i].type_ ) ) 
                            tmp.addElement( (Integer)this.store.dataStructures[off].rows[j1].values[i] );
                        else if( Type.isStringType( this.store.properties.entries[off].variableTypes[i].type_ ) ) 
                            tmp.addElement( (String)this.store.dataStructures[off].rows[j1].values[i] );
                        else if( Type.isCharType( this.store.properties.entries[off].variableTypes[i].type_ ) ) 
                            tmp.addElement( (Character)this.store.dataStructures[off].rows[j1].values[i] );
                        else if( Type.isLongType( this.store.properties.entries[off].variableTypes[i].type_ ) ) 
                            tmp.addElement( (Long)this.store.dataStructures[off].rows[j1].values[i] );
                        else if( Type.isByteType( this.store.properties.entries[off].variableTypes[i].type_ ) ) 
                            tmp.addElement( (TypeMarker)this.store.dataStructures[off].rows[j1].values[i] );
                        else if( Type.isImageType( this.store.properties.entries[off].variableTypes[i].type_ ) ) 
                            tmp.addElement( (DpdlToken)this.store.dataStructures[off].rows[j1].values[i] );
                    }

                    tmpVector.addElement(tmp);
                }
            }

            this.rowVectors= tmpVector;
        }
        else this.rowVectors= this.store.getRowsFor(parmServiceName);

        this.data_length= this.rowVectors.size();

        // The structure index comes from the parser, not from the properties index used above, so
        // both must denote the same service.
        int off= this.parser.indexOfStructure(parmServiceName);
        this.mapper= new ValueMapper(this.DATA[off].values, this.DATA[off].dataNames, this.DATA[off].dataIndices, this.DATA[off].serviceIndices);

        // data_length must not exceed DATA__.length. Each record also stores its row position
        // through setRowIndex.
        for(int i= 0;i < this.data_length;i++){
            Vector row= (Vector)this.rowVectors.elementAt(i);
            this.DATA__[i]= new DataObj(this.mapper.mapValues(row, this.DATA[off].fieldCount), this.mapper.names);
            this.DATA__[i].setRowIndex(i);
        }
    }

    /**
     * Only logs the properties index of the name and always returns null.
     */
    public final String[] logOffset(String parmName){
        int off= this.store.properties.indexOfKey(parmName);
        DpdlLogger.log( new StringBuffer().append("off: ").append(off).toString() );

        return null;
    }
    
    public final DpdlStatus getTypeInfo(String parmClassName){
    	// off starts at 0, so an unknown class name returns the first definition's body. An empty
    	// definitions array throws.
    	int off= 0;
    	
    	for(int j= 0;j < this.definitions.length;j++){
            if(this.definitions[j].getClassName().equals(parmClassName)){
            	off= j;
            	
            	break;
            }
    	}
        
    	return this.definitions[off].body;
    }
}
