package dpdl.dpdlDpdlEngine;

/**
 * ScriptKeywords: this class holds all used/reserved keywords of the dpdl language
 * <br>
 * NOTE: strings should be recognized by lexer, if one of these words occurs
 */


public class ScriptKeywords extends EngineSettings {

    /**
     * These fields are public and not final, so they can be changed at runtime; the two lookup
     * arrays below keep the values they had when the class was initialized.
     */
    public static String dpdlVersionTag = "::dpdlVersion";
    public static String moduleTag = "::module";
    public static String moduleSpecTag = "::module_SPEC";
    // service packet defines

    public static String modelTag = "::model";
    // MSLS types
    public static String swapModeKeyword = "SWAP_MODE";
    public static String ramModeKeyword = "RAM_MODE";

    // define-commands

    public static String defineGuiKeyword = "#defineGUI";
    private static String defineDbKeyword = "#defineDB";
    private static String defineSqlKeyword = "#defineSQL";

    public static String sourceKeyword = "source";
    private static String importKeyword = "import";
    public static String externKeyword = "extern";
    public static String virtualKeyword = "virtual";

    public static String mapKeyword = "MAP";
    public static String dataKeyword = "DATA";

    public static String doKeyword = "do";


    public static String trueKeyword = "true";

    // tokens

    public static String openBrace = "{";
    public static String closeBrace = "}";
    public static String equalsSign = "=";

    public static String sizeKeyword = "size";

    // var_spec

    public static String contentKeyword = "content";


    public static String classKeyword = "class";
    public static String usingKeyword = "using";
    public static String constKeyword = "const";

    // check sum

    public static String checksumKeyword = "CHECKSUM";
    public static String targetKeyword = "TARGET";

    public static String kvmKeyword = "KVM";

    // service description extended functions

    public static String encryptionRsaKeyword = "ENCRYPTION(RSA)";
    public static String signatureKeyword = "SIGNATURE";
    public static String zipKeyword = "ZIP";

    public static String btreeKeyword = "BTree";
    public static String structKeyword = "struct";

    public static String catchKeyword = "catch";

    /**
     * Static fields initialize in textual order, so every keyword used here must be declared above
     * this line or the array would hold null. indexOfDefineKeyword returns positions in this
     * array, so callers depend on its order.
     */
    private static String[] defineKeywords =
            {"#defineD", ScriptKeywords.sourceKeyword, "CHUNK", "OPTIONS", ScriptKeywords.importKeyword, ScriptKeywords.catchKeyword,
                    ScriptKeywords.defineDbKeyword, ScriptKeywords.defineSqlKeyword};

    /**
     * Same rule: indexOfChecksumKeyword returns positions in this array.
     */
    private static String[] checksumKeywords =
            {ScriptKeywords.checksumKeyword, ScriptKeywords.signatureKeyword, ScriptKeywords.encryptionRsaKeyword, ScriptKeywords.zipKeyword, ScriptKeywords.kvmKeyword, ScriptKeywords.targetKeyword};


    public ScriptKeywords() {
    }


    public static String defaultName = "Default";

    public static String defaultScriptName = "DPDL_Script";


    // methods


    /**
     * searches for the index of occurence of the word <keyword as parameter>
     * returns value of index, if found, else 500
     */

    public static int indexOfDefineKeyword(String keyword) {
        // 500 means not found; it lies beyond both arrays (8 and 6 entries), so it never clashes
        // with a real index.
        int index = 500;
        for (int i = 0; i < defineKeywords.length; i++) {
            // Exact, case-sensitive match; a null keyword throws NullPointerException.
            if (keyword.equals(defineKeywords[i])) {
                index = i;
                break;
            }

        }
        return index;
    }


    /**
     * searches for the index of occurence of the word <keyword as parameter>
     * returns value of index, if found, else 500
     */

    public static int indexOfChecksumKeyword(String keyword) {
        int index = 500;
        for (int i = 0; i < checksumKeywords.length; i++) {
            if (keyword.equals(checksumKeywords[i])) {
                index = i;
                break;
            }

        }
        return index;
    }


}
