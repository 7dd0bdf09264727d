package dpdl.dpdlDpdlEngine;

import dpdl.dpdlDpdlEngine.scripting.NotHandledException;
import dpdl.dpdlDpdlEngine.scripting.ScriptBase;
import dpdl.dpdlDpdlEngine.scripting.ScriptException;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The script engine of a DpdlEngine: the interpreter core, with the DPDLLIB_* commands handed to
 * the engine's command dispatcher. Each run registers it as the engine DPDLAPI_getDpdlScripting
 * returns, so callbacks reach the functions its script defined.
 */
public class DpdlScriptEngine extends ScriptBase {

    private DpdlEngine engine;

    public DpdlScriptEngine(DpdlEngine engine) {
        this.engine = engine;
    }

    protected Object nativeCall(String name, ArrayList args) throws ScriptException {
        if (name.startsWith("DPDLLIB_")) return engine.dispatcher.dispatchCommand(name, new Vector(args));
        throw new NotHandledException(name);
    }

    /** Adds the lines of a file and runs what is pending; a file with an unbalanced line is reported and not run. */
    public int includeScript(String file) {
        if (!addFile(file)) return DpdlEngine.DPDL_FALSE;
        return execute();
    }

    /** Runs the lines added since the last run. */
    public int execute() {
        DpdlEngine.setDpdlScripting(this);
        return run() ? DpdlEngine.DPDL_TRUE : DpdlEngine.DPDL_FALSE;
    }
}
