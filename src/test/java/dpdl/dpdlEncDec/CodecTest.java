package dpdl.dpdlEncDec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlUtil.DpdlRecordStore;

/** Issue 6, the codec part: the LZSS script codec and the zlib path into a record store. */
class CodecTest {

    @Test
    void lzssKeepsALongRun() {
        byte[] data = ("head" + "x".repeat(3000) + "tail").getBytes();
        byte[] packed = DpdlPacketCodec.compileMSLSFormat(data);
        assertTrue(packed.length < 100);
        assertArrayEquals(data, DpdlPacketCodec.decompileMSLSFormat(packed));
    }

    @Test
    void zlibStreamEndingInAShortReadFillsTheStoreExactly() throws Exception {
        byte[] data = new byte[1200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + i % 23);
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            z.write(data);
        }
        new File(EngineSettings.DPDL_STORAGE_PATH + "/db/").mkdirs();
        DpdlRecordStore store = new DpdlRecordStore().openRecordStore("codectest" + System.nanoTime(), true);
        int id = store.addRecord(null, 0);
        new DpdlPacketCodec().allocateFrameDecoder(store);
        assertTrue(DpdlPacketCodec.decompileDpdlFormat(zipped.toByteArray()));
        assertArrayEquals(data, store.getRecord2(id));
    }
}
