// Test helper: writes DPDL_STORAGE_PATH + service + ".dpdl" in the packet format (LZSS script in the header, one zlib stream a chunk).
package dpdl;

import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlEncDec.DpdlPacketCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

public final class PacketWriter {

    /** Writes the packet and returns its data part (the chunks' zlib streams, in order). */
    public static byte[] write(String service, String script, String[] chunkRows) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Each writeUTF field is written as a two-byte length followed by its modified UTF-8
        // bytes: three fixed strings, then the service name.
        DataOutputStream h = new DataOutputStream(header);
        h.writeUTF("test");
        h.writeUTF("2026-01-01");
        h.writeUTF("1.0");
        h.writeUTF(service);
        byte[] lzss = DpdlPacketCodec.compileMSLSFormat(script.getBytes());
        // The LZSS script goes in with its length in front, so a reader knows how many bytes to
        // take.
        h.writeInt(lzss.length);
        h.write(lzss);
        // After the chunk count, each chunk adds its raw length and then its compressed length.
        h.writeInt(chunkRows.length);
        for (String rows : chunkRows) {
            byte[] raw = rows.getBytes();
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            // One deflate call fills a buffer 64 bytes larger than the input; n is the number of
            // compressed bytes written.
            byte[] buf = new byte[raw.length + 64];
            int n = deflater.deflate(buf);
            deflater.end();
            h.writeInt(raw.length);
            h.writeInt(n);
            data.write(buf, 0, n);
        }
        File file = new File(EngineSettings.DPDL_STORAGE_PATH + service + ".dpdl");
        // The parent directories are created so the file can be opened under a storage path that
        // does not exist yet.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The layout is an int header length, the header, a zero-filled gap of headerSize plus
            // 2 bytes, then the chunk streams back to back.
            out.writeInt(header.size());
            out.write(header.toByteArray());
            out.write(new byte[1 + DpdlPacketCodec.headerSize + 1]);
            out.write(data.toByteArray());
        }
        return data.toByteArray();
    }
}
