package dpdl.dpdlDpdlEngine;

/**
 * SelectionConstants: this class holds the selection key
 */


public final class SelectionConstants {

    public static String selectionKey = "Dpdl_SELECTION";


    /**
     * All members are static; instances carry no state.
     */
    public SelectionConstants() {
    }


}
