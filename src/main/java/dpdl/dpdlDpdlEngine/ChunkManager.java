/*
 * Collects data-structure names and data-source names into one mslsDataProperties record and
 * builds DpdlChunk objects from them. addDataStructure appends a key and advances offset.
 * mapDataSource appends a value and advances limit. createChunk pairs each new chunk with the most
 * recently added key, so a structure must be added before its chunk is created. publishChunks
 * copies the count and the array into the properties that getProperties returns, and reset zeroes
 * the counters so later entries overwrite slots from index 0.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

public final class ChunkManager extends ScriptKeywords
{
	
	private mslsDataProperties properties;
	private int chunkCount=0;
	static int defaultLimit=100; 
	public DpdlChunk[] chunks;
	
	
	public ChunkManager()
	{
		 properties=new mslsDataProperties();
		 chunks=new DpdlChunk[MAX_DATA_STRUCTURES];
		 // Constructing StaticInitHolder runs its static initializer the first time, which reads
		 // defaultLimit.
		 new StaticInitHolder();
	}	
	
	
	public final void reset()
	{
		chunkCount=0;
		properties.chunkCount=0;
		properties.offset=0;
		properties.count=0;
		properties.limit=0;
	}
	
	 
	 
	 
	 
	 
	 
	//############################################### RENDER PROPERTIES ##################################### 
	 
	public static void logDataField(String name)
	 {
		 if(name.equals(checksumKeyword))
		 DpdlLogger.log("Checksum:"+name);
		 else
		 if(name.equals(targetKeyword))
			 DpdlLogger.log("Target: "+name);
		 else
		  if(name.equals(zipKeyword))			 
			  DpdlLogger.log("Zip: "+name);
		  else
		  if(name.equals(encryptionRsaKeyword))
			  DpdlLogger.log("Encryption: "+name);	
		  else
		  if(name.equals(signatureKeyword))
			  DpdlLogger.log("Signature:"+name);
		  else
		  if(name.equals(kvmKeyword))
			  DpdlLogger.log("KVM:"+name);
	 }
	 
	 
	 
	
	 
	
	
	
	//############################################### DATA-STRUCTURE PART #################################### 
	
	
	
	
	
	public final void addDataStructure(String dStr)
	{
		
		// offset and count rise together here, so both equal the number of structures added since
		// reset.
		properties.keys[properties.offset]=dStr;
		properties.offset++;
		properties.count++;
		DpdlLogger.log("-----------------------------------------------------------------");
		DpdlLogger.log("Obj in DataStructure created...[] name: %% "+dStr );
		
		
	}	
	
	public final void mapDataSource(String dSrc)
	{
		
		// Both branches store the same string at values[limit], so every call advances limit by
		// exactly one.
		if(!dSrc.equals("<vector>"))
		{
			properties.values[properties.limit]=dSrc;
			properties.limit++;
		}
		else
		{
			properties.values[properties.limit]="<vector>";
			properties.limit++;
		}
		DpdlLogger.log("Data source mapped: &"+ dSrc);
	}
	
	public final void createChunk(String chunkName)
	{ 
		// At most MAX_DATA_STRUCTURES chunks are created, one per array slot.
		if(chunkCount<MAX_DATA_STRUCTURES){
		
		// offset-1 picks the last structure name added; with offset 0 the index is -1 and an
		// ArrayIndexOutOfBoundsException is thrown.
		chunks[chunkCount]=new DpdlChunk(chunkName,properties.keys[properties.offset-1]);
		// The cast keeps only the low 8 bits of the hash, so different chunk names can share an
		// id.
		chunks[chunkCount].chunkId=(byte)chunkName.hashCode();
		chunkCount++;
		DpdlLogger.log("    **CHUNK created...[] name: %% "+chunkName+"   ChunkID: "+chunks[(chunkCount-1)].chunkId );
		}
		else
			DpdlLogger.log("too many chunks...ERROR 200");
	}
	
	
	public final int  getLastChunkIndex()
	{
	// Gives -1 before any chunk is created or after reset.
	return (chunkCount-1);
	}
	
	public final DpdlChunk[] getChunks()
	{
		// The copy holds only the chunkCount filled slots but refers to the same DpdlChunk
		// objects.
		DpdlChunk[] chunkCopy=new DpdlChunk[chunkCount];
		for(int i=0;i<chunkCount;i++)
			chunkCopy[i]=chunks[i];
		return chunkCopy;
	}
	

	
	public final void publishChunks()
	{
		// the properties keep the chunk count, and entries refers to the full array, not a trimmed
		// copy.
		properties.chunkCount=chunkCount;
		properties.entries=chunks;
		
	}

	
	public final mslsDataProperties getProperties()
	{
	
		return properties;
	}
	

}
