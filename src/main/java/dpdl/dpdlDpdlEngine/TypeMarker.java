package dpdl.dpdlDpdlEngine;

/** TypeMarker --> token for complex variable types */


//______________________ class TypeMarker, ___________________________
public final class TypeMarker {


    /** the bytes of a byte-typed value, kept as given; null when none was given */
    private byte[] data;

    //------- constructors --------------------------------
    public TypeMarker() {
    }

    /**
     * The char argument is discarded.
     */
    public TypeMarker(char c1) {
    }

    public TypeMarker(byte value) {
        this.data = new byte[] {value};
    }

    public TypeMarker(byte[] data) {
        this.data = data;
    }
    //-----------------------------------------------

}
