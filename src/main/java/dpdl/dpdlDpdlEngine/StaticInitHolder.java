/*
 * Its static block runs once, on first use, reading ChunkManager.defaultLimit into unused locals.
 */
package dpdl.dpdlDpdlEngine;

public final class StaticInitHolder
{		
	 
	static 
	{
	int default_lim=ChunkManager.defaultLimit;
	int lim=ChunkManager.defaultLimit;
	}

}
