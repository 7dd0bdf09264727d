/*
 * Turns one fixed-width row of bytes into typed objects and stores them in the owning
 * ChunkReader's DataStore at dataStructures[structureIndex].rows[owner.rowCount], then advances
 * that row counter. Columns are read left to right using the chunk's variableSizes and
 * variableTypes; every branch advances buffPos by the column's width, so a column of unknown type
 * is skipped without shifting later ones. ChunkReader calls decodeRow once per selected row, and
 * its linear pass stops after the structure's rowCount calls.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlToken;
import dpdl.dpdlDpdlEngine.Type;
import dpdl.dpdlDpdlEngine.TypeMarker;

public final class RowDecoder
{
	    private final ChunkReader owner;

	    public RowDecoder(ChunkReader reader) { owner = reader; }
	    /**
	     * decode a row into the data store of the owning chunk reader.
	     *
	     * @param s the row data
	     * @param structureIndex the index of the data structure to put the values to.
	     */
	    public final void decodeRow(final byte[] s,
	                                   final int structureIndex) {
	        // Kept on the owner; every write below targets this structure.
	        owner.currentDataIndex = structureIndex;
	        int buffPos = 0;
	        for (int i = 0; i < owner.chunk.argumentCount; i++) {
	            // A one-byte column is taken as a raw byte, not as text: a byte '7' (0x37) in an
	            // int column becomes Integer 55, while a wider int column holding " 7" parses to
	            // 7.
	            if ((owner.chunk.variableSizes[i] == 1)) {

	                if (Type.isIntType(owner.chunk.variableTypes[i].type_))                {

	                    // The byte is signed, so 0xFF gives -1.
	                    owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values[i] = new Integer(s[buffPos]);
	                    buffPos += 1;

	                } else if (Type.isStringType(owner.chunk.variableTypes[i].type_))                {

	        			char[] inch = new char[1];
	        			// Casting a signed byte to char sign-extends it, so bytes above 0x7F
	        			// become chars from U+FF80 upward.
	        			inch[0] = (char) s[buffPos];
	        			owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values[i] = new String(inch);
	        			buffPos += 1;

	                } else if (Type.isCharType(owner.chunk.variableTypes[i].type_)){

	                owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values[i] = new Character((char) s[buffPos]);
	                buffPos += 1;
	                } else if (Type.isLongType(owner.chunk.variableTypes[i].type_)){

	                owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values[i] = new Long(s[buffPos]);
	                buffPos += 1;

	                } else if (Type.isByteType(owner.chunk.variableTypes[i].type_)){

	                owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values[i] = new TypeMarker(s[buffPos]);
	                buffPos += 1;
	                } else if (Type.isImageType(owner.chunk.variableTypes[i].type_)){

	                owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values[i] = new DpdlToken(readBytes(s, buffPos, 1));
	                buffPos += 1;
                	} else buffPos += 1;

	            } else {
	                // Text columns are trimmed and parsed; a blank or non-numeric field throws
	                // NumberFormatException, which this method does not catch, and rowCount is
	                // then not advanced. Example: the width-4 bytes " 42 " give 42.
	                if (Type.isIntType(owner.chunk.variableTypes[i].type_)) {
	                    owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values[i] =
	                        new Integer(Integer.parseInt(readString(s, buffPos, owner.chunk.variableSizes[i])));
	                    buffPos += owner.chunk.variableSizes[i];
	                } else if (Type.isStringType(owner.chunk.variableTypes[i].type_)) {
	                    owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values[i] =
	                        new String(readString(s, buffPos, owner.chunk.variableSizes[i]));
	                    buffPos += owner.chunk.variableSizes[i];
	                    
	                } else if (Type.isLongType(owner.chunk.variableTypes[i].type_)) {
	                    owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values[i] =
	                        new Long(Long.parseLong(readString(s, buffPos, owner.chunk.variableSizes[i])));
	                    buffPos += owner.chunk.variableSizes[i];

	                } else if (Type.isByteType(owner.chunk.variableTypes[i].type_)) {
	                    Object[] values = owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values;
	                    values[i] = new TypeMarker(readBytes(s, buffPos, owner.chunk.variableSizes[i]));
	                    buffPos += owner.chunk.variableSizes[i];

	                } else if (Type.isImageType(owner.chunk.variableTypes[i].type_)) {
	                    owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values[i] =
	                        new DpdlToken(readBytes(s, buffPos, owner.chunk.variableSizes[i]));
	                    buffPos += owner.chunk.variableSizes[i];

	                } else if (Type.isXmlType(owner.chunk.variableTypes[i].type_)) {
	                    // XML columns keep their raw bytes as a byte[].
	                    owner.owner.dataStructures[owner.currentDataIndex].rows[owner.rowCount].values[i] =
	                    	readBytes(s, buffPos, owner.chunk.variableSizes[i]);
	                    buffPos += owner.chunk.variableSizes[i];                        
	                } else buffPos += owner.chunk.variableSizes[i];
	            }
	        }
	        // next row
	        owner.rowCount++;
	        // lookupCount on the DataStore is zeroed by ChunkReader before each decode, so it
	        // counts the rows decoded in the current pass.
	        owner.owner.lookupCount++;

	    }
	    /**
	     * read a trimmed string from a byte-array
	     *
	     * @param buffer the input buffer
	     * @param startPos the start position in the buffer.
	     * @param size the size of the string to read
	     */
	    private static String readString(
	            byte[] buffer,
	                                      int startPos,
	                                      int size) {
	        // string
	        byte[] directCopyBuffer = new byte[size];
	        // Throws IndexOutOfBoundsException when startPos plus size runs past the row, so a row
	        // must be at least as long as the sum of its column widths.
	        System.arraycopy(buffer, startPos, directCopyBuffer, 0, size);
	        // Bytes become text with the platform default charset; trim drops the padding of the
	        // fixed-width field.
	        return new String(directCopyBuffer).trim();
	    }
	    /**
	     * copy a part of a byte-array into
	     * a newly created byte-array.
	     * @param buffer the input buffer
	     * @param startPos the start position in the buffer.
	     * @param size the number of bytes to read
	     */
	    private static byte[] readBytes(
	            byte[] buffer,
	                                    int startPos,
	                                    int size) {
	        // return
	        byte[] ret = new byte[size];
	        // The copy keeps the stored value apart from the row buffer, which ChunkReader reuses
	        // for every row in its linear pass.
	        System.arraycopy(buffer, startPos, ret, 0, size);
	        return ret;
	    }
}
