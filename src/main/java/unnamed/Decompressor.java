/*
 * Inflates a compressed byte array through a chain of input streams and writes the output into
 * record 1 of a record store in large chunks. setInput must be called before decompress because it
 * builds the in, is and dataIn streams that decompress reads. The record store is supplied only by
 * the one-argument constructor.
 */
package unnamed;

import dpdl.dpdlLogging.DpdlLogger;
import dpdl.dpdlEncDec.DpdlPacketCodec;
import dpdl.dpdlUtil.DpdlRecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * A <code>Decompressor</code> object decompresses a byte array and stores
 * the output in a record store in chunks.
 */
public final class Decompressor extends DpdlPacketCodec
{
    private ByteArrayInputStream in=null;
    private InflatingInputStream is=null;
    private DataInputStream dataIn=null;  
    private DpdlRecordStore xDb=null;    
    /**
     * Equals 3000 reads of 517 bytes, so the counter in decompress triggers a chunk write after
     * the 3000th, 6000th, and so on, read.
     */
    private int flushInterval=1551000; 
    /**Constructor*/
    public Decompressor()
    {
        //do nothing
    }

    /**Constructor*/
    public Decompressor(final DpdlRecordStore newDb)
    {
        xDb=newDb;
    }

   /**
    * Sets the compressed data which will be decompressed.
    */
   public final void setInput(final byte buffer[])
   {
        in   = new ByteArrayInputStream(buffer);
        is=new InflatingInputStream(in);
        is.finish();   	
        dataIn=new DataInputStream(is); 
   }
       
    /**
     * Decompresses the data and writes it to the record store.
     */
    public final boolean decompress()
    {
        int startPos=0;
        int bytesRead=0;
        int operations=0;
        ByteArrayOutputStream bos=new ByteArrayOutputStream(); 
        try 
        {   
                // Its result is unused, but it throws NullPointerException when setInput was never
                // called, and the handler below turns that into false.
                in.available();
                byte[] data=null;           
                bytesRead=0;                 
                System.out.print("--decompressing");                
                int i=0;
                operations=0;
            while (bytesRead!=-1)
            {    
                data=new byte[517];
                bytesRead=0;
                bytesRead=dataIn.read(data, 0, 517);     
                // Advances by the buffer size, not by bytesRead, so the flush test counts reads
                // rather than bytes received.
                i+=517;                
                if(bytesRead<=0)
                {                  
                    break;
                }           
                bos.write(data,0,bytesRead); 
                if(operations%120==0)
                {
                    System.out.print(".");
                }
                               	
                // flush the buffered output to the record store in chunks
                if(i%flushInterval==0)
                {
                    xDb.setRecord(1,bos.toByteArray(),startPos,bos.size());
                    // startPos grows by each chunk's size, so successive setRecord calls get
                    // consecutive offsets, e.g. 0 and then the first chunk's size.
                    startPos=startPos+bos.size();
                    bos.reset();
                }
                operations++;
                
            }     
            System.out.print("\n");  
            // Writes whatever is left after the last full chunk; this call is made even when bos
            // is empty.
            xDb.setRecord(1,bos.toByteArray(),startPos,bos.size());
            bos.reset();             
            return true;
        }
        catch(Exception e)
        {
            // Any exception, including a missing store from the no-argument constructor, ends
            // decompression with false.
            DpdlLogger.log("I/O error while decompressing: " + e.getMessage());
            e.printStackTrace();
            return false;
        }                                              	
    }
}
