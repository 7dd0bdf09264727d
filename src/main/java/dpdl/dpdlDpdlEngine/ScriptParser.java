/*
 * Turns a tokenized DPDL script into ClassDefinition records. parseScript reads a class name, then
 * handles tokens up to a closing brace: MAP::, DATA:: and VAR:: declarations, a GUI definition
 * whose status body is filled from DpdlRuntime's active module and ID, and a catch block whose
 * OnDecode() body becomes instruction lines. Each result is stored in dataStructures and
 * structuresByName, and getDataStructures and getStructureItems return copies trimmed to
 * structureCount. setScriptChunks, called after parsing, copies variable names from the chunks
 * into the structures' memberNames and relies on chunk i matching structure i.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Each parseScript call adds one structure to fixed-size arrays. reset clears the
 * counters so the next script starts again at index 0.
 */
public final  class ScriptParser extends ScriptKeywords
{
	  
/**
 * Static, so it is shared by all parsers; reset puts it back to "NULL".
 */
private static String currentChunk="NULL";

private int structureIndex=0;
private ClassDefinition[] dataStructures;
private DpdlChunk[] scriptChunks;
private Hashtable structuresByName=new Hashtable();
/**
 * Rebuilt on every parseScript call; only outputTable is kept afterwards, as the structure's
 * variableTable.
 */
private Hashtable mapTable,varTable,outputTable;
private int structureCount=0;
private String[][] structureVarNames;
private int chunkCount=0;
	

	
	public ScriptParser()
	{
		dataStructures=new ClassDefinition[MAX_DATA_STRUCTURES];
	}


public final void reset()
{
	structuresByName=null;
	structuresByName=new Hashtable();
	structureCount=0;
	structureIndex=0;
	chunkCount=0;
	currentChunk="NULL";
}

public static void setCurrentChunk(String chunkName)
{
	currentChunk=chunkName;

}

public final ClassDefinition[] getDataStructures()
{

	ClassDefinition[] actualDataStructures=new ClassDefinition[structureCount];
	for(int i=0;i<structureCount;i++)
		actualDataStructures[i]=dataStructures[i];
	return actualDataStructures;
}

public final DpdlStatus[] getStructureItems()
{
	DpdlStatus[] items=new DpdlStatus[structureCount];

	for(int i=0;i<structureCount;i++)
	{
		// A structure without a GUI definition has a null body; a new empty DpdlStatus is returned
		// in its place so no item is null.
		items[i]=dataStructures[i].body;
		if(items[i]==null)
			items[i]=new DpdlStatus();
	}

	return items;
}

public final int getStructureCount()
{

	return structureCount;
}



public final void setScriptChunks(DpdlChunk[] chunks)
{
	int varCount=0;
	this.scriptChunks=chunks;
	// The loop runs to structureCount, so chunks must have at least that many entries and no chunk
	// may define more than MAX_VAR variables.
	structureVarNames=new String[chunks.length][MAX_VAR];
	for(int i=0;i<structureCount;i++)
	{
		varCount=scriptChunks[i].definedCount;
		for(int a=0;a<varCount;a++)
		{
			structureVarNames[i][a]=scriptChunks[i].variableDefs[a].name;
			dataStructures[i].memberNames[a]=structureVarNames[i][a];
		}
	}
}




public final  int indexOfStructure(String structName)
{
	// Returns 0 when no name matches, so a miss gives the same result as the first structure.
	int idx=0;
	for(int i=0;i<structureCount;i++)
		if(structName.equals(dataStructures[i].className))
		{
			idx=i;
			break;
		}

	return idx;
}





//Dpdl-language parser ....

public final void parseScript(dpdl.dpdlUtil.DelimitedTokenizer script,String serviceText)
{
	
	String token="null";
	String name="null";
	String var="null";
	

	  mapTable=new Hashtable();
	  varTable=new Hashtable();
	  outputTable=new Hashtable();	
		//### create a vector to hold the instruction lines of OnDecode() ..
		Vector methodInstructionSet=new Vector();
		
		   //### get the class name ..
		  token=script.nextToken();
		  // structureIndex, structureCount and chunkCount all rise by one per parse, so
		  // chunkCount-1 below points at this new structure.
		  name=token;
		  //### create a ClassDefinition and add it to the table
		  dataStructures[structureIndex]=new ClassDefinition(name);
		  currentChunk.equals("NULL");
		  chunkCount++;
		  structureIndex++;
		  structureCount++;		
		  structuresByName.put(name,dataStructures[structureIndex-1]);		
		  
		  do
			{
				//get the next token
				token=script.nextToken();
			
		

		
		//########################## define variables ##########################

				if(token.length()>5&&(token.substring(0,5).equals("MAP::")||token.substring(0,6).equals("DATA::")))
				{
				String typeName=token.substring(token.indexOf("::")+2,token.length());
				String t=script.nextToken();
			  
					//--------------------- constant
				if(t.equals(constKeyword))
				{
					
					t=script.nextToken();
					var=t;
					
					// trimLastChar drops the name token's final character, e.g. "rate;" becomes
					// "rate".
					var=trimLastChar(var);
					NamedType cn= new NamedType(typeName,var);
					dataStructures[chunkCount-1].selectedVariable=cn;
					dataStructures[chunkCount-1].addValue(cn);
					varTable.put(var, cn);
					outputTable.put(var, cn);
				}
				
				
				else if(!t.equals(usingKeyword) && !t.equals(externKeyword))//create usual vars
				{
					NamedType vc=new NamedType(typeName);
					var=t;
					var=trimLastChar(var);
					
					vc.name=var;							
					mapTable.put(var, vc);
					dataStructures[chunkCount-1].addValue(vc);
				
					varTable.put(var, vc);
				}
				
				else if(t.equals(usingKeyword))//declare output
				{
					t=script.nextToken();
					NamedType nc=new NamedType(typeName);
					var=t;
					
					var=trimLastChar(var);
					
				
					nc.name=var;
					nc.index=0;
					outputTable.put(var, nc);
					dataStructures[chunkCount-1].addValue(nc);
					
					
					
				}			

				}
		 
		 
		  
		  
		  
		//###########################  define var type ###########################

				else if(token.length()>5&&token.substring(0,5).equals("VAR::")){
			  
				// VAR:: names are taken as the next token without trimming its last character.
				String typeName=token.substring(5,token.length());
				
				
					  NamedType	tc=new	NamedType(typeName);
					   var=script.nextToken();
						tc.name=var;
						
						varTable.put(var, tc);
						dataStructures[chunkCount-1].addValue(tc);
			  }

		  
		  
		  
		  
		//############ gui externalized method ####################
		  			  else if(token.equals(defineGuiKeyword))
					{					    
				  
				  
					  // The body takes DpdlRuntime's static module and module ID, so those setters
					  // must run before parsing for the values to be current.
					  dataStructures[chunkCount-1].body=new DpdlStatus();
					  
					  String GUI_type=script.nextToken();
					  
					  DpdlLogger.log("GUI_type: "+GUI_type);
					  
					  
					  
					  dataStructures[chunkCount-1].body.name=DpdlRuntime.getActiveModule();
					  DpdlLogger.log("Active Service: "+dataStructures[chunkCount-1].body.name);
					  
					  
					  dataStructures[chunkCount-1].body.description=DpdlRuntime.getModuleID();
					  DpdlLogger.log("Active Instance: "+dataStructures[chunkCount-1].body.description);					  
					  
					  
					  
					  // Both branches skip the same two tokens.
					  if(!GUI_type.equals(defaultName))
					  { 
					  script.nextToken();
					  script.nextToken();
					  }
					  
					  else {
						  script.nextToken();
						  script.nextToken();
					  }
					  
					}
		  
		  
		  
		//######################### defined overrides #################################

					  else if(token.equals(catchKeyword))
					  {
						if(script.nextToken().equals(defaultScriptName))
					  {
							// Only a catch naming defaultScriptName followed by "OnDecode()" is
							// collected; the one token after it is skipped before the body.
							if(script.nextToken().equals("OnDecode()"))						//######### onDecode script method ########
							{
									  script.nextToken(); 
									 
									
									 String instr="";
									 String line_buffer="null";
									 
									
								while(!line_buffer.equals(closeBrace)){
								line_buffer=script.nextToken();
								if(!line_buffer.equals(closeBrace))
								{	
									//build the instruction line			
									if(!line_buffer.equals("nl"))
									{
										instr+=line_buffer;
										instr+=" ";
									}
	
									// A "nl" token ends an instruction: tokens a, =, b, nl give "a
									// = b". Text before the closing brace with no "nl" after it is
									// dropped.
									if(line_buffer.equals("nl"))						//instruction complete (new line)
									{
										methodInstructionSet.addElement(instr.trim());
										instr="";
									}
								}
								} 
						}
					  }
					
					  else
					 LogDpdlMsg("undefined scripting class...", LEVEL3);
					  
					 
							  }
		  
		  
		  
			}
			while(!token.equals(closeBrace));
		  
		  
		// The OnDecode body's own closing brace is consumed in the inner loop, so the outer loop
		// stops at the next closing brace.
		int currentIndex=chunkCount-1;
			//copy the output table to data structure
			dataStructures[currentIndex].variableTable=outputTable;
			
			dataStructures[currentIndex].setArguments(methodInstructionSet);
	}
	



	public static void loadInterfaceLog()
	{
		DpdlLogger.log("Dpdl Interface loaded..");
		
	}

	//...............private class methods..
	
	private static String trimLastChar(String varName)
	{
		// An empty name throws StringIndexOutOfBoundsException.
		return varName.substring(0,varName.length()-1);
	}
	
	
	

}
