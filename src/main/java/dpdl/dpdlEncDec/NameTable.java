package dpdl.dpdlEncDec;

/**
 * The member names of one structure, matched against a query.
 */
public final class NameTable {

    public String[] names;

    public NameTable(String[] names) {
        this.names = names;
    }
}
