/*
 * Abstract base whose protected constructor lets only subclasses create instances.
 */
package dpdl.dpdlUtil;

public abstract class AbstractBase {

    protected AbstractBase() {}
}
