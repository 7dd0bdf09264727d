package dpdl.dpdlDpdlEngine;

/**
 * NamedType: a Type that carries the name and position of the variable it declares
 */
public class NamedType extends Type {

    public String name = null;
    public int index = 0;

    public NamedType(String type) {
        super(type);
    }

    public NamedType(String type, String name) {
        super(type);
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
