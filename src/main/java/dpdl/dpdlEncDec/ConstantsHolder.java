package dpdl.dpdlEncDec;

/**
 * Empty class without members.
 */
public final class ConstantsHolder
{
    
}
