package dpdl.dpdlDpdlEngine;

/** TypeMarker --> token for complex variable types */


//______________________ class TypeMarker, ___________________________
public final class TypeMarker {


    //------- constructors --------------------------------
    public TypeMarker() {
    }

    /**
     * The argument is discarded; every TypeMarker is the same whatever char or byte is given.
     */
    public TypeMarker(char c1) {
    }

    public TypeMarker(byte b1) {
    }
    //-----------------------------------------------

}
