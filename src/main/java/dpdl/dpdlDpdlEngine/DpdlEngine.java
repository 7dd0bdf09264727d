/*
 * Boots the engine and carries the packet work that a public wrapper exposes: install and
 * deinstall, malloc (load a stored service header into the query executor), swap (inflate chosen
 * data chunks into per-slot stores), select (query rows into the data builder) and script runs.
 * Calls depend on each other in order. mallocService must succeed before queryData has a processor
 * and a dataBuilder. swapRuntimeChunks mallocs by itself when its service is not the loaded one.
 * Results of the last select are read back through dataBuilder. The script engine that last ran is
 * kept in a static field shared by every engine instance.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlEncDec.QueryExecutor;
import dpdl.dpdlEncDec.mslsDataBuilder;
import dpdl.dpdlLogging.DpdlLogger;
import dpdl.dpdlUI.Display;
import dpdl.dpdlUtil.DpdlRecordStore;
import dpdl.dpdlVisualizer.mslsVisualizer;

import java.io.File;
import java.util.Vector;

import unnamed.DpdlInstaller;
import unnamed.DpdlParserEncoder;
import unnamed.ObjectReferences;
import unnamed.RecordStoreException;

/**
 * The engine hub: boots the settings, runtime, installer, query executor, command dispatcher and
 * object references, and carries the work that DpdlEngineInterface wraps.
 */
public class DpdlEngine extends DpdlRuntime {

    public static final int DPDL_TRUE = 1;
    public static final int DPDL_FALSE = 0;
    public static final int defaultInstance = 0;
    public static String lastError = "-1";

    /**
     * Static, so all engines share it: whichever engine ran a script last replaces the previous
     * one.
     */
    private static DpdlScriptEngine scripting = null;

    protected boolean vmMode;
    protected Display display = null;
    protected DpdlParserEncoder parserEncoder;
    protected DpdlInstaller installer;
    protected QueryExecutor queryExecutor;
    protected DpdlCommandDispatcher dispatcher;
    protected ObjectReferences objectReferences;
    /**
     * Stays null until a malloc succeeds; DPDLAPI_getNrResults reports 0 until then.
     */
    private mslsDataBuilder dataBuilder = null;
    /**
     * Lets swapRuntimeChunks skip a second malloc of the service that is already loaded.
     */
    private String loadedService = null;

    public DpdlEngine(boolean vm_mode, Display d) {
        this(vm_mode);
        display = d;
    }

    public DpdlEngine(boolean vm_mode) {
        super();
        vmMode = vm_mode;
        init();
        new File(DPDL_STORAGE_PATH + "/db/").mkdirs();
        parserEncoder = new DpdlParserEncoder();
        // The startup script runs last, after the dispatcher exists, because its DPDLLIB_* calls
        // go through dispatcher via DpdlScriptEngine.nativeCall.
        initRuntime();
        installer = new DpdlInstaller();
        queryExecutor = new QueryExecutor(vm_mode, this, this);
        dispatcher = new DpdlCommandDispatcher();
        objectReferences = new ObjectReferences();
        if (execStartupCode && new File(DPDL_LIBRARY_PATH + dpdl_startup).exists())
            initScripting(DPDL_LIBRARY_PATH + dpdl_startup);
    }

    /** The engine whose script defined the callbacks (the last one that ran a script). */
    public static DpdlScriptEngine DPDLAPI_getDpdlScripting() {
        return scripting;
    }

    static void setDpdlScripting(DpdlScriptEngine engine) {
        scripting = engine;
    }

    protected String[] listLibraryFiles() {
        // File.list gives null when the path is not a readable folder; that becomes an empty
        // array.
        String[] files = new File(DPDL_LIBRARY_PATH).list();
        return files == null ? new String[0] : files;
    }

    protected void DPDLAPI_printAPI() {
        ApiDescriptions.printAll();
    }

    /** install */
    protected int installPacket(String serviceName) {
        return installer.install(serviceName);
    }

    /** deinstall */
    protected int deinstallPacket(String serviceName) {
        return installer.uninstall(serviceName);
    }

    protected Vector listAllocatedChunks(String serviceName) {
        return getAllocatedChunks(serviceName);
    }

    protected boolean clearChunks(String[] chunks) {
        // Uses &= rather than && so every chunk is still tried after one fails; the result is true
        // only if all succeed, and true for an empty array.
        boolean cleared = true;
        for (int i = 0; i < chunks.length; i++)
            cleared &= deleteChunkSwapRuntimeInfo(chunks[i]);
        return cleared;
    }

    /** Any throw of the licence check means not licensed. */
    protected boolean isNotLicensed() {
        try {
            return !new DpdlLicense().verifyLicense();
        } catch (Throwable t) {
            return true;
        }
    }

    /** Runs code lines; a line with an unbalanced quote or parenthesis is reported and nothing runs. */
    public int DPDLAPI_execDpdlCode(Vector code) {
        // Every line is added before anything runs, so one unbalanced line (or a non-String
        // element, whose ClassCastException is also caught) stops the whole batch.
        DpdlScriptEngine engine = new DpdlScriptEngine(this);
        try {
            for (int i = 0; i < code.size(); i++)
                engine.addLine((String) code.elementAt(i));
        } catch (RuntimeException e) {
            DpdlLogger.log(e.getMessage());
            return DPDL_FALSE;
        }
        return engine.execute();
    }

    protected int initScripting(String filename) {
        return new DpdlScriptEngine(this).includeScript(filename);
    }

    /** The argument is bound to the script variable arg. */
    protected int initScriptingWithVariable(String filename, String argument) {
        DpdlScriptEngine engine = new DpdlScriptEngine(this);
        engine.setVariable("arg", argument);
        return engine.includeScript(filename);
    }

    /** malloc: reads the stored header, parses its script and builds the service's data structures */
    protected int mallocService(String serviceName) {
        int headerLength = loadScript(serviceName);
        // A header length of 0 ends malloc with DPDL_FALSE before the executor is touched.
        if (headerLength == 0) return DPDL_FALSE;
        // the parse state is static: an engine that has parsed nothing yet must parse
        if (queryExecutor.processor == null) {
            DpdlRuntime.setActiveModule("NULL");
            DpdlRuntime.flushRuntime();
        }
        // A failed load is tolerated when a processor from an earlier load still exists; only with
        // no processor at all does malloc fail.
        if (!queryExecutor.load(getRamBuffer()) && queryExecutor.processor == null) return DPDL_FALSE;
        // Builds the data builder over the current processor's store and chunk writer, so later
        // selects read rows from this service.
        setRuntimeHeaderLength(headerLength);
        dataBuilder = new mslsDataBuilder(queryExecutor.processor.dataStore, queryExecutor.loader.chunkWriter.getDataStructures(), queryExecutor.loader.chunkWriter);
        loadedService = serviceName;
        return DPDL_TRUE;
    }

    /** malloc, then every row of each structure to the visualizer, its values separated by spaces */
    protected boolean decodeIntoVisualizer(String serviceName, mslsVisualizer visualizer) {
        if (mallocService(serviceName) == DPDL_FALSE) return false;
        // Collects the names of every defined chunk so the swap below inflates all of them.
        DpdlChunk[] chunks = queryExecutor.loader.moduleTable.getChunks();
        String[] names = new String[chunks.length];
        for (int i = 0; i < chunks.length; i++) names[i] = chunks[i].chunkName;
        // The service was just malloc'd, so loadedService matches and the swap does not malloc
        // again.
        swapRuntimeChunks(serviceName, names);
        for (int i = 0; i < queryExecutor.getProperties().count; i++) {
            String structure = queryExecutor.getProperties().keys[i];
            // A one-element array holding null as constraint selects all rows of the structure; a
            // row of values bob and 42 reaches the visualizer as "bob 42".
            queryData(new String[] {structure}, new String[1]);
            Vector rows = queryExecutor.processor.dataStore.getRowsFor(structure);
            for (int r = 0; r < rows.size(); r++) {
                String row = "";
                for (int v = 0; v < ((Vector) rows.elementAt(r)).size(); v++)
                    row += (v == 0 ? "" : " ") + ((Vector) rows.elementAt(r)).elementAt(v);
                visualizer.addRow(row);
            }
        }
        return true;
    }

    /** inflates each named chunk into the decompression store of its slot (the chunk's index); -1 for an unknown chunk */
    protected int[] swapRuntimeChunks(String serviceName, String[] chunks) {
        int[] slots = new int[chunks.length];
        for (int i = 0; i < slots.length; i++) slots[i] = -1;
        // Every slot starts at -1, so a failed malloc returns all -1.
        if (!serviceName.equals(loadedService) && mallocService(serviceName) == DPDL_FALSE) return slots;
        byte[] fragments = loadDpdlFragments(serviceName);
        DpdlChunk[] defined = queryExecutor.loader.moduleTable.getChunks();
        Vector offsets = getRuntimeChunkOffsets();
        getSwapRuntimeInfo();
        for (int i = 0; i < chunks.length; i++) {
            int offset = 0;
            // Fragment data holds the compressed chunks back to back in definition order. Chunk k
            // therefore starts at the sum of the earlier compressed lengths. With lengths 10 and
            // 20, chunk 1 is bytes 10 to 29, and it is taken only if 30 does not exceed the
            // fragment length.
            for (int k = 0; k < defined.length && k < offsets.size(); k++) {
                int compressed = ((Integer) ((Vector) offsets.elementAt(k)).elementAt(1)).intValue();
                if (defined[k].chunkName.equals(chunks[i]) && fragments != null && offset + compressed <= fragments.length) {
                    try {
                        // Clears any store left in slot k by an earlier swap so the slot is
                        // rebuilt from scratch; the exception when none exists is ignored.
                        DpdlRecordStore.deleteRecordStore(fragmentsTag + "Swap" + k);
                    } catch (Exception e) {
                        // no earlier store
                    }
                    DpdlRecordStore store = openDecompressionStore(k, true);
                    byte[] zData = new byte[compressed];
                    System.arraycopy(fragments, offset, zData, 0, compressed);
                    try {
                        store.addRecord(new byte[0], 0);
                        allocateFrameDecoder(store);
                        if (decompileDpdlFormat(zData)) {
                            slots[i] = k;
                            // Records swap info once per chunk name, so repeated swaps of the same
                            // chunk add no duplicates.
                            if (!hasChunkSwapRuntimeInfo(chunks[i])) storeSwapRuntimeInfo(chunks[i]);
                        }
                        store.close();
                    } catch (RecordStoreException e) {
                        DpdlLogger.log("unable to swap chunk " + chunks[i]);
                    }
                }
                // Advances for every defined chunk, matched or not, so later chunks keep correct
                // offsets.
                offset += compressed;
            }
        }
        return slots;
    }

    /** selects the rows whose key equals the constraint (null: all rows) of each named structure, from its slot */
    protected boolean queryData(String[] names, String[] constraints) {
        if (queryExecutor.processor == null) return false;
        mslsDataProperties properties = queryExecutor.getProperties();
        int[] slots = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            slots[i] = properties.indexOfKey(names[i]);
            if (slots[i] == 500) return false;
            // Each named structure gets its full row count first. After the query, only the last
            // name is reset to the lookup count and loaded. For names {"people"} and constraints
            // {"bob"}, only the people rows keyed bob are loaded.
            dataBuilder.setRowCount(names[i], properties.entries[slots[i]].rowCount);
        }
        queryExecutor.executeAll(slots, names, constraints);
        dataBuilder.setRowCount(names[names.length - 1], queryExecutor.processor.dataStore.lookupCount);
        dataBuilder.loadRows(names[names.length - 1], dataBuilder.flag);
        return true;
    }

    /** the number of rows the last select found */
    public int DPDLAPI_getNrResults() {
        // data_length is the count set by the last queryData through setRowCount and loadRows.
        return dataBuilder == null ? 0 : dataBuilder.data_length;
    }

    /** the value of a variable in a row the last select found */
    public String DPDLAPI_getResultSet(int pos, String variableName) {
        // pos indexes the rows of the last select, from 0 below DPDLAPI_getNrResults.
        return String.valueOf(dataBuilder.DATA__[pos].get(variableName));
    }
}
