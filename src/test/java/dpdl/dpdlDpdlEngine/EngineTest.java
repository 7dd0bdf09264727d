/*
 * Checks engine start-up and a few API calls: that building an engine creates the storage db
 * folder and runs the startup script while execStartupCode is set, that library files are listed,
 * that the API listing prints, what the compile call answers without a key, and that a script file
 * is read whole. captured swaps System.out for a buffer while a Runnable runs, and the other
 * engine tests use it too.
 */
package dpdl.dpdlDpdlEngine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The engine's start, library listing, API listing and licence answer. */
public class EngineTest {

    /** What the run printed. */
    public static String captured(Runnable r) {
        // The old stream is put back in finally, so an exception in r does not leave System.out
        // redirected; in that case the exception propagates and nothing is returned.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void startMakesStoreFolderAndRunsStartupScript() throws Exception {
        File startup = new File(EngineSettings.DPDL_LIBRARY_PATH + EngineSettings.dpdl_startup);
        startup.getParentFile().mkdirs();
        Files.writeString(startup.toPath(), "println(\"startup ran\")\n");
        try {
            String out = captured(() -> new DpdlEngineInterface(true));
            assertTrue(out.contains("startup ran"), out);
            assertTrue(new File(EngineSettings.DPDL_STORAGE_PATH + "/db/").isDirectory());
            // execStartupCode is a static setting, so finally sets it back to true, and later
            // tests still run the startup script.
            EngineSettings.execStartupCode = false;
            assertFalse(captured(() -> new DpdlEngineInterface(true)).contains("startup ran"));
        } finally {
            EngineSettings.execStartupCode = true;
            startup.delete();
        }
    }

    @Test
    void listsLibraryFiles() throws Exception {
        File lib = new File(EngineSettings.DPDL_LIBRARY_PATH);
        DpdlEngineInterface engine = new DpdlEngineInterface(true);
        File saved = new File(lib.getPath() + ".saved");
        // An existing library folder is moved aside so the first listing sees no folder and must
        // return an empty array; finally deletes the test files and renames the saved folder back.
        assertTrue(!lib.exists() || lib.renameTo(saved));
        try {
            assertEquals(0, engine.DPDLAPI_listLibraries_().length);
            lib.mkdirs();
            Files.writeString(new File(lib, "a.h").toPath(), "");
            Files.writeString(new File(lib, "b.h").toPath(), "");
            String[] names = engine.DPDLAPI_listLibraries_();
            // Sorted because the test does not depend on listing order.
            Arrays.sort(names);
            assertArrayEquals(new String[] {"a.h", "b.h"}, names);
        } finally {
            new File(lib, "a.h").delete();
            new File(lib, "b.h").delete();
            lib.delete();
            saved.renameTo(lib);
        }
    }

    @Test
    void printsApi() {
        DpdlEngineInterface engine = new DpdlEngineInterface(true);
        String out = captured(engine::DPDLAPI_printAPI_);
        assertTrue(out.contains("DPDLAPI_getNrResults() return int"), out);
    }

    @Test
    void notLicensedWithoutKey() {
        // With no licence key set up, the call returns true.
        assertTrue(new DpdlEngineInterface(true).DPDLAPI_compileDpdlScript_("any", "rs"));
    }

    /** The whole script file is read, from its first byte. */
    @Test
    void readsScriptFileWhole() throws Exception {
        Files.writeString(new File("whole.dpdl").toPath(), "println(1)\n");
        byte[] script = new DpdlEngineInterface(true).readDpdlScript("whole.dpdl");
        // The last two bytes of the returned array are left out of the comparison, so the script
        // text must fill the array from index 0 up to two bytes before its end.
        assertEquals("println(1)\n", new String(script, 0, script.length - 2));
    }
}
