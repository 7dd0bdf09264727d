/*
 * Holds the runtime context for running DPDL scripts: a static active module, module ID and parse
 * flag shared by all instances, plus per-instance mode, version, cache and swap data.
 * setActiveModule and setModuleID each count one initialisation step, and isOK reports whether
 * exactly two steps have happened since the last flush. Both setters decide whether
 * parsingRequired is set, so a new module or ID forces reparsing. The storeSwapRuntimeInfo methods
 * write module, ID and chunk name records into a RuntimeInfoStore, which the lookup methods read
 * back as three-string entries. initRuntime must run first, because every swap method dereferences
 * the store it creates.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class DpdlRuntime extends DpdlRamStore {

	
	
	/**
	 * Static, so one value is shared by every runtime; "NULL" is only the starting value that the
	 * first setActiveModule call is compared against.
	 */
	private static String activeModule="NULL";
	private static String moduleID="NULL";
	private static int initCount=0;
	/**
	 * isOK needs initCount to equal this, which one setActiveModule plus one setModuleID call
	 * reach.
	 */
	private static int requiredCount=2;
	/**
	 * Set to 1 when setActiveModule sees a new module; setModuleID then keeps parsingRequired true
	 * even if the ID is unchanged.
	 */
	private static int moduleState=0;
	private static int runtimeHeaderLength=0;
	
	private Vector runtimeChunkOffsets=null;
	private String[] currentCacheAllocation=null;
	private long[] executionTimes={0};
	
	/**
	 * Null until initRuntime runs; the swap methods throw NullPointerException before then.
	 */
	private RuntimeInfoStore swapStore=null;
	public static boolean parsingRequired=true;
	private String mode="SWAP_MODE";
	private String scriptVersion="null";

public DpdlRuntime(){
	super();
}

public DpdlRuntime(String arg){
	super(arg);
}

public void initRuntime(){
	 swapStore=new RuntimeInfoStore();
	 DpdlLogger.log("Dpdl-Runtime"+" "+"[OK]");
}

public void setScriptVersion(String version){
	scriptVersion=version;
	DpdlLogger.log("this Dpdl-Script version: "+scriptVersion);
}

public String getScriptVersion(){
	return scriptVersion;
}

public DpdlRuntime getDpdlRuntime(){
	return this;
}


public void setMode(String m){
mode=m;
DpdlLogger.log("active MODE: "+mode);

}

public String getMode(){
return mode;
}


public Vector getRuntimeChunkOffsets()
{

	return runtimeChunkOffsets;
}

// DPDL CONTEXT RUNTIME STUFF

public static void setActiveModule(String s)
{
	// Example: calling setActiveModule("A") twice leaves parsingRequired true after the first
	// call, then false with moduleState 0 after the second.
	if(!activeModule.equals(s))
	{
		activeModule=s;
		parsingRequired=true;
		
		moduleState=1;
		
	}
	else {
		
		parsingRequired=false;
		
		moduleState=0;
	}
	
	// Counted whether or not the module changed.
	initCount++;
}


public static void setModuleID(String s)
{
	// Call this after setActiveModule, because the moduleState it leaves decides the unchanged-ID
	// case.
	if(!moduleID.equals(s))
	{
		moduleID=s;
		parsingRequired=true;
	}
	else 
	 if(moduleState==1)
	{
		parsingRequired=true;
	}
	else parsingRequired=false;
	
	initCount++;
}



public void storeSwapRuntimeInfo()
{
	String chunkName="null";
	try{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		// Each record is three writeUTF strings in the order module, ID and chunk name; entries
		// read back hold them at indexes 0, 1 and 2.
		out.writeUTF(activeModule);
		out.writeUTF(moduleID);
		out.writeUTF(chunkName);
		swapStore.records.addRecord(bytes.toByteArray(),bytes.size());
		DpdlLogger.log("Store Dpdl Module: "+activeModule+"   Spec: "+moduleID+"  Chunk: "+chunkName);
	}
	catch(Exception e)
	{
		// Any failure, including one from addRecord, is only logged and no record is stored.
		DpdlLogger.log("RuntimeInfo ERROR");
	}
}

public void storeSwapRuntimeInfo(String chunkName)
{
	try{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		out.writeUTF(activeModule);
		out.writeUTF(moduleID);
		out.writeUTF(chunkName);
		swapStore.records.addRecord(bytes.toByteArray(),bytes.size());
		DpdlLogger.log("Store Chunk Swap Runtime info: Dpdl Module: "+activeModule+"   Spec: "+moduleID+"  Chunk: "+chunkName);
	}
	catch(Exception e)
	{
		DpdlLogger.log("RuntimeInfo ERROR");
	}
}

public Vector getSwapRuntimeInfo()
{
	return swapStore.getRuntimeInfos();
}

public Vector getAllocatedChunks(String moduleName)
{
	// The returned vector is ignored; the loop reads swapStore.runtimeInfos directly.
	swapStore.getRuntimeInfos();
	Vector allocated=new Vector();
	for(int i=0;i<swapStore.runtimeInfos.size();i++)
	{
		// each entry holds module, module ID and chunk name
		String[] info=(String[])swapStore.runtimeInfos.elementAt(i);
		// A null moduleName returns every entry, each formatted "module:chunk".
		if(moduleName!=null)
		{
			if(info[0].equals(moduleName))
				allocated.addElement(info[0]+":"+info[2]);
		}
		else
			allocated.addElement(info[0]+":"+info[2]);
	}
	return allocated;
}


public boolean hasChunkSwapRuntimeInfo(String chunkName)
{
	// Scans runtimeInfos as it stands, without calling getRuntimeInfos first as getAllocatedChunks
	// does.
	for(int i=0;i<swapStore.runtimeInfos.size();i++)
	{
		if(((String[])swapStore.runtimeInfos.elementAt(i))[2].equals(chunkName))
			return true;
	}
	return false;
}



public boolean deleteChunkSwapRuntimeInfo(String chunkName)
{
	return swapStore.deleteRuntimeInfo(chunkName);
}



public void setRuntimeHeaderLength(int l)
{
	// The offsets are refetched each time the header length is set; getRuntimeChunkOffsets returns
	// null until then.
	runtimeChunkOffsets=getRuntimeInfo();
	runtimeHeaderLength=l;
}

public int getCurrentHeaderLength()
{
	return runtimeHeaderLength;
}


public static String getActiveModule()
{
	return activeModule;
}


public static String getModuleID()
{
	return moduleID;
}

public static boolean isOK()
{
	
	// An exact match is required, so a third setter call before a flush makes this false.
	if(initCount==requiredCount)
		return true;
	else return false;
	
}


public static  boolean parsingRequired()
{

	return parsingRequired;
}

public static void flushRuntime()
{
	// Unlike flush, this also clears moduleState, so the next setModuleID no longer treats the
	// module as new.
	initCount=0;
	parsingRequired=true;
	moduleState=0;
}


public static void flush()
{
	DpdlLogger.log("Dpdl-Runtime :: flush()");
	initCount=0;
	parsingRequired=true;
}




public byte[] readDpdlScript(String filename)
{

	byte[] source=null;
	File f=new File(filename);
	FileInputStream fis=null;
	// The buffer is two bytes longer than the file. A missing or unreadable file gives null
	// after the logged IOException.
	source=new byte[(int)(f.length()+2)];

	try{

		fis=new FileInputStream(f);
		fis.read(source, 0, (int)f.length());
	}
	catch(IOException e)
	{
		DpdlLogger.log("unable to byte[]-load Dpdl -script..");
		source=null;
	}
	finally
	{
		try{ if(fis!=null) fis.close(); } catch(IOException e){}
	}


return source;
}


public static void cleanMemory()
{
// Only a request to the JVM; collection is not guaranteed.
System.gc();
}



public String[] getCurrentCacheAllocation()
{

	return currentCacheAllocation;
}


public void setCurrentCacheAllocation(String[] struct)
{

	currentCacheAllocation=struct;

}

public void setExecutionTimes(long[] list)
{
	// The array is kept by reference, so later changes by the caller show up here.
	executionTimes=list;
	}

public long[] getExecutionTimes()
{
	return executionTimes;
}



}
