/*
 * Builds one packet named people with three chunks and runs the engine's data path against it:
 * loading the service, swapping chunks into slots, listing and clearing them, selecting rows by
 * key, and handing rows to a visualizer. install writes the script and row data with PacketWriter,
 * deinstalls any earlier copy and installs it once for the class. Most tests share the static
 * engine; two make their own. Rows are fixed-width text, cut into values by the field sizes
 * declared in FIELDS and MISC.
 */
package dpdl.dpdlDpdlEngine;

import static org.junit.jupiter.api.Assertions.*;

import dpdl.PacketWriter;
import dpdl.dpdlVisualizer.mslsVisualizer;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Load, swap, list, clear and select a service's data. */
class DataPathTest {

    /**
     * Template for a chunk's field list, with %1$s as the chunk name: name takes 10 characters and
     * age takes 3, which is how each row of ROWS splits.
     */
    static final String FIELDS = ".content { name , age }\n%1$s.name TAG(n) \"string\" = 10;\n%1$s.age TAG(a) \"int\" = 3;\n";
    static final String CLASS = "import virtual MAP %1$s do Dpdl_SELECTION {\nclass %1$s {\nMAP::string const name;\nMAP::int using age;\nMAP::int plain;\n}\n}\n";
    /**
     * Three rows of 13 characters each, a 10-wide name and then a 3-wide age, for example "bob
     * " followed by "42 ".
     */
    static final String ROWS = "alice     31 bob       42 carol     27 ";
    // 1-wide fields (an image, a char) and a double, which no value holds, before the last field
    static final String MISC = "#defineD misc source <vector>\nCHUNK misc [1]:\nmisc.content { name , pic , g , d , age }\n"
            + "misc.name TAG(n) \"string\" = 10;\nmisc.pic TAG(p) \"Image\" = 1;\nmisc.g TAG(g) \"char\" = 1;\n"
            + "misc.d TAG(d) \"double\" = 4;\nmisc.age TAG(a) \"int\" = 3;\n"
            + "import virtual MAP misc do Dpdl_SELECTION {\nclass misc {\nMAP::string const name;\nMAP::char using g;\n}\n}\n";
    static DpdlEngineInterface engine;

    @BeforeAll
    static void install() throws Exception {
        // Creates the db folder under the storage path before the packet is written and installed.
        new File(EngineSettings.DPDL_STORAGE_PATH + "/db/").mkdirs();
        // The OnInit block runs when the service is loaded with malloc; its include pulls in
        // oninit.inc from the working folder, and mallocLoadsServiceAndRunsOnInit checks both
        // printed lines.
        String script = "::dpdlVersion 1.0\n::model SWAP_MODE\n::module people\n::module_SPEC p1\n"
                + "#defineD people source <vector>\nCHUNK people [3]:\npeople" + String.format(FIELDS, "people")
                + "#defineD tree source <vector>\nCHUNK tree [3]: struct BTree name INDEX KEY\ntree" + String.format(FIELDS, "tree")
                + String.format(CLASS, "people") + String.format(CLASS, "tree") + MISC
                + "catch DPDL_Script OnInit() {\nx=1 nl\nprintln(\"oninit ran\") nl\ninclude(\"oninit.inc\") nl\n}\n";
        java.nio.file.Files.writeString(new File("oninit.inc").toPath(), "println(\"included ran\")\n");
        // One row-data string per chunk, in declaration order: people and tree get the same three
        // rows, and misc gets one row that splits into name "alice     ", pic P, g f, the 4-wide d
        // "1.5 " and age "31 ", 19 characters in all.
        PacketWriter.write("people", script, new String[] {ROWS, ROWS, "alice     Pf1.5 31 "});
        engine = new DpdlEngineInterface(true);
        // Deinstalling first lets install return DPDL_TRUE on a rerun, since installing a packet
        // that is already present yields DPDL_FALSE.
        engine.DPDLAPI_deinstallPacket_("people");
        assertEquals(DpdlEngine.DPDL_TRUE, engine.DPDLAPI_installPacket_("people"));
    }

    @Test
    void mallocLoadsServiceAndRunsOnInit() {
        DpdlEngineInterface fresh = new DpdlEngineInterface(true);
        String out = EngineTest.captured(() -> assertEquals(DpdlEngine.DPDL_TRUE, fresh.DPDLAPI_mallocDpdlService_("people")));
        assertTrue(out.contains("oninit ran") && out.contains("included ran"), out);
        // An unknown service name yields DPDL_FALSE.
        assertEquals(DpdlEngine.DPDL_FALSE, fresh.DPDLAPI_mallocDpdlService_("nosuch"));
    }

    @Test
    void swapGivesOneSlotPerChunk() {
        // Each chunk name gets the index of its slot, in the order given, and a name the packet
        // lacks gets -1.
        assertArrayEquals(new int[] {0, 1, -1}, engine.DPDLAPI_swapDpdlChunks_("people", new String[] {"people", "tree", "nope"}));
    }

    @Test
    void listAndClearSwappedChunks() {
        engine.DPDLAPI_swapDpdlChunks_("people", new String[] {"people", "tree", "misc"});
        Vector list = engine.DPDLAPI_getAllocatedChunks_("people");
        // Allocated chunks are listed as service:chunk.
        assertTrue(list.contains("people:people") && list.contains("people:tree"), list.toString());
        assertTrue(engine.DPDLAPI_clearDpdlChunks_("people", new String[] {"people", "tree", "misc"}));
        assertEquals(0, engine.DPDLAPI_getAllocatedChunks_("people").size());
    }

    @Test
    void selectByKeyLinearAndIndexed() {
        DpdlEngineInterface engine = new DpdlEngineInterface(true);
        engine.DPDLAPI_swapDpdlChunks_("people", new String[] {"people", "tree"});
        // people has no index, so the key is matched by scanning its rows; tree declares a BTree
        // INDEX KEY on name, so the later selects on it use that index.
        assertTrue(engine.DPDLAPI_selectDpdlServices_("people", new String[] {"people"}, new String[] {"bob"}, null));
        assertEquals(1, engine.DPDLAPI_getNrResults());
        assertEquals("42", engine.DPDLAPI_getResultSet(0, "age"));
        // a class variable that is no chunk field reads as its type's default
        assertEquals("0", engine.DPDLAPI_getResultSet(0, "plain"));
        // no key: every row, also of an indexed chunk
        assertTrue(engine.DPDLAPI_selectDpdlServices_("people", new String[] {"tree"}, new String[1], null));
        assertEquals(3, engine.DPDLAPI_getNrResults());
        assertTrue(engine.DPDLAPI_selectDpdlServices_("people", new String[] {"tree"}, new String[] {"carol"}, null));
        assertEquals(1, engine.DPDLAPI_getNrResults());
        assertEquals("27", engine.DPDLAPI_getResultSet(0, "age"));
        assertEquals("carol", engine.DPDLAPI_getResultSet(0, "name"));
        // the whole key field must equal the key
        assertTrue(engine.DPDLAPI_selectDpdlServices_("people", new String[] {"people"}, new String[] {"bo"}, null));
        assertEquals(0, engine.DPDLAPI_getNrResults());
        // A key longer than the field also finds nothing, so a match is neither a prefix match nor
        // a match cut to the field width.
        assertTrue(engine.DPDLAPI_selectDpdlServices_("people", new String[] {"people"}, new String[] {"bob and more"}, null));
        assertEquals(0, engine.DPDLAPI_getNrResults());
        // misc is swapped in on its own to read its char field g, which holds the 1-wide "f" from
        // its row.
        engine.DPDLAPI_swapDpdlChunks_("people", new String[] {"misc"});
        assertTrue(engine.DPDLAPI_selectDpdlServices_("people", new String[] {"misc"}, new String[] {"alice"}, null));
        assertEquals("f", engine.DPDLAPI_getResultSet(0, "g"));
    }

    @Test
    void mallocHandsAllRowsToVisualizer() {
        mslsVisualizer v = new mslsVisualizer();
        assertTrue(engine.DPDLAPI_mallocDpdlService_("people", v));
        // Seven rows: three each from people and tree, plus the one misc row, each given to the
        // visualizer as values joined by spaces.
        assertEquals(7, v.rows.size(), v.rows.toString());
        assertTrue(v.rows.contains("alice 31") && v.rows.contains("bob 42") && v.rows.contains("carol 27"), v.rows.toString());
        // The misc row comes last and ends with its char and int values; its leading values are
        // not checked.
        assertTrue(v.rows.get(6).toString().endsWith(" f 31"), v.rows.toString());
    }
}
