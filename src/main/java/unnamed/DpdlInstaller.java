package unnamed;

import dpdl.dpdlUtil.File;
import dpdl.dpdlDpdlEngine.Type;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Installs and uninstalls Dpdl-Packets.
 **/
public final class DpdlInstaller extends dpdl.dpdlDpdlEngine.DpdlStorage {

    // location of packages
    private String storagePath = dpdl.dpdlDpdlEngine.EngineSettings.DPDL_STORAGE_PATH;

    // used by decompileHEADER() method
    private static int headerPadding = 18;
    private Vector chunkTable = null;

    // Name of the service which is currently installed
    private String activeService = "null";


    /**
     * constructor
     */
    public DpdlInstaller() {
        DpdlLogger.log("DpdlInstaller init...");
    }

    /**
     * Checks if a service is already installed.
     *
     * @param serviceName Name of the packet
     * @return Type.dpdlTrue if installed, else Type.dpdlFalse
     */
    private int isServiceInstalled(String serviceName) {

        int result = Type.dpdlFalse;

        // The scan does not stop at the first match; any record with an equal name makes the
        // result dpdlTrue.
        dpdl.dpdlDpdlEngine.ServiceRecord[] installedServices = getDpdlServiceNamesObj();

        for(int i=0; i < installedServices.length; i++)
        {
            if( installedServices[i].serviceName.equals(serviceName))
            {
                result = Type.dpdlTrue;
            }
        }
        return result;
    }


    /**
     * Installs the Dpdl-Packet with the specified name.
     *
     * @param serviceName Name of the Dpdl-Service
     * @return Type.dpdlTrue on success, else Type.dpdlFalse
     */
    public final int install(String serviceName) {

        DpdlLogger.log("installing Dpdl-Packet: " + serviceName);

        // An installed name returns before activeService or any storage is touched.
        if (isServiceInstalled(serviceName) == Type.dpdlTrue) {

            // avoids installing and error-message
            DpdlLogger.log("Service is already installed..");
            return Type.dpdlFalse;
        }

        activeService = serviceName;
        String path = storagePath + serviceName + ".dpdl";
        byte headerBytes[] = readHeaderBytes(path);
        int headerOffset;

        // A zero offset means the header was missing, out of range or unreadable.
        if ((headerOffset = decompileHEADER(headerBytes)) != 0)
        {
            // Reads the first headerOffset bytes from the start of the file, the same bytes the
            // header occupies.
            byte[] payloadBytes = readPayloadBytes(path, headerOffset);
            int dpdlServiceID = storeDpdlService(activeService, payloadBytes);

            allocateFragmentStore( activeService );
            // The index is keyed by the hash of activeService, so it must use the same name passed
            // to storeDpdlService above.
            storeDpdlHeaderIndex(activeService.hashCode(), dpdlServiceID);

            // loadFragments handles its own IOExceptions, so only runtime exceptions reach this
            // catch.
            try {
                loadFragments(path, headerOffset);
            }
            catch (Exception e)
            {
                DpdlLogger.log("Error installing Dpdl-Packet");
                return Type.dpdlFalse;
            }
            return Type.dpdlTrue;
        }
        DpdlLogger.log("Error installing Dpdl-Packet, header not found");

        return Type.dpdlFalse;
    }


    /**
     * @param serviceName name of the Dpdl-Service
     * @return Type.dpdlTrue on success, else Type.dpdlFalse
     */
    public final int uninstall(String serviceName) {

        DpdlLogger.log("deinstalling Dpdl-Packet: " + serviceName);

        activeService = serviceName;

        // The fragment store is released only when the service record was actually deleted.
        if (deleteDpdlService(activeService)) {
            DpdlLogger.log("service deleted");

            deallocateFragmentStore(activeService);

        } else {
            DpdlLogger.log("Error in deinstalling Service");
            return Type.dpdlFalse;
        }

        return Type.dpdlTrue;
    }


    /**
     * Loads all fragments from the Dpdl-Data
     */
    private void loadFragments(String path, int packetByteOffset) {

        File dpdlDataStream;
        InputStream is;

        // size is the length of the data part after the header and its pad byte.
        long size = (dpdlDataStream = new File(path)).length() - (packetByteOffset + 1);
        is = dpdlDataStream.stream;

        long sizeLeft = size;
        int bytesRead = 0;
        DpdlLogger.log("DpdlPacket size: " + size);

        try {
            // Skips the header plus one byte so reading starts at the first fragment.
            is.skip(packetByteOffset + 1);
            is.available();
        } catch (Exception e) {
            DpdlLogger.log("unable to skip bytes..");
        }

        System.out.print("--loading");

        // The condition stays true while full blocks are read; the loop ends through the break in
        // the last-fragment branch.
        while (bytesRead < size + 1) {

            // read a whole Block of Data and store it
            if (sizeLeft > dpdl.dpdlDpdlEngine.EngineSettings.RS_BLOCK_SIZE) {

                byte[] compressedData = readBlock(is, dpdl.dpdlDpdlEngine.EngineSettings.RS_BLOCK_SIZE);
                bytesRead += dpdl.dpdlDpdlEngine.EngineSettings.RS_BLOCK_SIZE;

                int fragment = storeDpdlFragment(compressedData);
                // Each fragment is keyed by the running byte count at its end. With a block size
                // of 1024 and size 2500, keys are 1024, 2048, then 2500 for the final 452 bytes.
                storeDpdlFragmentID(bytesRead, fragment);

                sizeLeft = size-bytesRead;
                System.out.print(".");

                // the last fragment
            }
            else
            {
                // there are not enough bytes left to match a size of
                // RS_BLOCK_SIZE
                byte[] compressedData = readBlock(is, (int)sizeLeft);
                int fragment = storeDpdlFragment(compressedData);

                // bytesRead + sizeLeft always equals size, so the last fragment is keyed by the
                // data length.
                storeDpdlFragmentID(bytesRead + (int)sizeLeft, fragment);

                break;
            }
        }
        System.out.println("");

        try {
            is.close();
        } catch (IOException e) {
            DpdlLogger.log("unable to close InputStream..:");
        }
    }


    /**
     * Reads the first RS_BLOCK_SIZE bytes, which contain the header.
     *
     * @param path the path of the Dpdl-Packet
     * @return the bytes read
     */
    private static byte[] readHeaderBytes(String path) {

        dpdl.dpdlUtil.RandomAccessStore fis = new dpdl.dpdlUtil.RandomAccessStore();

        try {
            fis.open(path);
        }
        catch (Exception e)
        {
            DpdlLogger.log("cannot connect to file:::" + path);
        }

        // a new byte array with the length of RS_BLOCK_SIZE
        byte[] headerBytes = new byte[dpdl.dpdlDpdlEngine.EngineSettings.RS_BLOCK_SIZE];

        try {

            // reading the bytes, just the header!
            fis.read(headerBytes, headerBytes.length);

        } catch (IOException e) {
            DpdlLogger.log("couldn't get bytes from the specified file..");
        } finally {
            try { fis.close(); } catch (IOException e) { DpdlLogger.log("unable to close the file.."); }
        }
        return headerBytes;
    }


    /**
     *
     * @param path the path of the Dpdl-Packet
     * @param byteOffset the number of bytes to read from the start of the file
     * @return the bytes read as Byte array
     */
    private static byte[] readPayloadBytes(String path, int byteOffset)
    {
        dpdl.dpdlUtil.RandomAccessStore fis = new dpdl.dpdlUtil.RandomAccessStore();

        try {
            fis.open(path);
        }
        catch (Exception e)
        {
            DpdlLogger.log("cannot connect to file:::" + path);
        }

        // a new byte array with the length of byteOffset
        byte[] payloadBytes = new byte[byteOffset];

        try {

            fis.read(payloadBytes, payloadBytes.length);

        } catch (IOException e) {
            DpdlLogger.log("couldn't get bytes from the specified file..");
        } finally {
            try { fis.close(); } catch (IOException e) { DpdlLogger.log("unable to close the file.."); }
        }

        return payloadBytes;
    }


    /**
     *
     * @param is the stream to read from
     * @param num the number of bytes to read
     * @return the bytes read from the Inputstream
     */
    private static byte[] readBlock(InputStream is, int num) {

        byte[] result = new byte[num];

        try {
            // reads until num bytes are in; at the end of the file the rest stays zero.
            new DataInputStream(is).readFully(result);
        } catch (IOException e) {
            DpdlLogger.log("couldn't get bytes from the specified file..");
        }
        return result;
    }


    /**
     * Parses the header and returns the number of bytes it occupies,
     * or 0 if no header is found or it cannot be read.
     */
    public final int decompileHEADER(byte bytes[]) {

         // Layout: int headerSize, headerSize + 1 header bytes, then headerPadding bytes. The
         // header holds four UTF strings, int script size, the script bytes, int chunk count and
         // one pair of ints per chunk.
         chunkTable = new Vector();
         int headerBytesUsed = 0;

        System.out.println("----------------------------------------------------------");
        DpdlLogger.log("Header-> ");
        DataInputStream headerIn;

        try {

            // builds a new inputStreamReader
            ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
            DataInputStream allIn = new DataInputStream( bais );

            int headerSize = allIn.readInt();

            // Rejects sizes that cannot fit in the remaining bytes, so the array below stays
            // bounded.
            if (headerSize <= 0 || headerSize > allIn.available()) return 0;

            byte[] headerBytes = new byte[headerSize + 1];
            allIn.read( headerBytes, 0, headerBytes.length );

            ByteArrayInputStream headerIs = new ByteArrayInputStream( headerBytes );
            headerIn = new DataInputStream( headerIs );

            // receiving the values from the header
            String auth = headerIn.readUTF();
            String date = headerIn.readUTF();
            String version = headerIn.readUTF();
            // Shadows the field; the field is set from this value further down.
            String activeService = headerIn.readUTF();

            int sizeOfScript = headerIn.readInt();
            if (sizeOfScript < 0 || sizeOfScript > headerIn.available()) return 0;
            byte sizeOfScriptBytes[] = new byte[sizeOfScript+1];
            // The script bytes are consumed here only to advance to the chunk count.
            headerIn.read(sizeOfScriptBytes, 0, sizeOfScript);

            int numOfChunks = headerIn.readInt();
            // Each chunk entry takes two ints, 8 bytes, which bounds the count by the bytes left.
            if (numOfChunks < 0 || numOfChunks > headerIn.available() / 8) return 0;

            // loggging information
            DpdlLogger.log("Header lenght:        " + headerSize);
            DpdlLogger.log("Auth:                 " + auth);
            DpdlLogger.log("Date:                 " + date);
            DpdlLogger.log("Version:              " + version);
            DpdlLogger.log("Active service:       " + activeService);

            // install relies on this assignment to store the service under the header's name.
            this.activeService = activeService;

            DpdlLogger.log("Dpdl-Script size:     " + sizeOfScript);
            DpdlLogger.log("nr chunks:            " + numOfChunks);

            // generating chunk info from the header
            for (int i = 0; i < numOfChunks; i++) {

                Vector chunkRecord = new Vector();

                int chunkUncompressed = headerIn.readInt();
                int chunkCompressed = headerIn.readInt();

                // adding objects to list
                chunkRecord.addElement( new Integer(chunkUncompressed) );
                chunkRecord.addElement( new Integer(chunkCompressed)   );
                chunkTable.addElement( chunkRecord );

                DpdlLogger.log("\tchunk *" + i +
                               "   uncompr: " + chunkUncompressed +
                               "  copr: " + chunkCompressed);
            }

            // skipping padding bytes
            allIn.read(new byte[headerPadding], 0, headerPadding);

            // number of bytes consumed so far
            headerBytesUsed = bytes.length - allIn.available();
            System.out.println("----------------------------------------------------------");

        } catch (IOException e) {
            DpdlLogger.log("ERROR in generating Header info..." + e.getMessage());
            e.printStackTrace();
        }

        // Stays 0 when an IOException occurs before the count is taken.
        return headerBytesUsed;
    }
}
