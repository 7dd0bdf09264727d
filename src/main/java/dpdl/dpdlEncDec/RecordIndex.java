package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.NamedType;

import java.util.Hashtable;

public final class RecordIndex
{
    /// the actual data of the record
    public Object[] values;
    // column types
    NamedType[] dataTypes;
    /// first lookup table
    Hashtable nameIndex;
    /// second lookup table
    Hashtable indexTable;
    /// the row properties
    public NamedType dataProperties;
    /// data names
    public String[] dataNames;
    /// service names
    private String[] serviceNames;
    /// service id index
    int[] serviceIndices;
    /// register id index
    int[] dataIndices;
    /// field id index
    int[] fieldIndices;
    /// the amount of fields
    int fieldCount;
    /**
     * stores references to the record data and its lookup tables.
     *
     * @param values the data stored by this record.
     * @param nameIndex the first lookup table
     * @param indexTable the second lookup table
     * @param dataNames data names
     * @param dataProperties the row properties
     * @param serviceNames service names
     */
    public RecordIndex(Object[] values, Hashtable nameIndex,
                       Hashtable indexTable, String[] dataNames,
                       NamedType dataProperties, String[] serviceNames) {
        // copy the needed data
        this.values = values;
        this.nameIndex = nameIndex;
        this.indexTable = indexTable;
        this.dataProperties = dataProperties;
        this.serviceNames = serviceNames;
        this.dataNames = dataNames;
    }
    /**
     * find a index value in its global name table
     * (service id table)
     * @return its index, 500 if not found, 0 if the table is empty
     * @param name its name to search for
     */
    final int findServiceIndex(String name)
    {
        int index = 0;
        for (int i = 0; i < serviceNames.length; i++) {
            if (name.equals(serviceNames[i])) {
                index = i;
                break;
            }
            index = 500;
        }
        return index;
    }
    /**
     * find a index field in its global name table
     * (data name table)
     * @param name its name to search for
     * @return its index, 500 if not found, 0 if the table is empty
     */
    final int findDataIndex(String name) {
        int index = 0;
        for (int i = 0; i < dataNames.length; i++) {
            if (name.equals(dataNames[i])) {
                index = i;
                break;
            }
            index = 500;
        }
        return index;
    }
}
