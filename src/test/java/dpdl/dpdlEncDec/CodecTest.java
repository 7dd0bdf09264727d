package dpdl.dpdlEncDec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlUtil.DpdlRecordStore;
import unnamed.InflatingInputStream;

/** The LZSS script codec and the zlib path into a record store. */
class CodecTest {

    @Test
    void lzssKeepsALongRunAndDropsACorruptChunk() {
        byte[] data = ("head" + "x".repeat(3000) + "tail").getBytes();
        byte[] packed = DpdlPacketCodec.compileMSLSFormat(data);
        // A run of 3000 "x" between a short head and tail must pack below 100 bytes, so the run is
        // covered by back-references.
        assertTrue(packed.length < 100);
        assertArrayEquals(data, DpdlPacketCodec.decompileMSLSFormat(packed));
        // a 4-byte chunk whose only command copies from before the start of the output
        assertEquals(0, DpdlPacketCodec.decompileMSLSFormat(new byte[] {4, 0, 0, (byte) 0x80, 0x30, 0}).length);
    }

    @Test
    void zlibStreamEndingInAShortReadFillsTheStoreExactly() throws Exception {
        // The bytes cycle through 23 letters, 'a' to 'w', so deflate can shrink them.
        byte[] data = new byte[1200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + i % 23);
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            z.write(data);
        }
        new File(EngineSettings.DPDL_STORAGE_PATH + "/db/").mkdirs();
        // nanoTime keeps the store name unique across runs; the empty record from addRecord(null,
        // 0) is what the inflated bytes fill.
        DpdlRecordStore store = new DpdlRecordStore().openRecordStore("codectest" + System.nanoTime(), true);
        int id = store.addRecord(null, 0);
        new DpdlPacketCodec().allocateFrameDecoder(store);
        assertTrue(DpdlPacketCodec.decompileDpdlFormat(zipped.toByteArray()));
        assertArrayEquals(data, store.getRecord(id));
        // bytes after the end of the zlib stream: the stream still ends
        ByteArrayOutputStream trailed = new ByteArrayOutputStream();
        trailed.write(zipped.toByteArray());
        trailed.write(new byte[8]);
        InflatingInputStream in = new InflatingInputStream(new ByteArrayInputStream(trailed.toByteArray()));
        // Eight zero bytes follow the zlib stream, yet the first read returns exactly the 1200
        // inflated bytes and the next one reports the end.
        assertEquals(data.length, in.read(new byte[2000]));
        assertEquals(-1, in.read(new byte[10]));
    }
}
