/*
 * Enumerates what to do when a file being received already exists under its name. toString returns
 * the short label and toLongString the description. REN is the one value for which isSkip and
 * isOverwrite both return false.
 */
package org.mirebex.http.client.helper;

public enum DwnlOption {
	REN("Rename","rename the file is exists"),OWR("Overwrite","overwrite the file if exists"),SKP("Skip","the transfer is to skip if filename exists");
	String value;
	String longValue;
	DwnlOption(String value,String longValue){
		this.value=value;
		this.longValue=longValue;
	}
	 public String toString(){
		 return value;
	 }
	 public String toLongString(){
		 return longValue;
	 }
	 public boolean isSkip(){
		if(this==DwnlOption.SKP){
			return true;
		}else return false;
	}
	public boolean isOverwrite(){
		if(this==DwnlOption.OWR){
			return true;
		}else return false;
	}
}
