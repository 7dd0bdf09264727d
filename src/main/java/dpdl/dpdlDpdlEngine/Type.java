/*
 * Maps a type name from a script to a default value. The constructor matches the name against a
 * fixed list and stores a starting value, and the static isXxxType checks test a name against
 * single entries of that list by exact, case-sensitive comparison. A null name throws
 * NullPointerException in both.
 */
package dpdl.dpdlDpdlEngine;

/**
 *     Type: Token which represents the non-real defined Type(Variables)
 */
public class Type {
    Object value;

    private static String[] defined_types = {"int", "string", "char", "double", "float", "long", "byte", "Image", "class", "xml", "xpath", "svg", "cHtml"};
    public String type_ = "null";

    /**
     * Copied from DpdlEngine when this class initializes; both are public and not final.
     */
    public static int dpdlTrue = DpdlEngine.DPDL_TRUE, dpdlFalse = DpdlEngine.DPDL_FALSE;


    public Type(String val_ref) {

        // check for predefined Types

        for (int i = 0; i < defined_types.length; i++) {
            if (val_ref.equals(defined_types[i])) {
                type_ = defined_types[i];

                // The case numbers are positions in defined_types: int, string, char, long, byte,
                // Image and xml get starting values, while double, float, class, xpath, svg and
                // cHtml match but leave value null.
                switch (i) {
                    case 0:
                        value = new Integer(0);
                        break;
                    case 1:
                        value = new String("null");
                        break;
                    case 2:
                        value = new Character('C');
                        break;
                    case 5:
                        value = new Long(0);
                        break;
                    case 6:
                        // Index 6 is "byte", which gets a TypeMarker built by the char
                        // constructor, so it carries no byte data.
                        value = new TypeMarker('\0');
                        break;
                    case 7:
                        value = new DpdlToken();
                        break;
                    case 9:
                        // Index 9 is "xml", whose starting value is a one-byte array.
                        value = new byte[1];
                        break;
                    default:
                        break;
                }
                break;
            }

        }
        // unknown type: fall back to a plain Object

        if (type_.equals("null")) {
            dpdl.dpdlLogging.DpdlLogger.log("NOT suitable type definition: " + val_ref);
            dpdl.dpdlLogging.DpdlLogger.log("default initialization to Object()...");

            // A name such as "Int" differs in case from "int", so it ends here with type_ still
            // "null".
            value = new Object();
        }


    }

    public Type() {
    }


    // methods

    public static boolean isIntType(String val_ref) {
        if (val_ref.equals(defined_types[0])) {
            return true;
        } else return false;
    }

    public static boolean isStringType(String val_ref) {
        if (val_ref.equals(defined_types[1])) {
            return true;
        } else return false;
    }

    public static boolean isCharType(String val_ref) {
        if (val_ref.equals(defined_types[2])) {
            return true;
        } else return false;
    }

    public static boolean isLongType(String val_ref) {
        if (val_ref.equals(defined_types[5])) {
            return true;
        } else return false;
    }

    public static boolean isByteType(String val_ref) {
        if (val_ref.equals(defined_types[6])) {
            return true;
        } else return false;
    }

    public static boolean isImageType(String val_ref) {
        if (val_ref.equals(defined_types[7])) {
            return true;
        } else return false;
    }

    public static boolean isXmlType(String val_ref) {
        if (val_ref.equals(defined_types[9])) {
            return true;
        } else return false;
    }

}
