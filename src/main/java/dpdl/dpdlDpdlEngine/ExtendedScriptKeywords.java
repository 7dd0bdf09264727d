package dpdl.dpdlDpdlEngine;

/**
 * ExtendedScriptKeywords: extends the script keywords without declaring keywords of its own
 */


public class ExtendedScriptKeywords extends ScriptKeywords {
}
