/*
 * Holds a fixed list of script-callable function signatures, grouped under bracketed section
 * headings, and renders it either to the log or as one string. The list is a private static array
 * read by two static methods, so callers use the class directly and need no instance. printAll
 * sends one entry per log call. getApiText returns the whole list as newline-joined text for
 * callers that want to show it or pass it on themselves.
 */
package dpdl.dpdlDpdlEngine;

/**
 * ApiDescriptions --> holds the text of an API function description, and can print out
 *                     these strings to the log
 *
 */

public final class ApiDescriptions {
    /**
     * Each entry is one display line: a bracketed heading such as "[Native]" or "[MIDP]", a
     * signature written as name, parameter list and an optional "return type name" tail, or an
     * empty string that separates sections. Order matters, because both readers walk the array by
     * index and emit entries exactly as stored, so a new function belongs under its heading and
     * before the empty entry that closes that section. A name may appear more than once with
     * different parameter lists, as DPDLAPI_createThread does, and both lines are kept.
     */
    private static String[] apiDescriptions = {
            "[Native]",
            "include(string lib_path) return int",
            "currentTimeMillis() return long",
            "cast(object o) return object",
            "systemExec(string cmd, int wait_for, int verbose_output) return int status",
            "hash(string s) return int res",
            "println(string s)",
            "print(string s)",
            "mod(int val, int mod) return int res",
            "randInt(int bits, int modulo) return int res",
            "nextInt(int modulo) return int res",
            "abs(int val) return int res",
            "substring(string str, int off_start, int off_end) return string res",
            "replace(string str, string find, string replace) return string res",
            "strlen(string str) return int len",
            "endsWith(string str) return int bool",
            "parseInt(string str) return int value",
            "getDateStamp() return string date",
            "getDateField(int field) return int date",
            "getTime() return string time",
            "setStartTime()",
            "getEndTime() return int time",
            "readln() return string line",
            "sleep(int time_ms) return int status",
            "putMemArrayInt(int array_id, int val) return int status",
            "getMemArrayInt(int array_id, int index) return int entry",
            "putMemArrayStr(int array_id, string val) return int status",
            "getMemArrayStr(int array_id, int index) return string entry",
            "allocMemArray(int id, int minsize) return int status",
            "getMemArraySize(int id) return int size",
            "isInArr(int array_id, object obj)",
            "open(string file, string mode) return int handle",
            "eof(int handle) return int status",
            "close(int handle)",
            "write(int handle, string str)",
            "writeStream(int handle, string obj, ..)",
            "read(int handle) return string str",
            "listFiles()",
            "api()",
            "getApi() return string api",
            "exit(int status)",
            "gc()",
            "getClass(string name) return object",
            "loadObj(string name, object params, ....) return object",
            "Thread(string func) return int status",
            "",
            "[DPDLAPI]",
            "DPDLAPI_getVersion()  return string",
            "DPDLAPI_getEngineVersion() return string",
            "DPDLAPI_getResultSet(int pos, string variableName) return string",
            "DPDLAPI_getNrResults() return int",
            "DPDLAPI_mallocDpdlService(string serviceName) return status",
            "DPDLAPI_selectDpdlService(string serviceName, string chunk, string contraint)  return status",
            "DPDLAPI_swapDpdlChunk(string serviceName, string chunkName) return status",
            "DPDLAPI_processXPath(string filepath, string query) return string result",
            "DPDLAPI_getXPathNrResults() return int",
            "DPDLAPI_getXPathResult(int index) return string result",
            "DPDLAPI_printDpdlScript(string package_name, int mode, string file) return int  desc-> STDOUT: mode = 0   FILE: mode = 1 ",
            "DPDLAPI_callExtension(string extension_function) return int",
            "DPDLAPI_clearCache(string class_name) return int",
            "DPDLAPI_processXPathVar(string var_name, string query, string mode, string outputFile) return int",
            "DPDLAPI_createThread(int instance, string script, int priority, int milliseconds) return int status",
            "DPDLAPI_createThread(int instance, string script, int priority, int milliseconds, int nr_iterations) return int status",
            "DPDLAPI_threadRunning(int instance) return int status",
            "DPDLAPI_execScript(string script) return int status",
            "DPDLAPI_execCode(string file) return int status",
            "",
            "[DPDLAPI Bluetooth]",
            "DPDLAPI_discoverBTDevices() return status",
            "DPDLAPI_discoverBTFinished() return int status",
            "DPDLAPI_createBTServer(int inquiryCode, int authentication, int authorization, int encryption)  return int status",
            "DPDLAPI_createBTClient(int instance, int inquiryCode, int authentication, int authorization, int encryption) return int device",
            "DPDLAPI_sendClientData(int device, string data) return int status",
            "DPDLAPI_readClientData() return string data",
            "DPDLAPI_clearClientTX(int device) void",
            "DPDLAPI_clearClientRX(int device) void",
            "DPDLAPI_discoveryClientFinished() return int status",
            "DPDLAPI_serviceDiscoveryClientFinished(int client_instance) return int status",
            "DPDLAPI_getClientBTAddr(int client_instance) return string addr",
            "DPDLAPI_getServerBTAddr() return string addr",
            "DPDLAPI_getServerVisibleBTAddr() return string addr",
            "DPDLAPI_searchClientsOnServer() return int status",
            "DPDLAPI_discoveryServerFinished() return int status",
            "DPDLAPI_serviceDiscoveryServerFinished() return int status",
            "DPDLAPI_connectServerToClients() return int status",
            "DPDLAPI_sendServerData(string data) return int status",
            "DPDLAPI_readServerData() return string data",
            "DPDLAPI_disconnectServerToClients() return int status",
            "DPDLAPI_createObexServer(int DISCOVERY_MODE) return int status",
            "DPDLAPI_sendObex(string device, int useAuth, string data) return int status",
            "DPDLAPI_sendObexFile(string device, int useAuth, string file_name) return int status",
            "DPDLAPI_sendObexImage(string img_name) return int status",
            "",
            "[DPDLRS]",
            "DPDLLIB_openRS(string name, int auth_mode, int writable, int create) return int rs_id",
            "DPDLLIB_closeRS(int rs_id) return int status",
            "DPDLLIB_deleteRS(string rs_name) return int status",
            "DPDLLIB_openRSId(int idx, string name, int auth_mode, int writable, int create) return int rs_id",
            "DPDLLIB_getNumRecords(int rs_id) return int nr_records",
            "DPDLLIB_enumRecords(int rs_id, int keepUpdated) return int status",
            "DPDLLIB_resetEnum(int rs_id) return int status",
            "DPDLLIB_rebuildEnum(int rs_id) return int status",
            "DPDLLIB_getEnumNumRecords(int rs_id) return status",
            "DPDLLIB_getNextRecordID(int rs_id) return int next_rec_id",
            "DPDLLIB_getRecordSize(int rs_id) return int size_bytes",
            "DPDLLIB_addRSData(int rs_id, string data) return int status",
            "DPDLLIB_setRSData(int rs_id, int rec_id, string data) return int status",
            "DPDLLIB_getRSData(int rs_id, int rec_id) return string data",
            "DPDLLIB_deleteRSData(int rs_id, int rec_id) return int status",
            "DPDLLIB_createFS(string name) return int fs_id",
            "DPDLLIB_unmountFS(int fs_id) return int status",
            "DPDLLIB_mkdirFS(int fs_id, string dir_name) return int status",
            "DPDLLIB_mkfileFS(int fs_id, string dir_name, string file_name) return int f_id",
            "DPDLLIB_writeFS(int fs_id, int f_id, string data) return int status",
            "DPDLLIB_readFS(int fs_id, int f_id) return string data",
            "DPDLLIB_printdirFS(int fs_id) return int status",
            "",
            "[DPDLNET]",
            "DPDLLIB_createServer(int server_id, int port) return int status",
            "DPDLLIB_createClient(int client_id, string host, int port) return int status",
            "DPDLLIB_sendClientData(string data) return int status",
            "DPDLLIB_readClientData() return string data",
            "",
            "[MIDP]",
            "MIDPLIB_Alert(string title, string msg, int type) return int command",
            "MIDPLIB_Form(int instance, string title) return int component",
            "MIDPLIB_FormAppend(int component, string msg) return int status",
            "MIDPLIB_FormClear(int component)  return int status",
            "MIDPLIB_Canvas(int instance) return int component",
            "MIDPLIB_graphicsSetCurrent(int component)",
            "MIDPLIB_graphicsSetColor(int component, int r, int g, int b)",
            "MIDPLIB_graphicsRepaint(int component)",
            "MIDPLIB_graphicsClear(int component)",
            "MIDPLIB_graphicsDrawString(int component, int x, int y, int anchor)",
            "MIDPLIB_graphicsDrawLine(int component, int x1, int y1, int x2, int y2)",
            "MIDPLIB_graphicsDrawRect(int component, int x, int y, int w, int h)",
            "MIDPLIB_graphicsFillRect(int component, int x, int y, int w, int h)",
            "MIDPLIB_openRS(string name, int auth_mode, int writable, int create) return int rs_id",
            "MIDPLIB_closeRS(int rs_id) return int status",
            "MIDPLIB_getNumRecords(int rs_id) return int nr_records",
            "MIDPLIB_enumRecords(int rs_id, int keepUpdated) return int status",
            "MIDPLIB_resetEnum(int rs_id) return int status",
            "MIDPLIB_getEnumNumRecords(int rs_id) return status",
            "MIDPLIB_getNextRecordID(int rs_id) return int rec_id",
            "MIDPLIB_getRecordSize(int rs_id) return int size_bytes",
            "MIDPLIB_addRSData(int rs_id, string data) return int status",
            "MIDPLIB_setRSData(int rs_id, int rec_id, string data) return int status",
            "MIDPLIB_getRSData(int rs_id, int rec_id) return string data",
            "MIDPLIB_deleteRSData(int rs_id, int rec_id) return int status",
            "MIDPLIB_getCalendarField(int field_name) return int value",
            ""
    };

    /**
     * Creates an instance that holds no state of its own; every other member of the class is
     * static, so both methods work the same whether or not one is made.
     */
    public ApiDescriptions() {
    }


    /**
     * prints out all API-Description strings
     */
    public static void printAll() {
        // Walks the entries in array order, so headings come out before their signatures and empty
        // entries are passed to the logger as empty messages.
        for (int i = 0; i < apiDescriptions.length; i++) {
            // Concatenating with the empty string yields each entry's text unchanged; every entry
            // is a non-null literal, so the text "null" cannot appear here.
            dpdl.dpdlLogging.DpdlLogger.log("" + apiDescriptions[i]);
        }
        // The closing newline goes straight to standard output rather than through the logger, so
        // it is not subject to whatever routing or formatting the logger applies to the entries
        // above.
        System.out.print("\n");
    }

    /**
     * Builds the same list as one string, for callers that display or return it instead of logging
     * it. Every entry, empty ones included, is followed by "\n": the three entries "[DPDLNET]", a
     * signature and "" give the heading line, the signature line and an empty line, so an array of
     * N entries yields exactly N newline characters.
     */
    public static String getApiText() {
        // Starts empty, so an array with no entries would give an empty string rather than null.
        String api_text = "";
        for (int i = 0; i < apiDescriptions.length; i++) {
            // The newline follows each entry and never precedes it, so the text starts with the
            // first heading; since the final entry is empty, the text ends with two consecutive
            // newlines.
            api_text = api_text + apiDescriptions[i] + "\n";
        }
        // Nothing is cached, so each call rebuilds the text from the array.
        return api_text;
    }


}
