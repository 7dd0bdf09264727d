/*
 * Collects the members of one script class, named by the identifier given at construction. Callers
 * add NamedType entries through addValue and may set an argument vector and a body status;
 * collectVariableValues then turns the stored entries into parallel arrays of names and values.
 * The names array exists only after that call, so getVariableNames returns null before it. The two
 * arrays share indexes but follow the hashtable's enumeration order, not the order of the addValue
 * calls.
 */
package dpdl.dpdlDpdlEngine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ClassDefinition: create/collect ID representation for a DPDLScript class implementation:
 *                  identified by  $name ,   handle fields/methods/functions
 */


public final class ClassDefinition extends EngineSettings {


    //-------- variables ----------------

    String className = "NULL";

    public NamedType selectedVariable;

    private Hashtable valuesByObject = new Hashtable();

    private String[] variableNames;
    Hashtable variableTable = new Hashtable();

    private Object[] variableValues;

    private int variableCount = 0;

    String[] memberNames;

    public DpdlStatus body = null;

    private Vector arguments = null;


    //------- Constructors ---------------------------

    public ClassDefinition(String s_identifier) {


        className = s_identifier;

        memberNames = new String[MAX_VAR];
        // -----------------------------------------------------
    }

    //  ############################## methods ############################

    public final void setArguments(Vector args) {
        arguments = args;
    }


    public final Vector getArguments() {
        return arguments;
    }

    public final String getClassName() {

        return this.className;
    }

    public final void addValue(Object obj) {

        // The object is its own key, so adding the same object again, or one equal to it, replaces
        // the entry instead of adding a second one; a null object makes Hashtable throw
        // NullPointerException.
        valuesByObject.put(obj, obj);

        // Counts every call, replacements included, so this count can be larger than the table's
        // size.
        variableCount++;
    }

    public final String[] getMemberNames() {
        return this.memberNames;
    }

    public final String[] getVariableNames() {
        return this.variableNames;
    }


    public final int[] findSelectedPositions() {

        int[] positions = new int[10];
        Enumeration vars_enum = variableTable.keys();
        int count = 0;
        while (vars_enum.hasMoreElements()) {
            Object obj_ptr = vars_enum.nextElement();
            NamedType temp_variable = (NamedType) variableTable.get(obj_ptr);

            // Needs selectedVariable to be set and every table value to be a NamedType with a
            // non-null name; otherwise this line throws.
            if (temp_variable.name.equals(selectedVariable.name)) {
                positions[0] = count;
                count++;
            }
        }
        //-----------------------------------
        return positions;

    }

    //--------- data table methods ------------

    public final Hashtable getVariableTable() {

        return variableTable;
    }


    public final Hashtable getValueTable() {

        return valuesByObject;
    }

    /**
     * return array of variable values
     * all value returns are  of type Object, so they need to be casted properly
     */
    public final Object[] collectVariableValues() {
        //----------------------------

        dpdl.dpdlLogging.DpdlLogger.log("--------------------------------------------------------------");
        dpdl.dpdlLogging.DpdlLogger.log("class Definition   $" + this.className);


        // Both arrays are rebuilt on each call at the table's current size, so an empty table
        // gives two empty arrays and the log lists no variables.
        variableValues = new Object[valuesByObject.size()];
        variableNames = new String[valuesByObject.size()];

        int count = 0; // index

        Enumeration vars_enum = valuesByObject.keys();
        while (vars_enum.hasMoreElements()) {
            Object obj_ptr = vars_enum.nextElement();
            // Every stored value must be a NamedType, or the cast throws
            // ClassCastException.
            NamedType temp_variable = (NamedType) valuesByObject.get(obj_ptr);
            variableNames[count] = temp_variable.name;


            variableValues[count] = temp_variable.value;


            count++;

            // Calls getClass on the value, so a NamedType whose value is null throws
            // NullPointerException here and leaves both arrays partly filled.
            dpdl.dpdlLogging.DpdlLogger.log("        **VAR: " + temp_variable.name + " Type: " + temp_variable.value.getClass().getName());
        }
        //-----------------------------------

        return variableValues;
    }

    //--------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------


}
