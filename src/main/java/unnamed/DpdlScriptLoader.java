/*
 * Turns a Dpdl script, given as bytes, into chunk definitions and runs its embedded code.
 * loadScript reads the header, and only when DpdlRuntime reports that parsing is required does it
 * walk the remaining tokens in parseScript. That walk dispatches on define keywords to build chunk
 * layouts in moduleTable, read checksum declarations, pass data sections to chunkWriter and feed
 * embedded statements to a DpdlScriptEngine. The runtime and tokenizer fields are static, so every
 * new loader replaces the runtime that all header parsing uses.
 */
package unnamed;

import dpdl.dpdlDpdlEngine.ChunkManager;
import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlRuntime;
import dpdl.dpdlDpdlEngine.DpdlScriptEngine;
import dpdl.dpdlDpdlEngine.ErrorReporter;
import dpdl.dpdlDpdlEngine.ExtendedScriptKeywords;
import dpdl.dpdlDpdlEngine.ScriptParser;
import dpdl.dpdlDpdlEngine.SelectionConstants;
import dpdl.dpdlDpdlEngine.Type;
import dpdl.dpdlLogging.DpdlLogger;
import dpdl.dpdlUtil.DelimitedTokenizer;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public final class DpdlScriptLoader extends ExtendedScriptKeywords {

    /**
     * Collects data structures and chunks while parseScript runs; it is reset at the start of each
     * parse and published at the end.
     */
    public ChunkManager moduleTable;
    /**
     * Receives the finished chunks and parses the class blocks inside virtual map and data
     * sections.
     */
    public ScriptParser chunkWriter;
    private static DpdlRuntime runtime;                          //reference to the associated runtime object.
    private DpdlEngine context = null;                 //reference to the associated dpdlEngine object.
    /**
     * Created for the first embedded code block and reused by later ones.
     */
    private DpdlScriptEngine scriptRunner = null;
    /**
     * Static; replaced by each loadScript call.
     */
    private static DelimitedTokenizer tokenizer;
    private ByteArrayInputStream input;
    /**
     * When true, the token after a data structure name is not read, so no data source is mapped.
     */
    private boolean debug;

    //-------- D p d l - P a r s e r - E n c o d e r --------//

    public DpdlScriptLoader(boolean DEBUG_MODE, DpdlEngine dp, DpdlRuntime eng) {

        super();
        debug = DEBUG_MODE;
        context = dp;
        // Overwrites the static runtime shared by all loaders and used by parseHeader.
        runtime = eng;
        moduleTable = new ChunkManager();
        // These instances are discarded; only the effects of their constructors remain.
        new ExtendedScriptKeywords();
        new ErrorReporter();
        new DpdlRuntime();
        chunkWriter = new ScriptParser();
    }

    //------- INITIATE / PARSE - DPDL - SCRIPT --------//

    public final boolean loadScript(byte[] script) {

        // Returns true when the script was parsed in full and false when no parsing was required;
        // the runtime is flushed either way.
        StringBuffer script_file = new StringBuffer();

        try {
            input = new ByteArrayInputStream(script);
            script_file = new StringBuffer();
            int i;


            // Each byte, read as 0..255, becomes one char with no multibyte decoding; if reading
            // throws, the exception is only logged and parsing goes on with whatever was read.
            while ((i = input.read()) != -1) {
                script_file.append((char) i);
            }
        } catch (Exception e) {
            DpdlLogger.log("unable to load Dpdl-script...");
        }

        // Init the Tokenizer objects
        tokenizer = new DelimitedTokenizer(script_file.toString());

        // The header is consumed before the flag is checked, so parseScript starts at the first
        // token after it.
        parseHeader(tokenizer);
        if (DpdlRuntime.parsingRequired) {
            DpdlRuntime.flushRuntime();
            DpdlLogger.log("dpdl-script need to be parsed && the Dpdl-Engine rebooted...");
            DpdlLogger.log("please wait...");
            parseScript(tokenizer);
            return true;
        } else {
            DpdlRuntime.flushRuntime();
            return false;
        }
    }

    private void parseScript(DelimitedTokenizer t_) {

        // Both tables are cleared so that a second load does not add to chunks from an earlier
        // one.
        chunkWriter.reset();
        moduleTable.reset();

        DelimitedTokenizer tokenizer = t_;
        while (tokenizer.hasMoreElements()) {
            String token = null;
            token = tokenizer.nextToken();
            // Tokens whose index matches no case, including index 1, are skipped one at a time.
            switch (indexOfDefineKeyword(token)) {
                case 0:
                    // The name token is always consumed. Outside debug mode the next token is
                    // consumed too, and one more token is read as the data source only when that
                    // token is the source keyword.
                    moduleTable.addDataStructure(tokenizer.nextToken());
                    if (!debug) {
                        if (tokenizer.nextToken().equals(sourceKeyword)) {
                            moduleTable.mapDataSource(tokenizer.nextToken());
                        }
                    }
                    break;
                case 2:
                    // The new chunk becomes the last chunk, which getLastChunkIndex and
                    // stripPrefix refer to for the rest of this case.
                    moduleTable.createChunk(tokenizer.nextToken());

                    DelimitedTokenizer t = tokenizer;
                    DpdlScriptLoader l = this;
                    boolean parsing_ = true;
                    // The body runs once, because parsing_ is cleared at its end.
                    while (parsing_) {
                        int local_chunk_index = l.moduleTable.getLastChunkIndex();
                        String chunk_specs = t.nextToken();
                        // The count sits between the first character and the last two, so a token
                        // such as "[16];" gives 16.
                        l.moduleTable.chunks[local_chunk_index].rowCount =
                                Integer.parseInt(chunk_specs.substring(1, chunk_specs.length() - 2));
                        chunk_specs = t.nextToken();
                        if (chunk_specs.equals(structKeyword)) {
                            // After the struct keyword, a btree keyword is followed by three
                            // optimization tokens; in both cases the token after that is read as
                            // the next spec.
                            if (t.nextToken().equals(btreeKeyword)) {
                                l.moduleTable.chunks[local_chunk_index].setOptimization(
                                        t.nextToken(),
                                        t.nextToken(),
                                        t.nextToken());
                            }
                            chunk_specs = t.nextToken();
                        }
                        // An explicit size fixes rowSize, so later field lengths add only to
                        // contentSize.
                        if (l.stripPrefix(chunk_specs).equals(sizeKeyword) && t.nextToken().equals(equalsSign)) {
                            // fixed content size
                            l.moduleTable.chunks[local_chunk_index].rowSize = Integer.parseInt(stripTrailingChar(t.nextToken()));
                            l.moduleTable.chunks[local_chunk_index].sizeFixed = true;
                            chunk_specs = t.nextToken();
                        }
                        if (l.stripPrefix(chunk_specs).equals(contentKeyword)) {
                            if (t.nextToken().equals(openBrace)) {
                                // Trace for "{ id , name }": id is added, "," is read into
                                // specs_token, name is added, "}" ends the loop, so argumentCount
                                // is 2.
                                int i = 0;
                                Vector v = new Vector();
                                String specs_token = "%";
                                // field names alternate with separator tokens up to the closing brace
                                while (!specs_token.equals(closeBrace)) {
                                    String next_specs = t.nextToken();
                                    if ((next_specs.equals(",") || next_specs.equals(closeBrace))) {
                                        // separators are skipped
                                    } else {
                                        v.addElement(new String(next_specs));
                                        i++;
                                    }
                                    if (next_specs.equals(closeBrace)) {
                                        break;
                                    }
                                    specs_token = t.nextToken();
                                }
                                l.moduleTable.chunks[local_chunk_index].argumentCount = i;
                                l.moduleTable.chunks[local_chunk_index].setVariableNames(v);
                            }
                        } else {
                            // Without a content list, the field loop below uses whatever
                            // argumentCount the chunk already has.
                            ErrorReporter.logErrorAtLine("CHUNK content not declared", 4);
                        }
                        // Definitions must follow the content list in order. Each is the prefixed
                        // field name, an optional tag with an optional const value, a quoted type,
                        // then an equals sign and a size.
                        for (int field_counter = 0; field_counter < l.moduleTable.chunks[local_chunk_index].argumentCount; field_counter++) {
                            if (l.stripPrefix(t.nextToken()).equals(l.moduleTable.chunks[local_chunk_index].variableNames[field_counter])) {
                                String temp_token = t.nextToken();
                                // The first three characters decide whether a tag is present; for
                                // "TAG(key)" the value runs from index 4 to before the last
                                // character, giving "key".
                                if (temp_token.substring(0, 3).equals("TAG")) {
                                    // definition has a tag
                                    l.moduleTable.chunks[local_chunk_index].variableInitialized[field_counter] = true;
                                    String tagValue = temp_token.substring(4, temp_token.length() - 1);
                                    int hash = tagValue.hashCode();
                                    // Only the low eight bits of the tag value's hashCode are kept
                                    // as the field's flag byte.
                                    l.moduleTable.chunks[local_chunk_index].variableFlags[field_counter] = (byte) hash;
                                    if (!l.moduleTable.chunks[local_chunk_index].sizeFixed) {
                                        // the tag byte counts towards the content size
                                        l.moduleTable.chunks[local_chunk_index].rowSize++;
                                    }
                                    temp_token = t.nextToken();
                                    // For a const field the quoted value token sets the field type
                                    // and is also registered with putVariable under the field
                                    // name; otherwise the token just read is the type.
                                    if (temp_token.equals(constKeyword)) {
                                        // constant field
                                        String default_value = t.nextToken();
                                        l.declareType(default_value, local_chunk_index, field_counter);
                                        String val = default_value;
                                        String type = unquote(val);
                                        Type newType = new Type(type);
                                        l.moduleTable.chunks[local_chunk_index].putVariable(newType.type_,
                                                l.moduleTable.chunks[local_chunk_index].variableNames[field_counter],
                                                field_counter);
                                    } else {
                                        l.declareType(temp_token, local_chunk_index, field_counter);
                                    }
                                } else {
                                    // An untagged field has its quoted type right after the name.
                                    l.moduleTable.chunks[local_chunk_index].variableInitialized[field_counter] = false;
                                    l.declareType(temp_token, local_chunk_index, field_counter);
                                }
                                temp_token = t.nextToken();
                                // Without a fixed size, two tagged fields of lengths 4 and 8 add
                                // 1+4+1+8 = 14 to rowSize, and contentSize follows rowSize;
                                // with a fixed size only the lengths add to contentSize.
                                if (temp_token.equals(equalsSign)) {
                                    // The size token loses its trailing character before parsing,
                                    // like the fixed row size above.
                                    l.moduleTable.chunks[local_chunk_index].variableSizes[field_counter] =
                                            Integer.parseInt(stripTrailingChar(t.nextToken()));
                                    if (!l.moduleTable.chunks[local_chunk_index].sizeFixed) {
                                        l.moduleTable.chunks[local_chunk_index].rowSize +=
                                                l.moduleTable.chunks[local_chunk_index].variableSizes[field_counter];
                                        l.moduleTable.chunks[local_chunk_index].contentSize =
                                                l.moduleTable.chunks[local_chunk_index].rowSize;
                                    } else {
                                        l.moduleTable.chunks[local_chunk_index].contentSize +=
                                                l.moduleTable.chunks[local_chunk_index].variableSizes[field_counter];

                                    }
                                } else {
                                    ErrorReporter.logErrorAtLine("no assignment to chunk content", 4);
                                }
                            } else {
                                // no. error!
                                ErrorReporter.logErrorAtLine("not ordered content definitions", 4);
                            }
                        }
                        parsing_ = false;
                    }
                    break;
                case 3:
                    parseDeclarations(tokenizer);
                    break;
                case 4:
                    parseDataSection(tokenizer);
                    break;
                case 5:
                    // A failed embedded block is logged, and parsing continues with the next
                    // token.
                    if (!runEmbeddedCode(tokenizer)) {
                        LogDpdlMsg("unable to execute embedded code...Error:", 3);
                    } else {
                        LogDpdlMsg("Status OK", 3);
                    }
                    break;

            }
        }
        // load this modules associated chunks into the
        // chunkWriter - object.
        moduleTable.publishChunks();
        // Chunks are published first and then handed to chunkWriter.
        chunkWriter.setScriptChunks(moduleTable.getChunks());
    }

    /**
     * Reads header tags in any order until DpdlRuntime.isOK reports success, skipping tokens that
     * match no tag. It uses the static runtime, so a loader must already have been constructed; it
     * always returns true, and loadScript ignores the result.
     */
    private static boolean parseHeader(DelimitedTokenizer t_) {

        boolean parsing = true;
        while (parsing) {
            String token = null;
            token = t_.nextToken();
            if (token.equals(moduleTag)) {
                DpdlRuntime.setActiveModule(t_.nextToken());
            } else if (token.equals(moduleSpecTag)) {
                DpdlRuntime.setModuleID(t_.nextToken());
            } else if (token.equals(modelTag)) {
                token = t_.nextToken();
                // An unrecognized mode token falls back to swap mode.
                if (token.equals(ramModeKeyword) || token.equals(swapModeKeyword)) {
                    runtime.setMode(token);
                } else {
                    runtime.setMode(swapModeKeyword);
                }
            } else if (token.equals(dpdlVersionTag)) {
                runtime.setScriptVersion(t_.nextToken());
            }
            if (DpdlRuntime.isOK()) {
                parsing = false;
            }
        }
        return true;
    }

    /**
     * Reads checksum settings until a closing brace; always returns true.
     */
    private static boolean parseDeclarations(DelimitedTokenizer t_) {

        boolean parsing = true;
        while (parsing) {
            String token = "null";
            token = t_.nextToken();
            if (token.equals(closeBrace)) {
                parsing = false;
            } else {
                // All six keyword indices are handled alike: the token after the keyword is
                // skipped, and the keyword is logged as a data field only when the next token is
                // the true keyword. Other tokens are passed over one by one.
                switch (indexOfChecksumKeyword(token)) {
                    case 0:
                        t_.nextToken();
                        if (t_.nextToken().equals(trueKeyword)) {
                            ChunkManager.logDataField(token);
                        }
                        break;
                    case 1:
                        t_.nextToken();
                        if (t_.nextToken().equals(trueKeyword)) {
                            ChunkManager.logDataField(token);
                        }
                        break;
                    case 2:
                        t_.nextToken();
                        if (t_.nextToken().equals(trueKeyword)) {
                            ChunkManager.logDataField(token);
                        }
                        break;
                    case 3:
                        t_.nextToken();
                        if (t_.nextToken().equals(trueKeyword)) {
                            ChunkManager.logDataField(token);
                        }
                        break;
                    case 4:
                        t_.nextToken();
                        if (t_.nextToken().equals(trueKeyword)) {
                            ChunkManager.logDataField(token);
                        }
                        break;
                    case 5:
                        t_.nextToken();
                        if (t_.nextToken().equals(trueKeyword)) {
                            ChunkManager.logDataField(token);
                        }
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Returns false only when the class token is not "DPDL_Script"; an entry point other than
     * OnInit() returns true without running anything.
     */
    private boolean runEmbeddedCode(DelimitedTokenizer t_) {
        DelimitedTokenizer t = t_;
        String next_token = t.nextToken();
        if (!next_token.equals("DPDL_Script")) {
            // end pass
            LogDpdlMsg("undefined scripting class...", 3);
            return false;
        }
        if (scriptRunner == null) {
            scriptRunner = new DpdlScriptEngine(context);
        }
        next_token = t.nextToken();
        // load script
        if (next_token.equals("OnInit()") && scriptRunner != null) {
            // Skips the token after OnInit(), then joins tokens with spaces into statements ending
            // at each "nl" marker. Text after the last marker before the closing brace is not
            // submitted.
            t.nextToken();
            next_token = "null";
            String code_statement = "";
            while (!next_token.equals(closeBrace)) {
                next_token = t.nextToken();
                if (!next_token.equals(closeBrace)) {
                    if (next_token.equals("nl")) {
                        // add this line to the runner
                        code_statement = code_statement.trim();
                        if (code_statement.startsWith("include(")) {
                            // "include(" is eight characters and a quote follows, so index 9
                            // starts the file name and the last two characters are dropped:
                            // include("a.dpdl") gives a.dpdl.
                            String file_name = code_statement.substring(9, code_statement.length() - 2);
                            scriptRunner.includeScript(file_name);
                            code_statement = "";
                        } else {
                            scriptRunner.addLine(code_statement);
                            code_statement = "";
                        }
                    } else {
                        code_statement += next_token + " ";
                    }
                }
            }
            if (scriptRunner != null) {
                // run the script at end of init
                scriptRunner.execute();
                LogDpdlMsg("finished running embedded code", 3);
                return true;
            } else {
                LogDpdlMsg("Couldn't access Scripting plugin", 3);
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a kind token and a condition token. extern stops there; virtual map and virtual data
     * hand each class block to chunkWriter with that keyword until a closing brace. Always returns
     * true.
     */
    private boolean parseDataSection(DelimitedTokenizer t_) {

        boolean parsing = true;
        String next_token = t_.nextToken();
        String condition = t_.nextToken();
        if (next_token.equals(externKeyword)) {
            // extern modules are not handled here
        } else if (next_token.equals(virtualKeyword) && condition.equals(mapKeyword)) {
            // In a map section the next token names the current chunk; in a data section that
            // token is skipped instead.
            ScriptParser.setCurrentChunk(t_.nextToken());
            String currentDataStructure = t_.nextToken();
            if (currentDataStructure.equals(doKeyword)) {
                // A do keyword followed by the selection key loads the interface log.
                if (t_.nextToken().equals(SelectionConstants.selectionKey)) {
                    // the script is asking
                    // for an interface to be loaded
                    ScriptParser.loadInterfaceLog();
                }
            }
            while (parsing) {
                next_token = t_.nextToken();
                if (next_token.equals(classKeyword)) {
                    chunkWriter.parseScript(t_, mapKeyword);
                }
                if (next_token.equals(closeBrace)) {
                    parsing = false;
                }
            }
        } else if (next_token.equals(virtualKeyword) && condition.equals(dataKeyword)) {
            // current structure
            t_.nextToken();
            String currentDataStructure = t_.nextToken();
            if (currentDataStructure.equals(doKeyword)) {
                if (t_.nextToken().equals(SelectionConstants.selectionKey)) {
                    // the script is asking
                    // for an interface to be loaded
                    ScriptParser.loadInterfaceLog();
                }
            }
            while (parsing) {
                next_token = t_.nextToken();
                if (next_token.equals(classKeyword)) {
                    chunkWriter.parseScript(t_, dataKeyword);
                }
                if (next_token.equals(closeBrace)) {
                    parsing = false;
                }
            }
        }
        return true;
    }

    private String stripPrefix(String full_string) {
        // Removes the last chunk's name and one separator character, so for chunk "Users",
        // "Users.size" gives "size"; the token must belong to the most recently created chunk.
        return full_string.substring(moduleTable.chunks[moduleTable.getLastChunkIndex()].chunkName.length() + 1, full_string.length());
    }

    private static String stripTrailingChar(String full_string) {
        return full_string.substring(0, full_string.length() - 1);
    }

    private static String unquote(String val) {
        // Drops the first and last characters, so a quoted "int" becomes int.
        return val.substring(1, val.length() - 1);
    }

    private void declareType(String tokenType, int chunk_index, int field_index) {
        // Stores the field's Type and registers its definition under the field name, so
        // setVariableNames must already have run for this chunk.
        String type = unquote(tokenType);
        moduleTable.chunks[chunk_index].variableTypes[field_index] = new Type(type);
        moduleTable.chunks[chunk_index].setVariableDef(
                field_index,
                moduleTable.chunks[chunk_index].variableTypes[field_index].type_,
                moduleTable.chunks[chunk_index].variableNames[field_index]);
    }


}
