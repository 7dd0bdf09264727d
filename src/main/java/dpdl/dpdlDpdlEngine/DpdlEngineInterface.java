/*
 * Exposes a fixed set of DpdlEngine operations under DPDLAPI_..._ names, each passing its
 * arguments on to an inherited engine method and returning that method's result unchanged. Every
 * wrapper except DPDLAPI_compileDpdlScript_ is synchronized on the instance, so two such calls on
 * the same interface object never overlap.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlUI.Display;
import dpdl.dpdlVisualizer.mslsVisualizer;

import java.util.Vector;

/**
 * DpdlEngineInterface --> inherits public/ protected Methods of the DpdlEngine and
 *                      restricts the access to local methods
 */
public class DpdlEngineInterface extends DpdlEngine {

    public DpdlEngineInterface(boolean vm_mode, Display d) {
        super(vm_mode, d);
    }

    public DpdlEngineInterface(boolean vm_mode) {
        super(vm_mode);
    }

    public synchronized String[] DPDLAPI_listLibraries_() {
        return listLibraryFiles();
    }

    public synchronized void DPDLAPI_printAPI_() {
        DPDLAPI_printAPI();
    }


    public synchronized int DPDLAPI_installPacket_(String service_name) {
        return installPacket(service_name);
    }

    public synchronized int DPDLAPI_deinstallPacket_(String pack_name) {
        return deinstallPacket(pack_name);
    }

    public synchronized Vector DPDLAPI_getAllocatedChunks_(String service_name) {
        return listAllocatedChunks(service_name);
    }

    public synchronized boolean DPDLAPI_clearDpdlChunks_(String service_name, String[] runtimeChunks) {
        // service_name is not passed on; only the runtime chunk names reach clearChunks.
        return clearChunks(runtimeChunks);
    }

    public boolean DPDLAPI_compileDpdlScript_(String scriptName, String rsName) {
        // Ignores both arguments and returns the inherited isNotLicensed() result.
        return isNotLicensed();
    }

    public synchronized int DPDLAPI_execDpdlCode_(Vector code) {
        return DPDLAPI_execDpdlCode(code);
    }

    public synchronized int DPDLAPI_execCode_(String filename) {
        return initScripting(filename);
    }

    public synchronized int DPDLAPI_execCode_(String filename, String argument) {
        return initScriptingWithVariable(filename, argument);
    }

    public synchronized int DPDLAPI_mallocDpdlService_(String filename) {
        return mallocService(filename);
    }

    public synchronized boolean DPDLAPI_mallocDpdlService_(String filename, mslsVisualizer visualizer) {
        // Unlike the one-argument overload, this decodes the file into the given visualizer and
        // reports success as a boolean.
        return decodeIntoVisualizer(filename, visualizer);
    }

    public synchronized int[] DPDLAPI_swapDpdlChunks_(String service_name, String[] swap_chunks) {
        return swapRuntimeChunks(service_name, swap_chunks);
    }

    public synchronized boolean DPDLAPI_selectDpdlServices_(String filename, String[] variable_names, String[] constraints, mslsVisualizer visualizer) {
        // Only the variable names and constraints reach queryData; filename and visualizer are not
        // used.
        return queryData(variable_names, constraints);
    }

}
