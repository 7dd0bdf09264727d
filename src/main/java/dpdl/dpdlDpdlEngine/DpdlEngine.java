package dpdl.dpdlDpdlEngine;

import dpdl.dpdlEncDec.QueryExecutor;
import dpdl.dpdlLogging.DpdlLogger;
import dpdl.dpdlUI.Display;
import dpdl.dpdlVisualizer.mslsVisualizer;

import java.io.File;
import java.util.Vector;

import unnamed.DpdlInstaller;
import unnamed.DpdlParserEncoder;
import unnamed.ObjectReferences;

/**
 * The engine hub: boots the settings, runtime, installer, query executor, command dispatcher and
 * object references, and carries the work that DpdlEngineInterface wraps.
 */
public class DpdlEngine extends DpdlRuntime {

    public static final int DPDL_TRUE = 1;
    public static final int DPDL_FALSE = 0;
    public static final String defaultInstance = "0";
    public static String lastError = "-1";

    private static DpdlScriptEngine scripting = null;

    protected boolean vmMode;
    protected Display display = null;
    protected DpdlParserEncoder parserEncoder;
    protected DpdlInstaller installer;
    protected QueryExecutor queryExecutor;
    protected DpdlCommandDispatcher dispatcher;
    protected ObjectReferences objectReferences;

    public DpdlEngine(boolean vm_mode, Display d) {
        this(vm_mode);
        display = d;
    }

    public DpdlEngine(boolean vm_mode) {
        super();
        vmMode = vm_mode;
        init2();
        new File(DPDL_STORAGE_PATH + "/db/").mkdirs();
        parserEncoder = new DpdlParserEncoder();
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
        String[] files = new File(DPDL_LIBRARY_PATH).list();
        return files == null ? new String[0] : files;
    }

    protected void DPDLAPI_printAPI() {
        ApiDescriptions.printAll();
    }

    /** install */
    protected int parseScript(String serviceName) {
        return installer.getServiceId(serviceName);
    }

    /** deinstall */
    protected int loadDpdlScript(String serviceName) {
        return installer.uninstall(serviceName);
    }

    protected Vector listAllocatedChunks(String serviceName) {
        return getAllocatedChunks(serviceName);
    }

    protected boolean clearChunks(String[] chunks) {
        boolean cleared = true;
        for (int i = 0; i < chunks.length; i++)
            cleared &= deleteChunkSwapRuntineInfo(chunks[i]);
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

    protected int DPDLAPI_execDpdlCode(Vector code) {
        return DPDL_FALSE; // TODO script engine issue
    }

    protected int initScripting(String filename) {
        return DPDL_FALSE; // TODO script engine issue
    }

    protected int initScriptingWithVariable(String filename, String argument) {
        return DPDL_FALSE; // TODO script engine issue
    }

    /** malloc */
    protected int loadVisualization(String serviceName) {
        return DPDL_FALSE; // TODO data issue
    }

    protected boolean decodeIntoVisualizer(String serviceName, mslsVisualizer visualizer) {
        return false; // TODO data issue
    }

    protected int[] swapRuntimeChunks(String serviceName, String[] chunks) {
        return new int[0]; // TODO data issue
    }

    protected boolean queryData(String[] names, String[] constraints) {
        return false; // TODO data issue
    }
}
