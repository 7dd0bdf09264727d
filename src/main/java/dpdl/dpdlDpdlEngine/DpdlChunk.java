/*
 * Describes one chunk of a script's data layout: its name and type, a table of variable
 * definitions by index, name-keyed lookups of defined types and variables, and optional
 * optimization settings. Callers fill it through setVariableDef, putVariable and setVariableNames,
 * and read its byte size through getAllocationSize. Fixed arrays sized by MAX_VAR bound every
 * index-based setter, so an index or name count of MAX_VAR or more throws
 * ArrayIndexOutOfBoundsException.
 */
package dpdl.dpdlDpdlEngine;

import java.util.Hashtable;
import java.util.Vector;

/**
 * DpdlChunk
 */

//______________ DpdlChunk ______________________

public final class DpdlChunk extends EngineSettings {


    private int instanceCount = 0;

    public String chunkName;

    private boolean optimized = false;
    private String optimizationTarget = "null";
    private String optimizationMode = "null";
    private String optimizationScope = "null";

    public byte chunkId = 0;

    public int rowCount;
    public int rowSize = 0;

    private String chunkType = "null";

    public String[] variableNames = new String[MAX_VAR];
    public Type[] variableTypes = new Type[MAX_VAR];
    public int[] variableSizes = new int[MAX_VAR];
    public byte[] variableFlags = new byte[MAX_VAR];
    public boolean[] variableInitialized = new boolean[MAX_VAR];


    public boolean sizeFixed = false;

    public int contentSize = 0;
    public int argumentCount = 0;
    private NamedType lastVariable;
    NamedType[] variableDefs;

    private Hashtable constantsByName = new Hashtable();
    Hashtable variablesByName = new Hashtable();

    int definedCount = 0;


    /**
     * Chunk -constructors
     */

    public DpdlChunk(String name, String type) {

        chunkName = name;
        this.chunkType = type;

        variableDefs = new NamedType[MAX_VAR];

        this.instanceCount++;
    }


    public final String getChunkType() {
        return this.chunkType;
    }

    public final void setOptimization(String optTarget, String optMode, String optScope) {

        optimizationScope = optScope;

        optimizationTarget = optTarget;

        optimizationMode = optMode;

        optimized = true;

        dpdl.dpdlLogging.DpdlLogger.log("Optimization of Chunk:  " + optimizationScope + " " + optimizationTarget + " " + optimizationMode + " ");


    }

    public final boolean isOptimized() {
        return this.optimized;
    }

    /**
     * bytes of all rows: the declared rows times the row size
     */
    public final int getAllocationSize() {
        // A rowCount of 4 with a rowSize of 16 gives 64. Both start at 0, so the size stays 0
        // until callers set them, and a product beyond the int range wraps around.
        return rowCount * rowSize;
    }


    public final void setVariableDef(int index, String type, String name) {
        variableDefs[index] = new NamedType(type);
        variableDefs[index].name = name;
        variableDefs[index].index = index;
        this.definedCount++;
        // Records the type string under the variable name; a later definition with the same name
        // replaces it here, though both stay in variableDefs under their own indexes.
        constantsByName.put(name, type);
    }

    public final void putVariable(String type, String name, int array_index) {
        lastVariable = new NamedType(type);
        lastVariable.name = name;
        lastVariable.index = array_index;
        // Keyed by name, so a second variable with the same name replaces the first one.
        variablesByName.put(name, lastVariable);

    }

    public final void setVariableNames(Vector var_names) {
        for (int i = 0; i < var_names.size(); i++) {

            variableNames[i] = (String) var_names.elementAt(i);
        }

    }

}
