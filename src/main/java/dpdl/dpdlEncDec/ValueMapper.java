package dpdl.dpdlEncDec;

import java.util.Vector;

/**
 * Copies values from a vector into a value array by index.
 */
final class ValueMapper {
    /// the values to remap
    private Object[] values;
    // field names
    String[] names;
    // the target indices
    private int[] targetIndices;
    // the source indices
    private int[] sourceIndices;
    /**
     * create a value mapper instance from the provided data.
     * the constructor only stores internal data for later invocation
     * of the method mapValues.
     * @param values the target value array
     * @param names the field names
     * @param targetIndices the indices on the target array
     * @param sourceIndices the indices on the source vector
     */
    public ValueMapper(Object[] values, String[] names,
                      int[] targetIndices, int[] sourceIndices)
    {
        // store locals
        this.values = values;
        this.names = names;
        this.targetIndices = targetIndices;
        this.sourceIndices = sourceIndices;
    }
    /**
     * copy the elements from a vector to the value array at the
     * provided target indices
     * @param source the source vector
     * @param count the amounts of elements to copy
     * @return a copy of the mapped values
     */
    final Object[] mapValues(Vector source, int count)
    {
        // set up data
        for(int i=0;i<count;i++)
            values[targetIndices[i]] =
                source.elementAt(sourceIndices[i]);
        // copy data
        Object[] ret = new Object[values.length];
        for(int i=0;i<values.length;i++)
            ret[i] = values[i];
        // return the values
        return ret;
    }
}
