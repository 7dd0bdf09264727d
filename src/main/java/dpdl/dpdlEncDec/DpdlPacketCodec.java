package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlLogging.DpdlLogger;
import dpdl.dpdlUtil.DpdlRecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import unnamed.Decompressor;
import unnamed.LzssStreamCodec;

/**
 * Base class of the Dpdl packet codec: encodes and decodes MSLS data
 * and reads the header of a Dpdl packet.
 */
public class DpdlPacketCodec extends EngineSettings {

    /**
     * boot count
     */
    private static int booted = 0;
    /**
     * the dpdl engine connected to this codec
     */
    private DpdlEngine baseEngine = null;
    
    /**
     * format version
     */
    public static int formatVersion = 1;
    /*--------------------------------------------------------
     *  file format marker tags
     *--------------------------------------------------------
     */
    
    public static String packetTag = "DpdlPacket";

    public static String servicesTag = "DpdlServices";
  
    public static String serviceNamesTag = "DpdlServiceNames";
   
    
    public static String fragmentsTag = "DpdlFragments";

    /*--------------------------------------------------------
     *  file format default settings
     *--------------------------------------------------------
     */
    static {
        "Dpdl".hashCode();
    }

    public static int headerMagic = 15724521;
   
    public static int bodyMagic = 3338136;
  
    /**
     * size of the marker that follows the header
     */
    public static int headerSize = 18;
   
    /**
     * maximum script size
     */
    public static int maxScriptSize = 32000000;
    
    /**
     * maximum chunk size
     */
    public static int maxChunkSize = 20000;
    /**
     * maximum number of fragments
     */
    public static int maxFragments = 40;

    /**
     * the start date
     */
    private static Date startDate = new Date();
    /**
     * the dpdl script read from the header
     */
    private byte[] script = null;
    /**
     * the input stream used during encoding and decoding
     */
    private static ByteArrayInputStream inputBuffer = null;
    /**
     * the output stream used during encoding and decoding
     */
    private static ByteArrayOutputStream outputBuffer = null;
    /**
     * the frame decoder working on the record store
     */
    private static Decompressor frameDecoder = null;
    /**
     * the stream codec used to encode and decode MSLS data
     */
    private static LzssStreamCodec encoder=null;
    /**
     * chunk lengths read from the header, shared so every reader sees the table
     */
    private static Vector runtimeInfo = new Vector();
    /**
     * the block size
     */
    public static final int blockSize=EngineSettings.RS_BLOCK_SIZE;
    /**
     * create a codec instance, logging the boot message once
     */
    public DpdlPacketCodec() {
        super();
        if (booted == 0) {
            DpdlLogger.log("---------------------------------------------------------------------");
            DpdlLogger.log("booting DpdlEngine...");
            DpdlLogger.log("Date: " + startDate.getTime());
            booted = 1;
        }
    }
    /**
     * add a dpdl engine to this codec.
     * @param theEngine the engine instance which is tobe connected
     */
    public void setBaseDpdlEngine(DpdlEngine theEngine) {
        baseEngine = theEngine;
    }
    /**
     * get the attached dpdl engine from this utility.
     * @return the attached engine instance
     */
    public DpdlEngine getBaseDpdlEngine() {
        return baseEngine;
    }
    /**
     * get the runtime info
     * @return the chunk length table
     */
    public Vector getRuntimeInfo() {
        return runtimeInfo;
    }
    /**
     * allocate the internal frame-decoder using a
     * record store.
     * @param theRegister the input record store
     */
    public void allocateFrameDecoder(final DpdlRecordStore theRegister) {
        frameDecoder = new Decompressor(theRegister);
    }
    /**
     * open the decompression store of a swap slot.
     * @param slot the slot
     * @param create create the store when missing
     * @return the store, null on failure
     */
    public static DpdlRecordStore openDecompressionStore(int slot, boolean create) {
        return new DpdlRecordStore().openRecordStore(fragmentsTag + "Swap" + slot, create);
    }

    /**
     * pass data to the frame decoder and run it.
     * @param theRuntimeData the data to decode.
     * @return the result of the frame decoder
     */
    
    public static boolean decompileDpdlFormat(byte[] theRuntimeData) {
       
        frameDecoder.setInput(theRuntimeData);
        return frameDecoder.decompress();
    }

    

    /**
     * encode a blob of MSLS data to the Dpdl format.
     * @param theContent the data to encode.
     * @return the encoded blob
     */
    public static byte[] compileMSLSFormat(byte[] theContent) {
        // create a stream, where we can dump all data to
        inputBuffer = new ByteArrayInputStream(theContent);
        outputBuffer = new ByteArrayOutputStream();
        DpdlLogger.log("#########################################");
        DpdlLogger.log("encoding to Dpdl-Format...");
        encoder = new LzssStreamCodec();
        // set the input and the output stream
        encoder.setStreams(inputBuffer, outputBuffer);
        encoder.compress();
        byte[] compressedPacket=outputBuffer.toByteArray();
        DpdlLogger.log("encoded succsessfully..");
        DpdlLogger.log("#########################################");
        return compressedPacket;
    }
    /**
     * decode a Dpdl packet.
     * @param theContent the data to decode.
     * @return the decoded blob
     */
    public static byte[] decompileMSLSFormat(byte[] theContent) {
        // create a stream, where we can dump all data to
        inputBuffer = new ByteArrayInputStream(theContent);
        outputBuffer = new ByteArrayOutputStream();
        DpdlLogger.log("#########################################");
        DpdlLogger.log("decoding Dpdl-Packet...");
        encoder = new LzssStreamCodec();
        // set the input and the output stream
        encoder.setStreams(inputBuffer, outputBuffer);
        encoder.decompress();
        byte[] decompressPacket=outputBuffer.toByteArray();
        DpdlLogger.log("decoded succsessfully");
        DpdlLogger.log("#########################################");
        return decompressPacket;
    }
    /**
     * read the header of a Dpdl packet: the script, the
     * chunk length table and the trailing marker.
     * the returned value is the number of bytes read,
     * 0 on an I/O error.
     * @param theRuntimeData the runtime data
     * @return the successfully read length
     */
    public int decompileHEADER(final byte[] theRuntimeData) {
        runtimeInfo = new Vector();
        // the length of the data in this block
        int successLength = 0;
        try {
            ByteArrayInputStream bainIo = new ByteArrayInputStream(theRuntimeData);
            DataInputStream dstreamIo = new DataInputStream(bainIo);
            // read the length
            int headerDataLength = dstreamIo.readInt();
            if (headerDataLength < 0 || headerDataLength > dstreamIo.available()) {
                throw new IOException("invalid header length: " + headerDataLength);
            }
            byte[] hData = new byte[headerDataLength + 1];
            //read the content
            dstreamIo.read(hData, 0, hData.length);
            // assign
            ByteArrayInputStream headerIo = new ByteArrayInputStream(hData);
            DataInputStream headerInput = new DataInputStream(headerIo);
            // read the header fields
            String scriptAuth = headerInput.readUTF();
            String scriptDate = headerInput.readUTF();
            String scriptVers = headerInput.readUTF();
            String scriptServ = headerInput.readUTF();
            int scriptSize = headerInput.readInt();
            if (scriptSize < 0 || scriptSize > maxScriptSize
                    || scriptSize > headerInput.available()) {
                throw new IOException("invalid script size: " + scriptSize);
            }
            script = new byte[scriptSize+1];
            headerInput.read(script, 0, script.length - 1);
            // the number of chunks
            int chunkCount = headerInput.readInt();
            DpdlLogger.log("Header lenght:        " + headerDataLength);
            DpdlLogger.log("Auth:                 " + scriptAuth);
            DpdlLogger.log("Date:                 " + scriptDate);
            DpdlLogger.log("Version:              " + scriptVers);
            DpdlLogger.log("Active service:       " + scriptServ);
            DpdlLogger.log("Dpdl-Script size:     " + scriptSize);
            DpdlLogger.log("nr. chunks:            " + chunkCount);
            // get chunk-lengths for all chunks.
            for (int i = 0; i < chunkCount; i++) {
                Vector rCur = new Vector();
                // load the param
                int chunkLenUncompresed  = headerInput.readInt();
                int chunkLenCompressed      = headerInput.readInt();
                // add to table
                rCur.addElement(new Integer(chunkLenUncompresed));
                rCur.addElement(new Integer(chunkLenCompressed));
                runtimeInfo.addElement(rCur);
                DpdlLogger.log(" chunk *" + i + "   compr: " + chunkLenCompressed + "  uncopmr: " + chunkLenUncompresed);
            }
            // skip the marker
            dstreamIo.read(new byte[headerSize], 0, headerSize);
            // total length read
            successLength = theRuntimeData.length - dstreamIo.available();

        } catch (IOException ioErr) {
            // print message
            DpdlLogger.log("ERROR in generating Header info..." + ioErr.getMessage());
            ioErr.printStackTrace();

        }
        // return the successfully read length
        this.headerLength=successLength;
        return successLength;
    }
    
    private static int headerLength=0;
    
    
    public int getEffectiveHeaderLength(){
    	return headerLength;
    }

    /**
     * return the script read from the header.
     * @return the script bytes
     */
    public byte[] getScript() {
        return this.script;
    }
    
    public byte[] getDpdlScript(){
    	
    	return this.script;
    }
}
