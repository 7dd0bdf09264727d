package dpdl.dpdlVisualizer;

import java.util.Vector;

/**
 * Receives the rows the engine decodes from a service.
 */
public class mslsVisualizer {

    public Vector rows = new Vector();

    public void addRow(String row) {
        rows.addElement(row);
    }
}
