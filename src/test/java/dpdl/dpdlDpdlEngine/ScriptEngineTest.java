/*
 * Runs scripts through the engine's exec calls and checks their printed output and returned
 * status. run captures System.out around an IntSupplier and appends "=" and the status, so a
 * single string holds both for the assertions; file writes a script into the working folder. The
 * tests cover functions and line continuation, argument binding, error reporting, OnInit on packet
 * load, Java objects loaded through a class-reference file, extensions registered in the config
 * file, and a script function called back from an ActionListener.
 */
package dpdl.dpdlDpdlEngine;

import static org.junit.jupiter.api.Assertions.*;

import dpdl.dpdlDpdlEngine.extensions.ActionListenerInterface;
import dpdl.dpdlDpdlEngine.scripting.DpdlObject;
import dpdl.dpdlDpdlEngine.scripting.ScriptObjectBridge;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

import unnamed.ObjectReferences;

/** The script engine. */
class ScriptEngineTest {

    /**
     * Mapped to the short name Bean in javaObjectsThroughClassReferences; a script reaches name
     * through getName and setName, n and wrapped as public fields, and kind as a static method.
     */
    public static class Bean {
        public int n;
        private String name;
        public Object wrapped;
        public Bean(String name) { this.name = name; }
        /**
         * Chosen when a script passes another script object, so wrapped holds that DpdlObject.
         */
        public Bean(DpdlObject other) { wrapped = other; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String greet(String s) { return s + " " + name; }
        public static String kind() { return "static"; }
        public String toString() { return name; }
    }

    /** The script's output, then a line with the returned status. */
    static String run(IntSupplier r) {
        int[] status = new int[1];
        String out = EngineTest.captured(() -> status[0] = r.getAsInt());
        // The leading newline lets tests use endsWith on a pattern that starts with a newline even
        // for single-line output; output "r: 42" plus a newline with status 1 gives "\nr: 42\n=1".
        return "\n" + out + "=" + status[0];
    }

    static String file(String name, String text) throws Exception {
        Files.writeString(new File(name).toPath(), text);
        return name;
    }

    /**
     * Reads a private byte-array field by reflection and turns it into a String; the field is read
     * from a new ObjectReferences for that class and from a new ScriptObjectBridge for any other.
     */
    static String hidden(Class c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return new String((byte[]) f.get(c == ObjectReferences.class ? new ObjectReferences() : new ScriptObjectBridge()));
    }

    /**
     * A "..." at the end of a line continues the expression on the next line, and text after # is
     * a comment, so show prints the label, a colon, and twice(v).
     */
    static final String TWO_FUNCS = "func twice(x)   # doubles\n  return x * 2\nend\n"
            + "func show(label, v)\n  println(label + \": \" + ...\n  twice(v))\nend\n";

    @Test
    void execCodeRunsFileAndRefusesUnbalancedQuote() throws Exception {
        DpdlEngineInterface engine = new DpdlEngineInterface(true);
        String f = file("two.dpdl", TWO_FUNCS + "show(\"r\", 21)\n");
        // show("r", 21) prints "r: 42", and the status is 1.
        String out = run(() -> engine.DPDLAPI_execCode_(f));
        assertTrue(out.endsWith("\nr: 42\n=1"), out);
        // The unbalanced quote on the second line is caught before any line runs: "Mismatch" is
        // printed, the first println does not run, and the status is 0.
        String bad = file("bad.dpdl", "println(\"ran\")\nprintln(\"open)\n");
        out = run(() -> engine.DPDLAPI_execCode_(bad));
        assertTrue(out.contains("Mismatch") && !out.contains("ran\n") && out.endsWith("=0"), out);
    }

    @Test
    void execCodeBindsArgument() throws Exception {
        // The second argument of execCode is bound to the script variable arg, so show prints
        // "given: 10".
        String f = file("arg.dpdl", TWO_FUNCS + "show(arg, 5)\n");
        DpdlEngineInterface engine = new DpdlEngineInterface(true);
        assertTrue(run(() -> engine.DPDLAPI_execCode_(f, "given")).endsWith("\ngiven: 10\n=1"));
    }

    @Test
    void execDpdlCodeRunsLinesAndRoutesCommands() {
        Vector lines = new Vector(Arrays.asList("\"(\" + 1   # a quote in column 0 opens a string",
                "int x = 2", "println(\"sum \" + (x + 3) + \" \" + DPDLLIB_noSuchCommand())", "println(oops)", "println(\"after\")"));
        DpdlEngineInterface engine = new DpdlEngineInterface(true);
        String out = run(() -> engine.DPDLAPI_execDpdlCode_(lines));
        assertTrue(out.endsWith("\nsum 5 -1\nError in line 4: unknown variable oops\n=0"), out);
    }

    @Test
    void onInitCodeRunsWhenPacketLoads() throws Exception {
        file("inc.dpdl", "func hello(who)\n  println(\"hello \" + who)\nend\n");
        // The packet has no row data; its OnInit block includes inc.dpdl and calls the function
        // defined there when malloc loads the service.
        String script = "::dpdlVersion 1.0\n::model SWAP_MODE\n::module oninit\n::module_SPEC p1\n"
                + "catch DPDL_Script OnInit() {\ninclude(\"inc.dpdl\") nl\nhello(\"packet\") nl\n}\n";
        new File(EngineSettings.DPDL_STORAGE_PATH + "/db/").mkdirs();
        dpdl.PacketWriter.write("oninit", script, new String[0]);
        DpdlEngineInterface engine = new DpdlEngineInterface(true);
        engine.DPDLAPI_deinstallPacket_("oninit");
        engine.DPDLAPI_installPacket_("oninit");
        assertTrue(run(() -> engine.DPDLAPI_mallocDpdlService_("oninit")).contains("\nhello packet\n"));
    }

    @Test
    void javaObjectsThroughClassReferences() throws Exception {
        // The reference file goes into the library subfolder named by the private libDirBytes
        // field, where loadObj and getClass look up short names.
        File refs = new File(EngineSettings.DPDL_LIBRARY_PATH + hidden(ObjectReferences.class, "libDirBytes") + EngineSettings.dpdl_class_ref);
        refs.getParentFile().mkdirs();
        // a blank line and a line without a key are skipped
        Files.writeString(refs.toPath(), "\nnokey\n" + Bean.class.getName() + " Bean\n");
        try {
            DpdlEngineInterface engine = new DpdlEngineInterface(true);
            // b.Name goes through getName and setName, b.n is the public field, w is built from b
            // through the DpdlObject constructor, and null(...) yields a typed null that prints as
            // null.
            String f = file("objs.dpdl", "b = loadObj(\"Bean\", \"ann\")\nb.Name = \"bob\"\nb.n = 7\n"
                    + "println(b.Name + \" \" + (b.n + 1) + \" \" + b.greet(\"hi\"))\n"
                    + "w = loadObj(\"Bean\", b)\nprintln(w.wrapped)\n"
                    + "c = getClass(\"Bean\")\nprintln(c.kind() + \" \" + null(\"java.lang.String\"))\n"
                    + "println(loadObj(\"Unmapped\"))\n");
            String out = run(() -> engine.DPDLAPI_execCode_(f));
            // loadObj on a name with no mapping prints the bridge's refusal text, read from its
            // private field, and then yields null.
            String refusal = hidden(ScriptObjectBridge.class, "refusalMessageBytes");
            assertTrue(out.endsWith("\nbob 8 hi bob\nbob\nstatic null\n" + refusal + "\nnull\n=1"), out);
        } finally {
            refs.delete();
        }
    }

    @Test
    void extensionsFromSettings() throws Exception {
        // The config file is rewritten in full from the current settings, so adding the extensions
        // section is the only change the engine sees.
        String base = "[DpdlBase]\nMAX_DATA_STRUCTURES=" + EngineSettings.MAX_DATA_STRUCTURES + "\nMAX_GUI_DEFINITIONS=" + EngineSettings.MAX_GUI_DEFINITIONS
                + "\nMAX_RESULT_SET=" + EngineSettings.MAX_RESULT_SET + "\nMAX_CONSTRAINTS=" + EngineSettings.MAX_CONSTRAINTS + "\nMAX_VAR=" + EngineSettings.MAX_VAR
                + "\nPOINTERS=" + EngineSettings.POINTERS + "\nMAX_MENU_ENTRIES=" + EngineSettings.MAX_MENU_ENTRIES
                + "\nMAX_MULTIPLE_DECOMP_STORES=" + EngineSettings.MAX_MULTIPLE_DECOMP_STORES + "\nDPDL_STORAGE_PATH=" + EngineSettings.DPDL_STORAGE_PATH
                + "\nDPDL_SCRIPT_REPOSITORY=" + EngineSettings.DPDL_SCRIPT_REPOSITORY + "\nDPDL_LIBRARY_PATH=" + EngineSettings.DPDL_LIBRARY_PATH
                + "\nIS_BTREE_CACHE_ACTIVE=" + EngineSettings.IS_BTREE_CACHE_ACTIVE + "\nIS_PAGER_CACHE_ACTIVE=" + EngineSettings.IS_PAGER_CACHE_ACTIVE
                + "\nPRELOAD_CACHE_PAGER=" + EngineSettings.PRELOAD_CACHE_PAGER + "\nMAX_SCRIPT_THREADS=" + EngineSettings.scriptThreads
                + "\nMAX_BTCLIENTS=" + EngineSettings.btClients + "\n[DpdlConfig]\nEXEC_STARTUP_CODE=" + EngineSettings.execStartupCode + "\n";
        // Two extension classes are registered by name; the script then indexes a space-separated
        // string like a list and calls the myprintln command.
        String config = file(EngineSettings.DPDL_CONFIG, base + "[" + EngineSettings.dpdl_extensions + "]\nlist=dpdl.dpdlDpdlEngine.extensions.ArrayListExt\n"
                + "test=dpdl.dpdlDpdlEngine.extensions.MyTestDpdlExt\n");
        try {
            // "1 2 abc" splits into three items, indexed from 0: lst[1] is 2, so lst[i] + 1 prints
            // 3, lst[2] reads xyz after the assignment, size is 3, and myprintln prints its
            // arguments joined.
            String f = file("ext.dpdl", "lst = \"1 2 abc\"\nint i = 1\nprintln(lst)\nlst[2] = \"xyz\"\n"
                    + "println(lst[i] + 1)\nprintln(lst[2] + \" \" + lst.size())\nmyprintln(\"a\", i)\n");
            DpdlEngineInterface engine = new DpdlEngineInterface(true);
            String out = run(() -> engine.DPDLAPI_execCode_(f));
            assertTrue(out.endsWith("\n1 2 abc \n3\nxyz 3\nmyprintln: a1\n=1"), out);
        } finally {
            new File(config).delete();
            // Registered extensions are kept in a static collection, cleared here so engines in
            // other tests do not pick them up.
            EngineSettings.getExtensions().clear();
        }
    }

    @Test
    void actionCallbackRunsScriptFunction() throws Exception {
        String f = file("cb.dpdl", "func actionPerformed(cmd)\n  println(\"got \" + cmd)\nend\n");
        // Running the file defines actionPerformed in the engine; a new ActionListenerInterface
        // then passes the event's command string to that function, which prints "got go", and the
        // status 0 comes from the lambda.
        new DpdlEngineInterface(true).DPDLAPI_execCode_(f);
        ActionListenerInterface listener = new ActionListenerInterface();
        assertEquals("\ngot go\n=0", run(() -> { listener.actionPerformed(new ActionEvent(this, 0, "go")); return 0; }));
    }
}
