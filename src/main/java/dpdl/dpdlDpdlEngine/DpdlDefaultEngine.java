/*
 * Declares a final engine type that adds nothing to the inherited EngineSettings members.
 */
package dpdl.dpdlDpdlEngine;

public final class DpdlDefaultEngine
extends EngineSettings {
}
