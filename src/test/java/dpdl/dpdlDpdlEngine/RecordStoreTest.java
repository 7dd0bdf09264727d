package dpdl.dpdlDpdlEngine;

import static org.junit.jupiter.api.Assertions.*;

import dpdl.dpdlUtil.DpdlRecordStore;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CyclicBarrier;

import org.junit.jupiter.api.Test;

/** Record stores from a script through the DPDLLIB_ commands. */
class RecordStoreTest {

    static String run(String... lines) {
        DpdlEngineInterface engine = new DpdlEngineInterface(true);
        return EngineTest.captured(() -> engine.DPDLAPI_execDpdlCode_(new Vector(Arrays.asList(lines))));
    }

    @Test
    void recordStoreCommandsFromScript() {
        String out = run("DPDLLIB_deleteRS(\"rstest\")",
                "int rs = DPDLLIB_openRS(\"rstest\", 1, 1, 1)",
                "int a = DPDLLIB_addRSData(rs, \"hello world\")",
                "int b = DPDLLIB_addRSData(rs, \"second\")",
                "int c = DPDLLIB_addRSData(rs, \"third\")",
                "int d = DPDLLIB_addRSData(rs, \"fourth\")",
                "int e = DPDLLIB_addRSData(rs, \"fifth\")",
                "println(\"get \" + DPDLLIB_getRSData(rs, a))",
                "DPDLLIB_setRSData(rs, a, 0, \"hi\")",
                "println(\"set \" + DPDLLIB_getRSData(rs, a) + \" \" + DPDLLIB_getRecordSize(rs, a))",
                // b and d leave gaps below and above c; e was the top block
                "println(\"del \" + DPDLLIB_deleteRSData(rs, b) + DPDLLIB_deleteRSData(rs, d) + DPDLLIB_deleteRSData(rs, e) + \" \" + DPDLLIB_getRSData(rs, b) + \" \" + DPDLLIB_getRSData(rs, 9) + \" \" + DPDLLIB_getNumRecords(rs))",
                "DPDLLIB_enumRecords(rs, 0)",
                "println(\"enum \" + DPDLLIB_getEnumNumRecords(rs) + \" \" + DPDLLIB_getNextRecordID(rs) + \" \" + DPDLLIB_getNextRecordID(rs) + \" \" + DPDLLIB_getNextRecordID(rs))",
                "DPDLLIB_resetEnum(rs)",
                "println(\"reset \" + DPDLLIB_getNextRecordID(rs) + \" \" + DPDLLIB_rebuildEnum(rs) + \" \" + DPDLLIB_getNextRecordID(rs))",
                "println(\"open \" + DPDLLIB_deleteRS(\"rstest\") + \" close \" + DPDLLIB_closeRS(rs))",
                "rs = DPDLLIB_openRS(\"rstest\", 1, 1, 0)",
                "println(\"reopen \" + DPDLLIB_getNumRecords(rs) + \" \" + DPDLLIB_getRSData(rs, a) + \" \" + DPDLLIB_getRSData(rs, c) + \" \" + DPDLLIB_enumRecords(rs, 0) + DPDLLIB_getEnumNumRecords(rs))",
                "DPDLLIB_closeRS(rs)",
                "println(\"deleted \" + DPDLLIB_deleteRS(\"rstest\") + \" \" + DPDLLIB_deleteRS(\"rstest\"))");
        assertTrue(out.contains("get hello world\nset hi 2\ndel 111 null null 2\nenum 2 3 1 -1\nreset 3 1 3\n"
                + "open 0 close 1\nreopen 2 hi third 12\ndeleted 1 0\n"), out);
    }

    /** setRecord writes at a position inside the record; keep-updated enumerators follow adds and deletes. */
    @Test
    void setAtOffsetAndKeepUpdatedEnumerator() {
        String out = run("DPDLLIB_deleteRS(\"rsoffset\")",
                "int rs = DPDLLIB_openRS(\"rsoffset\", 1, 1, 1)",
                "int a = DPDLLIB_addRSData(rs, \"abcdef\")",
                "int b = DPDLLIB_addRSData(rs, \"other\")",
                // fits the block: the bytes before the offset stay, the record ends after XY
                "DPDLLIB_setRSData(rs, a, 2, \"XY\")",
                "println(\"fit \" + DPDLLIB_getRSData(rs, a) + \" \" + DPDLLIB_getRecordSize(rs, a))",
                // 4 + 24 bytes outgrow the 32-byte block: the record moves with its first 4 bytes
                "DPDLLIB_setRSData(rs, a, 4, \"0123456789abcdefghijklmn\")",
                "println(\"move \" + DPDLLIB_getRSData(rs, a) + \" \" + DPDLLIB_getRecordSize(rs, a) + \" \" + DPDLLIB_getRSData(rs, b))",
                "DPDLLIB_enumRecords(rs, 1)",
                "int before = DPDLLIB_getEnumNumRecords(rs)",
                "int c = DPDLLIB_addRSData(rs, \"third\")",
                "int added = DPDLLIB_getEnumNumRecords(rs)",
                "DPDLLIB_deleteRSData(rs, b)",
                "println(\"keep \" + before + added + DPDLLIB_getEnumNumRecords(rs))",
                "DPDLLIB_closeRS(rs)",
                "DPDLLIB_deleteRS(\"rsoffset\")");
        assertTrue(out.contains("fit abXY 4\nmove abXY0123456789abcdefghijklmn 28 other\nkeep 232\n"), out);
    }

    /** Opening into a used slot, or failing to configure, closes the store it leaves; its enumerator goes too. */
    @Test
    void openClosesTheStoreItReplaces() {
        String more = "DPDLLIB_openRS(\"rsnew\", 1, 1, 1)", close = "DPDLLIB_closeRS(";
        String out = run("DPDLLIB_openRSId(4, \"rsold\", 1, 1, 1)",
                "DPDLLIB_addRSData(4, \"x\")",
                "DPDLLIB_enumRecords(4, 0)",
                "DPDLLIB_openRSId(4, \"rsnew\", 1, 1, 1)",
                "println(\"id \" + DPDLLIB_enumRecords(4, 0) + DPDLLIB_getEnumNumRecords(4) + \" \" + DPDLLIB_deleteRS(\"rsold\"))",
                // the sixth open wraps to the first one's slot
                "DPDLLIB_openRS(\"rswrap\", 1, 1, 1)", more, more, more, more, more,
                "println(\"wrap \" + DPDLLIB_deleteRS(\"rswrap\"))",
                // configure value 2 is refused after the open
                "println(\"bad \" + DPDLLIB_openRS(\"rsbad\", 2, 1, 1) + \" \" + DPDLLIB_deleteRS(\"rsbad\"))",
                close + "0)", close + "1)", close + "2)", close + "3)", close + "4)", "DPDLLIB_deleteRS(\"rsnew\")");
        assertTrue(out.contains("id 10 1\nwrap 1\nbad -1 1\n"), out);
    }

    /** An instance opened again on another store starts from that store's header. */
    @Test
    void openAgainOnAnotherStore() throws Exception {
        run("DPDLLIB_deleteRS(\"rsfirst\")", "DPDLLIB_deleteRS(\"rssecond\")");
        DpdlRecordStore store = new DpdlRecordStore().openRecordStore("rsfirst", true);
        store.addRecord(new byte[] {1}, 1);
        store.close();
        assertEquals(0, store.openRecordStore("rssecond", true).getNumRecords());
        store.addRecord(new byte[] {2}, 1);
        assertArrayEquals(new int[] {1}, store.getRecordIds());
        store.close();
    }

    /** Two stores written and walked from two threads at once keep their own headers and blocks. */
    @Test
    void twoStoresFromTwoThreads() throws Exception {
        run("DPDLLIB_deleteRS(\"rsthread0\")", "DPDLLIB_deleteRS(\"rsthread1\")");
        int[] walked = new int[2];
        Thread[] threads = new Thread[2];
        CyclicBarrier together = new CyclicBarrier(2);
        for (int t = 0; t < 2; t++) {
            DpdlRecordStore store = new DpdlRecordStore().openRecordStore("rsthread" + t, true);
            // the second store starts with one longer record, so the two files differ at each offset
            int slot = t == 0 ? 0 : store.addRecord(new byte[40], 40);
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 1; i <= 2000; i++) {
                        together.await();
                        if (i <= 30) store.addRecord(null, 0);
                        int[] ids = store.getRecordIds();
                        int n = Math.min(i, 30) + slot;
                        walked[slot] += ids != null && ids.length == n && ids[0] == n && ids[n - 1] == 1 ? 1 : 0;
                    }
                    store.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            threads[t].setDaemon(true);
        }
        for (Thread thread : threads) thread.start();
        for (Thread thread : threads) thread.join(20000);
        assertArrayEquals(new int[] {2000, 2000}, walked);
    }
}
