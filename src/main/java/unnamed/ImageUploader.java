/*
 * Reads an application resource named by setFileName fully into memory, then opens a TCP OBEX
 * client session to a fixed local port and sends the bytes in one PUT carrying name and length
 * headers. run performs the whole sequence itself, so it is meant to be handed to a Thread, and
 * setFileName must come first because the resource path is a slash plus fileName. Every exit from
 * run passes through closeAll, which releases the streams, the operation and the session and
 * clears the loaded data.
 */
package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Class for sending the images. The image is loaded from the application
 * resources and uploaded over an Obex connection to a local server.
 */
public final class ImageUploader implements Runnable
{
    /**
     * run clears this flag at its start; it is checked before each resource read, and when set the
     * read loop ends with an IOException.
     */
    private boolean aborted=true;
    private InputStream stream=null;
    private ByteArrayOutputStream out=null;
    private ClientSession session=null;
    private Operation putOperation=null;
    private OutputStream outStream=null;
    private byte[] imageData=null;
    private String fileName=null;
    /**
     * Default constructor of the class.
     */
    public ImageUploader()
    {
        //do nothing
    }
    /**
     * Sets the name of the image resource to upload.
     */
    public final void setFileName(final String fName)
    {
        fileName=fName;
    }
    /**
     * Loads the image and uploads it.
     */
    public final void run()
    {
        byte data[]=null;
        int got=0;
        aborted=false;
        try 
        {
            DpdlLogger.log("loading image data");
            // getResourceAsStream yields null for a missing resource; the read then throws
            // NullPointerException, which the Throwable handler prints before closeAll.
            stream=getClass().getResourceAsStream("/"+fileName);	
           data = new byte[100 * 1024]; //      100k
           out = new ByteArrayOutputStream(100 * 1024);

          // Copies the resource in reads of up to 100 KB until read returns -1, so a resource of
          // any size accumulates in out.
          do 
           {
             if (aborted) 
             {
                 throw new IOException();
             }

          got=stream.read(data);

          if (got != -1) 
           {
           out.write(data, 0, got);
          }
       
         } while (got != -1);
        imageData=out.toByteArray();
        // Drops the 100 KB read buffer now that imageData holds the full copy.
        data = null;
        DpdlLogger.log("loaded");
        DpdlLogger.log("connecting...");
        String url="tcpobex://localhost:5010";
        DpdlLogger.log("Connecting ... len:"+imageData.length);
        synchronized (this) 
        {
            session=(ClientSession)Connector.open(url);
        }      
      
        DpdlLogger.log("Uploading Image ... len"+imageData.length);
        
      	HeaderSet responseHeaders = session.connect(null);
              
       
       
       if (responseHeaders.getResponseCode() ==  ResponseCodes.OBEX_HTTP_OK)
        {
                DpdlLogger.log("connected");
        }
                else 
        {            
            DpdlLogger.log("Error: OBEX_HTTP_ERROR");
            throw new IOException();
        }
        
         putImage(fileName);
        
        }
        
        catch (IOException e) {
            // Both branches end in closeAll: this one calls it and returns, and the aborted case
            // falls through to the call below.
            if (!aborted) {  
                closeAll();
                return ;
            }
        } catch (Throwable t) {
		
            t.printStackTrace();
        }
        closeAll();
    }
    /**
     * Sends the image data with a put operation.
     * @param imgName The name of the current image file.
     */
    private void putImage(final String imgName)
    {
        try 
        {
            HeaderSet hs = session.createHeaderSet();
            hs.setHeader(HeaderSet.NAME, imgName);
            hs.setHeader(HeaderSet.LENGTH, new Long(imageData.length));         
            putOperation=session.put(hs);
            outStream = putOperation.openOutputStream();
            int chunkSize= 256;
            int offset = 0;
            int size = 0;
            // Writes at most 256 bytes per call; e.g. 600 bytes go out as 256, 256 and 88, and the
            // loop ends when offset equals the length.
            while (offset != imageData.length)
            {
                if (imageData.length - offset > chunkSize)
                {
                    size = chunkSize;
                }
                else
                {
                    size = imageData.length - offset;
                }
                if (outStream != null) 
                {
                    outStream.write(imageData, offset, size);
                }
                else 
                {
                    throw new IOException();
                }
                offset += size;
            }
            outStream.close();
            // The response code is read only after the output stream is closed, and any code other
            // than OK becomes an IOException.
            if(putOperation.getResponseCode() != ResponseCodes.OBEX_HTTP_OK)
            {
                throw new IOException();
            }
        } 
        catch (Throwable _t)
        {
            // Propagates any failure unchanged, so an IOException reaches the IOException handler
            // in run even though putImage declares none.
            throw rethrow(_t);
        }
    }
    /**
     *  Closes all the open connections and streams.
     */
    private void closeAll()
    {
        // Each resource is closed with its IOException ignored and then set to null, so a second
        // call does nothing.
        imageData = null;
        if (stream != null) 
        {
            try 
            {
                    stream.close();
            } catch (IOException ioe) { /* ignore */ }
            stream = null;
        }	
		
        if (out != null) 
        {
            try 
            {
                    out.close();
            } catch (IOException ioe) { /* ignore */ }
            out = null;
        }	  
		        
        if (outStream != null) 
        {
            try 
            {
                    outStream.close();
            } catch (IOException ioe) { /* ignore */ }
            outStream = null;
        }	

        if (putOperation != null) 
        {
            try 
            {
                    putOperation.close();
            } catch (IOException ioe) { /* ignore */ }
          putOperation = null;
        }
    
		
        if (session != null) 
        {
            // Close the connection to the server
            try 
            {
                // Sends an OBEX disconnect before closing the transport; a failure of either step
                // is ignored.
                session.disconnect(null);
            } catch (IOException ioe) { /* ignore */ }
            try 
            {
                    session.close();
            } catch (IOException ioe) 
            { /* ignore */ 
            }
            session = null;
        }	
			
    }
    
    /**
     * The cast to the erased type T lets a checked throwable escape without a throws clause; the
     * RuntimeException return type only lets callers write throw rethrow(t) so the compiler sees
     * the path end.
     */
    private static  <T extends Throwable> RuntimeException  rethrow(Throwable t) throws T
    {
        throw (T)t;
    }
}
