package dpdl.dpdlUI;

/**
 * The display an engine may be bound to; the engine keeps it for the caller.
 */
public class Display {
}
