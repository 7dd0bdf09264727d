/*
 * Allocates one default-filled ValueRow per row of a DpdlChunk, using the chunk's types and
 * argument count.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlChunk;
import dpdl.dpdlDpdlEngine.EngineSettings;

public final class RowSet {
   public ValueRow[] rows;

   /**
    * This initial value is always replaced by the chunk's rowCount in the constructor.
    */
   int rowCount = EngineSettings.MAX_RESULT_SET;

   public RowSet( DpdlChunk parmChunk ){
      this.rowCount = parmChunk.rowCount;
      this.rows = new ValueRow[ this.rowCount ];

      for( int i = 0;i < this.rowCount;i++ ){
          this.rows[i] = new ValueRow( parmChunk.variableTypes, parmChunk.argumentCount );
      }
   }
}
