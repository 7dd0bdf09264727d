/*
 * Keeps the engine's limits, paths, cache switches and script options in static fields that start
 * at built-in defaults. When init or reload runs, the file named by DPDL_CONFIG is parsed into the
 * shared config parser. The base keys are then read in a fixed order, and the extensions section
 * is taken whole as a table that getExtensions hands out. File and section names are built from
 * byte arrays once, when the class loads. Until init succeeds, every loaded field holds its
 * default.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlUtil.IniParser;

import java.util.Hashtable;

/**
 * Holds the engine limits, paths and flags as statics, with built-in defaults that init and
 * reload overwrite from the INI file.
 */
public class EngineSettings extends ErrorReporter{

  /**
   * Fixed banner text ending in two blank lines; nothing in this class prints or changes it.
   */
  public static final String dpdlInfo = "#---------------------------------------------------------------------#\n"  +
     "#           Dpdl - Dynamic Packet Definition Language                 #\n"  +
     "#                         www.vendor.example                          #\n"  +
     "#                                                                     #\n"  +
     "#                                                                     #\n"  +
     "# Vendor Co                                                           #\n"  +
     "# (c)opyright 2003 all rights reserved                                #\n"  +
     "#                                                                     #\n"  +
     "#                                                                     #\n"  +
     "# Dpdl is a constraint device framework and library to encode, store, #\n"  +
     "# control and query data efficiently in small memory footprint apps   #\n"  +
     "# on embedded systems, mobile devices and small microcontroller chips.#\n"  +
     "# Dpdl supports common IoT protocol stacks such as Bluetooth(tm)      #\n"  +
     "# and CoAP and provides a compact scripting engine with an extensible #\n"  +
     "# API interface.                                                      #\n"  +
     "#                                                                     #\n"  +
     "# Dpdl is available as a small, cross platform java library.          #\n"  +
     "#                                                                     #\n"  +
     "# For more info and support visit:        www.vendor.example          #\n"  +
     "# contact:                               info@vendor.example          #\n"  +
     "#---------------------------------------------------------------------#\n"  +
     "\n"  +
     "\n";
     
     /**
      * Final version strings; no load from the settings file can change them.
      */
     public static final String dpdlVersion___ = "1.0";
     
      public static final String DPDL_VERSION_TAG = "Dpdl-V1.0";

    /**
     * Core limits filled from the DpdlBase section. IMAGE_SCROLL and GRAPH are not read by
     * loadBaseSettings, so they keep these values after any load.
     */
    public static int MAX_DATA_STRUCTURES = 10;
    public static int MAX_GUI_DEFINITIONS = 10;
    public static int MAX_RESULT_SET = 100;
    public static  int MAX_CONSTRAINTS = 2;
    public static int  MAX_VAR = 50;
    public static int POINTERS = 10;
    public static int MAX_MENU_ENTRIES = 10;
    public static int IMAGE_SCROLL = 1;
    public static int GRAPH = 2;
    public static int MAX_MULTIPLE_DECOMP_STORES = 4;

    /**
     * Each name constant is made by decoding its byte array with the platform default charset when
     * the class loads.
     */
    private final static byte[] jarNameBytes = {68,112,100,108,69,110,103,105,110,101,95,86,49,46,48,95,114,101,108,101,97,115,101,46,106,97,114};
    public final static String DPDL_JAR = new String(jarNameBytes);
    private final static byte[] configNameBytes = {46,47,68,112,100,108,69,110,103,105,110,101,46,105,110,105};
    public final static String DPDL_CONFIG = new String(configNameBytes);
    private final static byte[] storagePathBytes = {46,47,68,112,100,108,83,101,114,118,105,99,101,115,47,100,97,116,97,47};
    /**
     * Unlike the final names, the storage, script and library paths are replaced by the trimmed
     * DpdlBase values on each successful load.
     */
    public static String DPDL_STORAGE_PATH = new String(storagePathBytes);
    
    public static String DPDL_SCRIPT_REPOSITORY = "";
    private final static byte[] libraryPathBytes = {46,47,68,112,100,108,76,105,98,115,47};
    public static String DPDL_LIBRARY_PATH = new String(libraryPathBytes);


	  /**
	   * Among the storage settings, only this switch, IS_PAGER_CACHE_ACTIVE and
	   * PRELOAD_CACHE_PAGER are read from the file. Node sizes, the caps below and RS_BLOCK_SIZE
	   * keep their defaults.
	   */
	  public static boolean IS_BTREE_CACHE_ACTIVE = true;

      public static int SCALE_FACTOR = 3;

	  public static int BTREE_NODE_SIZE = 64;
    public static int NODE_SIZE = 4096;
    /**
     * These three caps are multiplied by SCALE_FACTOR once, during static initialisation. With 3
     * they come to 450000, 192000000 and 7500000, so changing SCALE_FACTOR later does not rescale
     * them. A factor of 34 or more would overflow MAX_DATA_SIZE past Integer.MAX_VALUE.
     */
    public static int MAX_NODES = 150000 * SCALE_FACTOR;
    public static int MAX_DATA_SIZE =  64000000 * SCALE_FACTOR;
    public static int MAX_NODE_DATA = 2500000 * SCALE_FACTOR;
    public static int     MAX_CACHE = 10000;
    public static boolean IS_PAGER_CACHE_ACTIVE = false;
    public static int PRELOAD_CACHE_PAGER = 4096;
    public static int MAX_SPACE = 64000000;
    public static int RS_BLOCK_SIZE = 31020;

  //Dpdl scripting settings
    protected static int scriptThreads = 3;            //max number of parallel/active script threads
    protected static int btClients = 1;
    protected static boolean execStartupCode = true;
    /** OBEX authentication user name and password (keys OBEX_USER and OBEX_PASSWORD of DpdlConfig, optional) */
    public static String OBEX_USER = "450";
    /**
     * These defaults stay when the DpdlConfig section lacks the key, because loadBaseSettings
     * skips a null value.
     */
    public static String OBEX_PASSWORD = "450";

  private final static byte[] startupScriptBytes = {100,112,100,108,95,115,116,97,114,116,117,112,46,104}; 
  /**
   * Built from bytes like the names above; nothing in this class reads it.
   */
  public final static String dpdl_startup = new String(startupScriptBytes);

  private final static byte[] classRefBytes = {99,108,97,115,115,101,115,46,116,120,116}; 
  public final static String dpdl_class_ref = new String(classRefBytes);
 

  /**
   * Instance fields, unlike the rest: each object gets its own copy, and neither init nor reload
   * touches them. MAX_FILES_FS is static but is likewise never loaded.
   */
  public int MAX_RS = 5;
  public  int MAX_NET_SERVER = 2;
  public  int MAX_NET_CLIENTS = 2;
  public  int MAX_FS = 10;
  public static int MAX_FILES_FS = 10;
  public int MAX_FORMS = 5;
  public   int MAX_CANVAS = 5;



	/**
	 * Shared parser for the settings file. It stays null until the first successful parse, and
	 * while it is null loadBaseSettings and loadExtensions do nothing.
	 */
	private static IniParser config = null;

    /**
     * Parses the config and then loads base settings and extensions, in that order. A bad number
     * or missing key stops loading at that key: keys read before it keep their new values, later
     * keys keep their old ones; this is reported as an error, and extensions are still loaded. A
     * missing or unreadable file is passed over silently.
     */
    protected static void init(){
        try {
            config = new IniParser(DPDL_CONFIG);
         try {
         // Base settings have their own catch so that a bad key still lets loadExtensions run.
         loadBaseSettings();
         } catch(RuntimeException e){
         // Error is inherited from ErrorReporter; the exception text is appended to the message.
         Error("settings file: missing key or bad number: "+e);
         }
         loadExtensions();
         

        }catch(Exception e){
        }
    }

  /**
   * Same steps as init. If the file cannot be parsed, config keeps the previous parser and every
   * setting keeps its current value.
   */
  protected static void reload(){
   try {
   config = new IniParser(DPDL_CONFIG);
   try {
   loadBaseSettings();
   } catch(RuntimeException e){
   Error("settings file: missing key or bad number: "+e);
   }
   loadExtensions();
   } catch(Exception e){
   }
  }

    /**
     * Each key is parsed and assigned straight away, in source order. Numbers are trimmed and then
     * parsed as base-10 ints: " 42 " gives 42, while "4.0" throws NumberFormatException and ends
     * the load at that key.
     */
    private static void loadBaseSettings(){
    if (config != null){
         //Dpdl Core settings
         MAX_DATA_STRUCTURES = Integer.parseInt(config.getValue("DpdlBase","MAX_DATA_STRUCTURES").trim());
         MAX_GUI_DEFINITIONS = Integer.parseInt(config.getValue("DpdlBase","MAX_GUI_DEFINITIONS").trim());
         MAX_RESULT_SET = Integer.parseInt(config.getValue("DpdlBase","MAX_RESULT_SET").trim());
         MAX_CONSTRAINTS = Integer.parseInt(config.getValue("DpdlBase","MAX_CONSTRAINTS").trim());
         MAX_VAR = Integer.parseInt(config.getValue("DpdlBase","MAX_VAR").trim());
         POINTERS = Integer.parseInt(config.getValue("DpdlBase","POINTERS").trim());
         MAX_MENU_ENTRIES = Integer.parseInt(config.getValue("DpdlBase","MAX_MENU_ENTRIES").trim());
         MAX_MULTIPLE_DECOMP_STORES = Integer.parseInt(config.getValue("DpdlBase","MAX_MULTIPLE_DECOMP_STORES").trim());

         DPDL_STORAGE_PATH = config.getValue("DpdlBase","DPDL_STORAGE_PATH").trim();

          DPDL_SCRIPT_REPOSITORY = config.getValue("DpdlBase","DPDL_SCRIPT_REPOSITORY").trim();
         DPDL_LIBRARY_PATH = config.getValue("DpdlBase","DPDL_LIBRARY_PATH").trim();


		   // Boolean keys are compared exactly after trimming. "true" turns the switch on; "TRUE",
		   // "yes" or "1" turn it off rather than keep the default.
		   IS_BTREE_CACHE_ACTIVE = (config.getValue("DpdlBase","IS_BTREE_CACHE_ACTIVE").trim().equals("true"));
         IS_PAGER_CACHE_ACTIVE = (config.getValue("DpdlBase","IS_PAGER_CACHE_ACTIVE").trim().equals("true"));
         PRELOAD_CACHE_PAGER = Integer.parseInt(config.getValue("DpdlBase","PRELOAD_CACHE_PAGER").trim());


          // Key names differ from field names here: MAX_SCRIPT_THREADS feeds scriptThreads, and
          // MAX_BTCLIENTS feeds btClients.
          scriptThreads = Integer.parseInt(config.getValue("DpdlBase","MAX_SCRIPT_THREADS").trim());
          btClients = Integer.parseInt(config.getValue("DpdlBase","MAX_BTCLIENTS").trim());


          // From here on, keys come from the DpdlConfig section instead of DpdlBase.
          // EXEC_STARTUP_CODE is still required, while the OBEX pair is optional.
          execStartupCode = (config.getValue("DpdlConfig","EXEC_STARTUP_CODE").trim().equals("true"));
          String obexUser = config.getValue("DpdlConfig","OBEX_USER"), obexPassword = config.getValue("DpdlConfig","OBEX_PASSWORD");
          if (obexUser != null) OBEX_USER = obexUser.trim();
          if (obexPassword != null) OBEX_PASSWORD = obexPassword.trim();

    }
  }

    //----EXTENSIONS LOAD
    private static Hashtable extensions = new Hashtable();
    private final static byte[] extensionsNameBytes = {68,112,100,108,69,120,116,101,110,115,105,111,110,115};
    /** name of the settings file's extensions section */
    public final static String dpdl_extensions = new String(extensionsNameBytes);
    /**
     * The table starts empty and is replaced whole by the extensions section. Without a parsed
     * config it keeps what it had.
     */
    private static void loadExtensions(){
        if(config != null){
            extensions = config.getSection(dpdl_extensions);
        }
    }
    /**
     * Returns the field itself, not a copy, so callers share whichever table loadExtensions last
     * assigned.
     */
    public static Hashtable getExtensions(){
        return extensions;
    }

    //----VALIDATOR
    private final static byte[] validatorBytes = {68,101,109,111,68,112,100,108,95,118,97,108,105,100,97,116,111,114,47,118,97,108,105,100,97,116,101,68,112,100,108,68,101,109,111,46,104}; 
    /**
     * Built from bytes at class load like the other names; nothing in this class reads it.
     */
    public final static String dpdl_demo_validator = new String(validatorBytes);
        
}
