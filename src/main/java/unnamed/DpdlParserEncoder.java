/*
 * Builds the keyword base, then creates ExtendedScriptKeywords, ChunkManager, ErrorReporter and
 * DpdlRuntime instances without keeping them, keeping only their constructors' effects, and logs.
 */
package unnamed;

import dpdl.dpdlDpdlEngine.ChunkManager;
import dpdl.dpdlDpdlEngine.DpdlRuntime;
import dpdl.dpdlDpdlEngine.ErrorReporter;
import dpdl.dpdlDpdlEngine.ExtendedScriptKeywords;
import dpdl.dpdlDpdlEngine.ScriptKeywords;
import dpdl.dpdlLogging.DpdlLogger;

public final class DpdlParserEncoder extends ScriptKeywords {

    public DpdlParserEncoder() {
        super();
        new ExtendedScriptKeywords();
        new ChunkManager();
        new ErrorReporter();
        new DpdlRuntime();
        DpdlLogger.log("init mslsDpdlParser() Encoder");
    }


}
