/*
 * Sends one object to a named Bluetooth device over OBEX. It resolves the device's service record
 * through the connection stack, connects with or without an authentication challenge, builds NAME
 * and TYPE headers from the extension of fileName, and PUTs either the file's bytes or, when no
 * known extension matches, the string itself as a text message. sendFile returns 0 for the early
 * failures it handles, returns 1 once the session is closed, and rethrows any other error
 * unchanged. The method is synchronized, so one instance sends one object at a time.
 */
package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Class for sending the files to clients.
 */
public final class ObexFileSender
{
    private ConnectionStack locator=null;
    /**
     * Static, so each sendFile call overwrites the value that every instance sees.
     */
    private static boolean authRequired=false;
    /**
     * Initializes the class with the connection stack used to look up the
     * device to which the file will be sent.
     * @param conStack the Connection Stack.
     */
    public ObexFileSender(final ConnectionStack conStack)
    {
        locator=conStack;
    }

    /**
     * Sends the file to the selected device.
     * @param btName device name
     * @param needAuth 1 if authentication is required.
     * @param fileName the file which will be sent, or the text of a message.
     * @return 1 if the transaction is complete, 0 if no connection was made
     */
    public synchronized int sendFile(
        final String btName, int needAuth, final String fileName)
    {
        ServiceRecord serviceRecord=null;                      
        String serverURL = null;
        ClientSession clientSession=null;
        HeaderSet hs = null;
        int dataLen=0; 
        byte[] data=null;            
        int isFile=0;  
        String baseName="";
        Operation putOperation=null;
        OutputStream outStream=null;
        String strName="";
        try
       {   
            serviceRecord=locator.getServiceRecord(btName);  
            if (serviceRecord==null)
            {
                DpdlLogger.log("No Profile Found");
                return 0;
            }
            // The record is asked for a URL with no authentication or encryption; needAuth only
            // chooses whether OBEX-level authentication is used on connect.
            serverURL=serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,false);
            authRequired=(needAuth==1);
            // With no URL from the record, ServiceSearch.discoverServices is called and the first
            // entry of its services vector is used, or 0 is returned when that vector is empty.
            if (serverURL==null)
            {
                ServiceSearch.discoverServices();
                if (ServiceSearch.services.size()==0)
                {
                    DpdlLogger.log("OBEX service not found");
                    return 0;
                }
                serverURL=(String)ServiceSearch.services.elementAt(0);
            }
            DpdlLogger.log("Connecting to "+serverURL);
            clientSession=(ClientSession)Connector.open(serverURL,Connector.READ_WRITE);
            if (authRequired==false)
            {
                hs=clientSession.connect(null);   
                if (hs.getResponseCode()!=ResponseCodes.OBEX_HTTP_OK)
                {
                    DpdlLogger.log("Failed to connect");
                    return 0;
                }
            }
            else
            {
                try
                {
                    // ObexAuthenticator answers challenges with the configured OBEX user and
                    // password, and the connect header carries a challenge of its own for the
                    // server to answer.
                    clientSession.setAuthenticator(new ObexAuthenticator());
                    hs = clientSession.createHeaderSet();
                    hs.createAuthenticationChallenge("123",false, true);
                    DpdlLogger.log("trying to connect...");
                    HeaderSet hsReply=clientSession.connect(hs);
                    DpdlLogger.log("after connect..");
                    // Only a non-null reply is checked; a code other than OK closes the session
                    // and returns 0.
                    if (hsReply!=null)
                    {
                        if(hsReply.getResponseCode() == ResponseCodes.OBEX_HTTP_OK)
                        {
                            DpdlLogger.log("Request OK");
                        }
                        else
                        {
                            DpdlLogger.log("Request Failed. code: " + hsReply.getResponseCode());
                            clientSession.close();
                            return 0;
                        }
                    }  
                }
                catch(Exception e)
                {
                    // Any exception during the authenticated connect closes the session and
                    // returns 0 instead of propagating.
                    DpdlLogger.log("error in auth: "+e.getMessage());
                    clientSession.close();
                    return 0;
                }
            }  
            hs=clientSession.createHeaderSet();
            // The NAME header keeps fileName as given, directories included; only the .jpg suffix
            // is renamed, e.g. pic.jpg becomes pic.jpeg, while .txt and .jpeg names come back
            // unchanged.
            if (fileName.endsWith(".txt")==true)
            {
                baseName=fileName.substring(0,fileName.length()-4);
                strName=baseName+".txt";
                DpdlLogger.log("client file name: "+strName);
                hs.setHeader(HeaderSet.NAME,strName);
                hs.setHeader(HeaderSet.TYPE, "text");      
                isFile=1;
            }	
            else if (fileName.endsWith(".jpg")==true)
            {
                baseName=fileName.substring(0,fileName.length()-4);
                strName=baseName+".jpeg";
                DpdlLogger.log("client file name: "+strName);
                hs.setHeader(HeaderSet.NAME,strName);
                hs.setHeader(HeaderSet.TYPE, "image");       
                isFile=1;
            }
            else if (fileName.endsWith(".jpeg")==true)
            {
                baseName=fileName.substring(0,fileName.length()-5);
                strName=baseName+".jpeg";
                DpdlLogger.log("client file name: "+strName);
                hs.setHeader(HeaderSet.NAME,strName);
                hs.setHeader(HeaderSet.TYPE, "image");       
                isFile=1;
            }
            else if (fileName.endsWith(".vcf")==true)
            {
                strName=fileName;
                DpdlLogger.log("client file name: "+strName);
                hs.setHeader(HeaderSet.NAME,strName);
                hs.setHeader(HeaderSet.TYPE, "text/x-vCard");
                isFile=1;
            }
            else if (fileName.endsWith(".vcs")==true)
            {
                strName=fileName;
                DpdlLogger.log("client file name: "+strName);
                hs.setHeader(HeaderSet.NAME,strName);
                hs.setHeader(HeaderSet.TYPE, "text/x-vCal");
                isFile=1;
            }
            else
            {							
                // Input with no matching extension is treated as message text: its ISO-8859-1
                // bytes are sent under a name built from its hash code, e.g. MSG followed by a
                // possibly negative number and .txt.
                data=fileName.getBytes("iso-8859-1");
                strName="MSG"+fileName.hashCode()+".txt";
                hs.setHeader(HeaderSet.NAME,strName);
                hs.setHeader(HeaderSet.TYPE, "text");
                isFile=0;
            } 
            putOperation = clientSession.put(hs);
            if(isFile==1)
            {
                FileInputStream fis = new FileInputStream(fileName);			
                try
                {
                    // available is taken as the file size, and readFully then fills exactly that
                    // many bytes.
                    dataLen=fis.available();
                    DpdlLogger.log("File size: "+dataLen);
                    data = new byte[dataLen];
                    new DataInputStream(fis).readFully(data);						
                    fis.close();
                }
                catch(Exception e)
                {
                    // A read failure is only logged, and sending continues with whatever data
                    // holds.
                    DpdlLogger.log("error in reading file");
                }
            }    
            outStream=putOperation.openOutputStream();
            // The whole payload goes out in one write, then the stream, the operation and the
            // session are closed in that order, with an OBEX disconnect before the session close.
            outStream.write(data);
            outStream.close();
            putOperation.close();
            clientSession.disconnect(null);
            clientSession.close();           
        }
        catch(Throwable t)
        {
            // Rethrows any failure unchanged, checked ones included, so the caller sees the
            // original exception rather than a 0 result.
            throw rethrow(t);
        }
        return 1;
    }

    /**
     * Same unchecked-cast rethrow as in ImageUploader: the erased cast lets a checked throwable
     * leave without a throws clause.
     */
    private static  <T extends Throwable> RuntimeException  rethrow(Throwable t) throws T
    {
        throw (T)t;
    }
}
