/*
 * Drives the DPDLLIB_ file-system commands from script lines. fs deletes the record store file for
 * the given name, prepends a line that creates the file system into the variable fs, and runs all
 * lines through RecordStoreTest.run, returning what they printed. The tests check that printed
 * text, and one reopens the stored tree from Java.
 */
package dpdl.dpdlDpdlEngine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import dpdl.dpdlUtil.DpdlRecordStore;

import unnamed.FileSystem;

/** The file system commands, from a script. */
class FileSystemTest {

    static String fs(String name, String... lines) {
        // Deleting the .dpdlrec file first means each test begins with an empty store, even if an
        // earlier run left one.
        new File(EngineSettings.DPDL_STORAGE_PATH + "/db/" + name + ".dpdlrec").delete();
        String[] all = new String[lines.length + 1];
        all[0] = "int fs = DPDLLIB_createFS(\"" + name + "\")";
        System.arraycopy(lines, 0, all, 1, lines.length);
        return RecordStoreTest.run(all);
    }

    @Test
    void writeAndReadAFile() {
        // Writing "short" after the longer text must not leave the tail of the first text; the
        // trailing | in the print marks where the read ends.
        String out = fs("fsrw", "DPDLLIB_mkdirFS(fs, \"docs\")",
                "int f = DPDLLIB_mkfileFS(fs, \"/docs\", \"readme.txt\")",
                "DPDLLIB_writeFS(fs, f, \"a longer first text\")",
                "println(\"read \" + DPDLLIB_readFS(fs, f))",
                "DPDLLIB_writeFS(fs, f, \"short\")",
                "println(\"read \" + DPDLLIB_readFS(fs, f) + \"|\")");
        assertTrue(out.contains("read a longer first text\nread short|\n"), out);
    }

    @Test
    void printdirShowsTheTree() {
        String out = fs("fstree", "DPDLLIB_mkdirFS(fs, \"docs\")", "DPDLLIB_mkfileFS(fs, \"/docs\", \"readme.txt\")",
                "DPDLLIB_printdirFS(fs)");
        // printdirFS prints a folder with a trailing slash and indents a file in it six spaces.
        assertTrue(out.contains(" docs/\n      readme.txt\n"), out);
    }

    @Test
    void unmountAndCreateAgainKeepsTheTree() throws Exception {
        String out = fs("fskeep", "DPDLLIB_mkdirFS(fs, \"docs\")",
                "int f = DPDLLIB_mkfileFS(fs, \"/docs\", \"readme.txt\")",
                "DPDLLIB_writeFS(fs, f, \"a longer first text\")",
                "DPDLLIB_writeFS(fs, f, \"kept\")",
                "println(\"unmount \" + DPDLLIB_unmountFS(fs))",
                "int again = DPDLLIB_createFS(\"fskeep\")",
                "DPDLLIB_printdirFS(again)",
                "DPDLLIB_unmountFS(again)");
        // Unmount prints 0, and createFS on the same name then finds the stored folder and file.
        assertTrue(out.contains("unmount 0\n") && out.contains(" docs/\n      readme.txt\n"), out);
        // FileSystem.open reads the same store from Java, and the file holds the last text
        // written, "kept".
        FileSystem reopened = FileSystem.open("fskeep");
        assertEquals("kept", reopened.getFile("/docs/readme.txt").readString());
        reopened.close();
        // every close released its record store, so it is no longer open
        DpdlRecordStore.deleteRecordStore("fskeep");
    }

    @Test
    void badNamesAndIdsFail() {
        String out = fs("fsbad", "DPDLLIB_mkdirFS(fs, \"docs\")",
                "println(\"bad \" + DPDLLIB_mkdirFS(fs, \"docs\") + \" \" + DPDLLIB_mkdirFS(fs, \"a/b\") + \" \" + DPDLLIB_mkfileFS(fs, \"/none\", \"x.txt\") + \" \" + DPDLLIB_readFS(fs, 7))");
        // A duplicate folder, a name with a slash and a missing parent folder each yield -1, and
        // readFS on the unknown id 7 yields DpdlEngine.lastError.
        assertTrue(out.contains("bad -1 -1 -1 " + DpdlEngine.lastError + "\n"), out);
    }
}
