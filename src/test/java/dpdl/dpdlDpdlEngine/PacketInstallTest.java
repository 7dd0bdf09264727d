/*
 * Installs packets written by PacketWriter and checks what storage keeps: fragments that rebuild
 * the packet bytes, a header in the last fragment and runtime info. It also checks that install
 * refuses a packet already installed and a file without a header, and that deinstall removes both
 * service and fragments. Each test deinstalls its packet name first, so reruns start clean. The
 * last test checks the util File reader.
 */
package dpdl.dpdlDpdlEngine;

import static org.junit.jupiter.api.Assertions.*;

import dpdl.PacketWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Install and deinstall a packet. */
class PacketInstallTest {

    /**
     * Header lines only; the row data is passed separately to PacketWriter.
     */
    static final String SCRIPT = "::dpdlVersion 1.0\n::model SWAP_MODE\n::module pkt\n::module_SPEC p1\n";

    @Test
    void installStoresHeaderAndFragments() throws Exception {
        DpdlEngineInterface engine = new DpdlEngineInterface(true);
        engine.DPDLAPI_deinstallPacket_("pkt");
        // rows that hardly compress, so that with a small block size the data part spans three fragments
        char[] rows = new char[3000];
        // A fixed seed gives the same rows, and so the same packet size, on every run; the
        // characters span codes 33 to 122, starting at '!'.
        Random random = new Random(5);
        for (int i = 0; i < rows.length; i++) rows[i] = (char) ('!' + random.nextInt(90));
        byte[] data = PacketWriter.write("pkt", SCRIPT, new String[] {"alice     31 bob       42 ", new String(rows)});
        int blockSize = EngineSettings.RS_BLOCK_SIZE;
        // The block size is a static setting, lowered to 1024 for the install alone and restored
        // in finally; with more than 2048 bytes of packet data, this spreads the data over at
        // least three blocks.
        EngineSettings.RS_BLOCK_SIZE = 1024;
        try {
            assertEquals(DpdlEngine.DPDL_TRUE, engine.DPDLAPI_installPacket_("pkt"));
        } finally {
            EngineSettings.RS_BLOCK_SIZE = blockSize;
        }
        assertTrue(data.length > 2048);
        // The fragments, joined, must equal the bytes PacketWriter produced.
        assertArrayEquals(data, new DpdlStorage().loadDpdlFragments("pkt"));
        DpdlStorage storage = new DpdlStorage();
        assertTrue(storage.decompileHEADER(storage.loadLastFragment("pkt")) > 0);
        // The header read from the last fragment gives two runtime info entries, as many as the
        // row-data strings written.
        assertEquals(2, storage.getRuntimeInfo().size());
        assertEquals(DpdlEngine.DPDL_FALSE, engine.DPDLAPI_installPacket_("pkt"));
        // 64 zero bytes make a packet file with no header, so install refuses it.
        Files.write(new File(EngineSettings.DPDL_STORAGE_PATH + "nohdr.dpdl").toPath(), new byte[64]);
        assertEquals(DpdlEngine.DPDL_FALSE, engine.DPDLAPI_installPacket_("nohdr"));
    }

    @Test
    void deinstallRemovesServiceAndFragments() throws Exception {
        DpdlEngineInterface engine = new DpdlEngineInterface(true);
        engine.DPDLAPI_deinstallPacket_("gone");
        PacketWriter.write("gone", SCRIPT, new String[] {"alice     31 "});
        assertEquals(DpdlEngine.DPDL_TRUE, engine.DPDLAPI_installPacket_("gone"));
        assertEquals(DpdlEngine.DPDL_TRUE, engine.DPDLAPI_deinstallPacket_("gone"));
        // After deinstall, the fragments load as null and the last fragment as an empty array, and
        // a second deinstall yields DPDL_FALSE.
        assertNull(new DpdlStorage().loadDpdlFragments("gone"));
        assertEquals(0, new DpdlStorage().loadLastFragment("gone").length);
        assertEquals(DpdlEngine.DPDL_FALSE, engine.DPDLAPI_deinstallPacket_("gone"));
    }

    /** The packet file reader keeps a file's bytes and reports a missing path. */
    @Test
    void utilFileReadsBytesAndMissingPaths() throws Exception {
        File file = new File(EngineSettings.DPDL_STORAGE_PATH + "script.txt");
        Files.writeString(file.toPath(), "println(1)");
        // Only the first 10 bytes, the length of the text written, are compared.
        assertEquals("println(1)", new String(new dpdl.dpdlUtil.File(file.getPath()).getScript(), 0, 10));
        assertTrue(dpdl.dpdlUtil.File.exists(file.getPath()));
        assertFalse(dpdl.dpdlUtil.File.exists(file.getPath() + ".none"));
    }
}
