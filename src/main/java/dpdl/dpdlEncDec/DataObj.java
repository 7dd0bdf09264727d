/*
 * Holds one record as values and names matched by position; get returns the value of the first
 * equal name, and print logs every pair with the stored row index.
 */
package dpdl.dpdlEncDec;

import dpdl.dpdlLogging.DpdlLogger;

public class DataObj {
	
	private Object[] value;
	private Object default_value=new Integer(0);
	private String[] name;
	private int count;
	
	private int rowIndex=0;
	
public DataObj(Object[] values, String[] name){
		
		this.value=values;
		this.name=name;
		count=values.length;
	}
	
	public void setRowIndex(int i){
		this.rowIndex=i;
		
	}
	
	public Object get(String key){
		
		// 500 stands for not found, so an unknown key yields the Integer 0 default instead of
		// null.
		int index=500;
		for(int i=0; i<count; i++){
			
			if(name[i].equals(key)){
				index=i;
				break;
			}	
		}
		
		if(index==500){
			return default_value;
		}
		
		return value[index]; 
		
	}
	
	
	public void print(){

		DpdlLogger.log("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
		
		for(int i=0; i<count; i++){
			
			DpdlLogger.log(name[i]+"----> "+"  "+value[i]+ " test: "+rowIndex+"\n");
			
		}
		
	}
	

}
