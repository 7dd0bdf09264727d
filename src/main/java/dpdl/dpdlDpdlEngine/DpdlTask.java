/*
 * Marks runnable engine tasks, and adds no methods to Runnable.
 */
package dpdl.dpdlDpdlEngine;

public interface DpdlTask
extends Runnable {
}
